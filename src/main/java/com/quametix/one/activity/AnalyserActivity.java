/*
 * Shows a storage scan supplied by a bound BackgroundService and lets the user pick categories of
 * files to delete. Binding the service in onCreate leads to onServiceConnected, which registers
 * the activity as the scan listener and starts the service's ScanTask. The scan callbacks then
 * update the progress bar, the category text and the running size, and onAnalysisCompleted fills
 * the RecyclerView with CacheJob rows. Checkbox changes in ItemAdapter keep selectedSize in step
 * with the selected rows. The clean button runs CleanTask, which deletes each selected job's paths
 * off the UI thread and then calls onCleanCompleted to animate the result screen.
 */
package com.quametix.one.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quametix.one.R;
import com.quametix.one.drawable.RippleCircleDrawable;
import com.quametix.one.fileops.CacheRemover;
import com.quametix.one.fragment.CacheCleanDialog;
import com.quametix.one.model.CacheJob;
import com.quametix.one.service.BackgroundService;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The activity owns all shared state: the CacheJob list that the adapter also holds, the running
 * byte totals and the per-category confirmation flags. The ScanListener callbacks and CleanTask
 * read and write these same fields.
 */
public class AnalyserActivity extends AppCompatActivity implements View.OnClickListener, BackgroundService.ScanListener  {
    Button cleanButton;
    ImageButton finishButton;
    RelativeLayout progressLayout;
    ProgressBar scanProgressBar;
    TextView analysingText;
    TextView totalFileText;
    TextView totalFileSizeText;
    private RelativeLayout analyseCleanLayout, releaseView;
    private TextView progressAppName, progressPercent, releaseSizeView, releaseUnitView, countView,cleanedView,totalSizeView;
    private RelativeLayout counterLayout;
    private RecyclerView recyclerView;
    /**
     * Replaced by the list passed to onAnalysisCompleted, and that same object becomes the
     * adapter's itemList, so both views of the data stay in step.
     */
    private ArrayList<CacheJob> items = new ArrayList<>();
    private ArrayList<String> scannedPaths = new ArrayList<>();
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private ArrayList<String> cleanedPaths = new ArrayList<>();
    private ArrayList<String> pendingPaths = new ArrayList<>();
    private ValueAnimator scanAnimator;
    private AnimatorSet animatorSet = null;
    private ArrayList<Animator> animators = new ArrayList<>();
    private ItemAdapter adapter;
    private CacheRemover cleaner;
    /**
     * Bytes of the rows now selected. onCategoryUpdated overwrites it with the service's cleanable
     * size, and each checkbox change adds or subtracts that row's CacheJob.size.
     */
    long selectedSize = 0;
    private Toolbar toolbar;
    private RippleCircleDrawable rippleDrawable;
    /**
     * Connects the activity to the service; the scan cannot start until onServiceConnected runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The cast needs the service to hand back its LocalBinder, which only works when the
            // service runs in this process.
            BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) iBinder;
            service = binder.getService();
            // Must be set before the task starts so that the first scan callbacks reach this
            // activity.
            service.listener = AnalyserActivity.this;
            service.isScanning = true;
            service.new ScanTask().execute(new Void[0]);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the back reference so the service no longer calls into this activity after the
            // connection is lost.
            service.listener = null;
            service = null;
        }

    };
    private BackgroundService service;
    /**
     * Set only when the user confirms the warning dialog for the matching category. Unchecking
     * that category subtracts its size only while its flag is true, so a box the user refused is
     * never subtracted.
     */
    boolean downloadsChecked = false;
    boolean bluetoothChecked = false;
    boolean compressedChecked = false;

    /**
     * Puts a new ripple drawable behind counterLayout and loops a scale animation and a fade
     * together. The combined set is stored in rippleDrawable.animator so that onCleanCompleted can
     * end it.
     */
    public void startWaveAnimation() {
        BounceInterpolator bounceInterpolator = new BounceInterpolator();
        int color = Color.parseColor("#ee5287");
        this.rippleDrawable = new RippleCircleDrawable(color);
        this.counterLayout.setBackgroundDrawable(this.rippleDrawable);
        RippleCircleDrawable rippleDrawable2 = this.rippleDrawable;
        rippleDrawable2.startInterpolator = bounceInterpolator;
        // Animates the drawable's waveScale property from 0 to 1 over the drawable's own duration,
        // repeating without end.
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(rippleDrawable2, "waveScale", new float[]{0.0f, 1.0f});
        scaleAnimator.setDuration(rippleDrawable2.duration);
        if (rippleDrawable2.startInterpolator != null) {
            scaleAnimator.setInterpolator(rippleDrawable2.startInterpolator);
        }
        scaleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnimator.setRepeatMode(-1);
        // Fades the ripple from full alpha 255 to 0 over the same duration, so each ring vanishes
        // as it reaches full size.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofInt(rippleDrawable2, "alpha", new int[]{255, 0});
        alphaAnimator.setDuration(rippleDrawable2.duration);
        if (rippleDrawable2.endInterpolator != null) {
            alphaAnimator.setInterpolator(rippleDrawable2.endInterpolator);
        }
        alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnimator.setRepeatMode(-1);
        // Both animators share the drawable's animatorSet and run in parallel.
        rippleDrawable2.animatorSet.playTogether(scaleAnimator, alphaAnimator);
        rippleDrawable2.animator = rippleDrawable2.animatorSet;
        rippleDrawable2.animator.start();
    }

    /**
     * Shows the waiting text and starts a colour fade on the three summary texts while the scan
     * runs.
     */
    @Override
    public void onScanStarted() {
        this.analysingText.setText("Just a sec...");
        this.analysingText.setVisibility(View.VISIBLE);
        final int fromColor = Color.parseColor("#e91e63");
        final int toColor = Color.parseColor("#99CA3C");
        // The start and end colours are converted to HSV once, so each frame only blends three
        // floats.
        final float[] startHsv = new float[3];
        Color.colorToHSV(fromColor, startHsv);
        final float[] endHsv = new float[3];
        Color.colorToHSV(toColor, endHsv);
        Logger.logDebug("scan", "scan animation started");
        // The fade runs for 20000 ms whatever the real scan time, and it is not cancelled when the
        // scan ends.
        scanAnimator = ValueAnimator.ofFloat(0, 1);
        scanAnimator.setDuration(20000);
        final float[] currentHsv = new float[3];
        scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation1) {
                // Each HSV component is blended linearly. For example, at animated fraction 0.5
                // with start hue 340 and end hue 80, the hue is 340 + (80 − 340) × 0.5 = 210, so
                // the hue moves down through the wheel and does not wrap the short way.
                currentHsv[0] = startHsv[0] + (endHsv[0] - startHsv[0]) * animation1.getAnimatedFraction();
                currentHsv[1] = startHsv[1] + (endHsv[1] - startHsv[1]) * animation1.getAnimatedFraction();
                currentHsv[2] = startHsv[2] + (endHsv[2] - startHsv[2]) * animation1.getAnimatedFraction();
                int newColor = Color.HSVToColor(currentHsv);
                analysingText.setTextColor(newColor);
                totalFileText.setTextColor(newColor);
                totalFileSizeText.setTextColor(newColor);
            }
        });
        scanAnimator.start();
    }

    /**
     * Receives a progress value from the service. The bar is set at once, and the percent label is
     * posted through runOnUiThread.
     */
    @Override
    public void onScanProgress(final int progress) {
        Logger.logDebug("onScanProgressBarUpdated", String.valueOf(progress));
        this.scanProgressBar.setProgress(progress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The value is printed after the scanning prefix with a "%" sign, so 42 appears as
                // the prefix followed by "42%".
                progressPercent.setText(getString(R.string.scanning_space) + progress + "%");
            }
        });


    }

    /**
     * Called once per scan category. It sets the label for that category, stores the totals and
     * refreshes the size texts for only some categories.
     */
    @Override
    public void onCategoryUpdated(long cleanableSize, long category, long totalSize) {
        // Category codes map to labels: 0 downloads, 1 bluetooth, 2 obsolete files, and 3 or 4
        // compressed files. Any other code leaves the previous label in place.
        if (category == 0) {
            analysingText.setText(R.string.analyse_download_files);
        } else if (category == 1) {
            analysingText.setText(R.string.analyse_bluetooth_files);
        }else if (category == 2) {
            analysingText.setText(R.string.analuse_obsolete_files);
        } else if (category == 3 || category == 4) {
            analysingText.setText(R.string.analyse_compress_files);
        }
        // Both fields are overwritten rather than added to, so the last category reported decides
        // the values shown.
        this.totalSize = totalSize;
        selectedSize = cleanableSize;
        // For codes 1, 2, 4 and 5 the size is only logged. Only other codes, such as 0 and 3,
        // update the size texts and the clean button.
        if (category ==1 || category == 2 || category == 4 ||category == 5) {
            Logger.logDebug("FileSize", category + " MAx" + StorageUtils.formatFileSize(selectedSize));
        }else{

            totalFileText.setText(StorageUtils.formatSizeNumber(selectedSize));
            totalFileSizeText.setText(StorageUtils.getSizeUnit(selectedSize));
            // The else branch formats 0 in place of the value, so a size of zero or less shows as
            // a zero size, for example −5 shows as 0.
            if (selectedSize > 0) {
                cleanButton.setText(getString(R.string.clean_bracket) + StorageUtils.formatSizeWithUnit(selectedSize) + ")");
            } else {
                cleanButton.setText(getString(R.string.clean_bracket) + StorageUtils.formatSizeWithUnit(0) + ")");
            }
            Logger.logDebug("FileSize", category + StorageUtils.formatFileSize(selectedSize));
        }
        // The total-space line is refreshed for every category, whichever branch ran above.
        totalSizeView.setText(getString(R.string.total_space) + StorageUtils.formatFileSize(this.totalSize));
    }

    /**
     * Has no body; the screen switches to the results only in onAnalysisCompleted.
     */
    @Override
    public void onScanFinished() { }

    /**
     * Slides the progress panel away, then brings in the clean button and shows the analysed rows
     * in the list.
     */
    @Override
    public void onAnalysisCompleted(List<CacheJob> analysedItems) {
        // Moves the panel down by 5.2 times the parent's height over one second. Fill-after keeps
        // it off screen until the listener hides it.
        Animation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 5.2f);
        slideDown.setDuration(1000);
        slideDown.setFillAfter(true);
        slideDown.setFillEnabled(true);
        this.progressLayout.startAnimation(slideDown);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation1) {

            }

            @Override
            public void onAnimationRepeat(Animation animation1) {

            }

            @Override
            public void onAnimationEnd(Animation animation1) {
                // The animation is cleared and the layout params replaced so that the view really
                // moves, since a TranslateAnimation alone only changes where it is drawn.
                progressLayout.clearAnimation();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(progressLayout.getWidth(), progressLayout.getHeight());
                layoutParams.setMargins(0, progressLayout.getWidth(), 0, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                progressLayout.setLayoutParams(layoutParams);
                progressLayout.setVisibility(View.GONE);
                // Starts the button 15 parent heights lower in the drawing and slides it back to
                // its layout position over two seconds. It becomes visible only as the animation
                // starts.
                Animation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -15f);
                slideUp.setDuration(2000);
                cleanButton.startAnimation(slideUp);
                slideUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cleanButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Pins the button to the top of its parent once the slide ends.
                        cleanButton.clearAnimation();
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cleanButton.getWidth(), cleanButton.getHeight());
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        cleanButton.setLayoutParams(layoutParams);
                    }
                });

            }
        });
        // The cast requires the service to pass an ArrayList; any other List type throws
        // ClassCastException here.
        this.items = (ArrayList<CacheJob>) analysedItems;
        analysingText.setText(R.string.analysing_completed);
        // The adapter is set right away, while the slide animations are still running, and it
        // keeps a reference to this same list.
        this.adapter = new ItemAdapter(this.items);
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Fades v in over 300 ms. When the fade ends, it lifts v near the top and raises releaseView
     * from the bottom of the screen to sit just below v.
     */
    public void doScale(View v) {
        Display display = getWindowManager().getDefaultDisplay();
        display.getWidth();
        // The display height is the starting Y for releaseView, so it rises from the bottom edge
        // of the screen.
        final int height = display.getHeight();
        final View view = v;
        view.setVisibility(View.VISIBLE);
        // Both rotation keyframes are 0, so the view stays unrotated while the alpha animates.
        PropertyValuesHolder pvhR = PropertyValuesHolder.ofKeyframe("rotation", new Keyframe[]{Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(1f, 0f)});
        ObjectAnimator animation = ObjectAnimator.ofPropertyValuesHolder(v, pvhR);
        v.setEnabled(true);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", new float[]{0, 1});
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(new Animator[]{alpha, animation});
        animSetXY.setDuration(300);
        animSetXY.start();

        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AnalyserActivity.this.releaseView.setY(height);
                AnalyserActivity.this.releaseView.setVisibility(View.VISIBLE);

                // Moves v from its current Y to Y=20. releaseView travels to v's height plus 25,
                // for example to 105 for an 80-pixel-tall button, so it lands just under v.
                ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "Y", new float[]{view.getY(), 20});
                ObjectAnimator releasedLayoutAnimation = ObjectAnimator.ofFloat(AnalyserActivity.this.releaseView, "Y", new float[]{AnalyserActivity.this.releaseView.getY(), view.getHeight() + 25});
                AnimatorSet animSetXY = new AnimatorSet();
                animSetXY.playTogether(new Animator[]{translationY, releasedLayoutAnimation});
                animSetXY.setDuration(300);
                animSetXY.start();
                animSetXY.addListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animation) {
                    }

                    public void onAnimationEnd(Animator animation) {
                    }

                    public void onAnimationCancel(Animator animation) {
                    }

                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Clears the running totals and returns result code 3 to the caller before the activity
     * closes.
     */
    @Override
    public void onBackPressed() {
        selectedSize = 0;
        fileCount = 0;
        sizeTotalPending = 0;
        scanTotal= 0;
        totalSize = 0;
        setResult(3);
        finish();
        super.onBackPressed();
    }

    /**
     * Counters for the clean pass. CleanTask resets deletedCount, deletedBytes and cleanedBytes in
     * onPreExecute and fills them from its background thread.
     */
    long fileCount = 0;
    long sizeTotalPending = 0;
    long deletedCount = 0;
    long deletedBytes = 0;
    long cleanedBytes = 0;
    long scanTotal = 0;
    long totalSize = 0;

    public void onClick(View v) {
    }

    /**
     * Runs after CleanTask finishes. It resets state, shows the amount reported as cleaned, swaps
     * the counter panel and clean button out for the finish button, and stops the ripple.
     */
    public void onCleanCompleted(long totalBytesCleaned) {
        this.deletedCount = 0;
        this.deletedBytes = 0;
        this.fileCount = 0;
        this.sizeTotalPending = 0;
        this.scannedPaths.clear();
        this.cleanedPaths.clear();
        this.selectedPaths.clear();
        this.animatorSet = null;
        this.animators.clear();
        // itemList is the same object as items, so clearing it also empties the activity's list. A
        // later tap on Clean then finds nothing selected and shows the toast.
        this.adapter.itemList.clear();
        this.adapter.notifyDataSetChanged();
        // The amount is split into number and unit by StorageUtils to fill the two release texts.
        releaseSizeView.setText(StorageUtils.formatSizeNumber(totalBytesCleaned));
        releaseUnitView.setText(StorageUtils.getSizeUnit(totalBytesCleaned));
        final RelativeLayout right2LeftLayout = counterLayout;
        // Slides the counter panel upward over two seconds, then pins it to the top and hides it.
        Animation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -15f);
        slideUp.setDuration(2000);
        right2LeftLayout.startAnimation(slideUp);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                right2LeftLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation1) {

            }

            @Override
            public void onAnimationEnd(Animation animation1) {
                right2LeftLayout.clearAnimation();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(right2LeftLayout.getWidth(), right2LeftLayout.getHeight());
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                right2LeftLayout.setLayoutParams(layoutParams);
                right2LeftLayout.setVisibility(View.GONE);
            }

        });
        final View cleanButtonLayout = this.cleanButton;
        // Slides the clean button down by 5.2 parent heights, then hides it and passes the finish
        // button to doScale, which runs the result animation.
        Animation top2Bottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 5.2f);
        top2Bottom.setDuration(1000);
        top2Bottom.setFillAfter(true);
        top2Bottom.setFillEnabled(true);
        cleanButtonLayout.startAnimation(top2Bottom);
        top2Bottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation1) {

            }

            @Override
            public void onAnimationEnd(Animation animation1) {
                cleanButtonLayout.clearAnimation();
                // The new params take their size from progressLayout and not from the button, and
                // the top margin reuses that layout's width.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(progressLayout.getWidth(), progressLayout.getHeight());
                layoutParams.setMargins(0, progressLayout.getWidth(), 0, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                cleanButtonLayout.setLayoutParams(layoutParams);
                cleanButtonLayout.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
                AnalyserActivity.this.doScale(finishButton);
            }
        });
        // rippleDrawable exists only if startWaveAnimation has run. Ending the looping set stops
        // the endless ripple.
        if (this.rippleDrawable != null) {
            if (this.rippleDrawable.animator.isRunning()) {
                this.rippleDrawable.animator.end();
            }
        }
    }

    /**
     * Deletes the files of every selected CacheJob in the background, then hands the summed job
     * sizes to onCleanCompleted on the UI thread.
     */
    private final class CleanTask extends AsyncTask<CacheJob, Object, List<CacheJob>> {

        private CleanTask() {
        }

        /**
         * Disables the button so the task cannot be started twice, starts the ripple and resets
         * the byte and file counters for this run.
         */
        public void onPreExecute() {
            super.onPreExecute();
            AnalyserActivity.this.cleanButton.setEnabled(false);
            AnalyserActivity.this.startWaveAnimation();
            AnalyserActivity.this.deletedCount = 0;
            AnalyserActivity.this.deletedBytes = 0;
            AnalyserActivity.this.cleanedBytes = 0;
        }

        /**
         * The params array is ignored; the task reads the activity's items list directly, and the
         * caller passes an empty array.
         */
        public List<CacheJob> doInBackground(CacheJob... params) {
            ArrayList<CacheJob> ls = new ArrayList<>();
            for (CacheJob job : AnalyserActivity.this.items) {
                if (job.selected) {
                    // cleanedBytes adds up the sizes the scan reported for each job. For example,
                    // selected jobs of 100 and 300 bytes report 400, whatever each delete does.
                    AnalyserActivity.this.cleanedBytes = AnalyserActivity.this.cleanedBytes + job.size;
                    for (int i = 0; i < job.paths.size(); i++) {
                        // The length is read before deleteFile runs, because File.length returns 0
                        // once the file no longer exists.
                        AnalyserActivity.this.deletedBytes = AnalyserActivity.this.deletedBytes + new File(job.paths.get(i)).length();
                        AnalyserActivity.this.cleaner.deleteFile(new File(job.paths.get(i)).getPath());
                        AnalyserActivity.this.deletedCount = AnalyserActivity.this.deletedCount + 1;
                    }
                    ls.add(job);
                }
            }
            return ls;
        }

        public void onProgressUpdate(Object... values) {
        }

        /**
         * The returned list is not used; only cleanedBytes is passed on to onCleanCompleted.
         */
        public void onPostExecute(List<CacheJob> result) {
            AnalyserActivity.this.onCleanCompleted(AnalyserActivity.this.cleanedBytes);
        }
    }

    /**
     * Inflates the layout, looks up all views, wires the clean button and binds the service that
     * drives the scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyser);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setTitle(R.string.analyze_clean);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.cleaner = new CacheRemover();
        this.analyseCleanLayout = (RelativeLayout) findViewById(R.id.analyseCleanLayout);
        this.releaseView = (RelativeLayout) findViewById(R.id.releaseView);
        this.progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
        this.progressAppName = (TextView) findViewById(R.id.progressAppName);
        this.progressPercent = (TextView) findViewById(R.id.progressPercent);
        this.scanProgressBar = (ProgressBar) findViewById(R.id.scanProgressBar);
        this.countView = (TextView) findViewById(R.id.countDiv);
        this.counterLayout = (RelativeLayout) findViewById(R.id.analyseCounterLayout);
        this.analysingText = (TextView) findViewById(R.id.tvAnalysing);
        this.totalFileText = (TextView) findViewById(R.id.tvTotalFileScan);
        this.totalFileSizeText = (TextView) findViewById(R.id.tvTotalFileScanSize);
        releaseSizeView = (TextView) findViewById(R.id.tvReleaseMemorySize);
        releaseUnitView = (TextView) findViewById(R.id.tvReleaseMemoryUnit);
        cleanedView = (TextView) findViewById(R.id.tvCleaned);
        totalSizeView = (TextView) findViewById(R.id.tvTotalSize);
        this.cleanButton = (Button) findViewById(R.id.btnClean);
        this.finishButton = (ImageButton) findViewById(R.id.btnFinishReleased);
        this.recyclerView = (RecyclerView) findViewById(R.id.analyserRecycleView);
        this.recyclerView.setHasFixedSize(true);
        // A vertical linear layout lists one CacheJob per row.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Cleaning starts only if at least one row is selected. The loop stops at the first
        // selected job; otherwise a toast asks the user to pick an item.
        this.cleanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean hasItemToAnalyse = false;
                Iterator<CacheJob> it = AnalyserActivity.this.items.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (it.next().selected) {
                        hasItemToAnalyse = true;
                        break;
                    }
                }
                if (hasItemToAnalyse){
                     new CleanTask().execute(new CacheJob[0]);
                    return;
                }
                Toast.makeText(AnalyserActivity.this, R.string.any_item_to_clean, Toast.LENGTH_SHORT).show();

            }
        });
        // BIND_AUTO_CREATE creates the service if needed. The scan starts
        // from onServiceConnected, not here.
        bindService(new Intent(this, BackgroundService.class), this.serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Releases the binding made in onCreate, so the service can stop when nothing else is bound to
     * it.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.serviceConnection != null) {
            unbindService(this.serviceConnection);
        }
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds CacheJob rows to item views. It keeps each row's checkbox, its selected flag and the
     * activity's selectedSize in step.
     */
    final class ItemAdapter extends RecyclerView.Adapter {
        ArrayList<CacheJob> itemList;
        private ArrayList<ItemViewHolder> holders;

        public ItemAdapter(ArrayList<CacheJob> items) {
            this.itemList = items;
            this.holders = new ArrayList<>();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed with attachToRoot false, so the row gets the parent's layout
            // params without being added to it twice.
            View itemViewLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.analyser_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder(itemViewLayout);
            if (!this.holders.contains(holder)) {
                this.holders.add(holder);
            }
            return holder;
        }

        /**
         * Fills a row from its CacheJob and installs new checkbox and click listeners that capture
         * this row's job and holder.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, int indexOfItem) {
            final ItemViewHolder holder = (ItemViewHolder) itemViewHolder;
            final CacheJob buffer = this.itemList.get(indexOfItem);
            if (buffer != null) {
                // The job's type field is used directly as the drawable resource for the icon.
                holder.iconView.setImageResource(buffer.type);
                holder.nameView.setText(buffer.packageName);
                holder.subtitleView.setText(buffer.label);


                // Picks the action label by comparing packageName, ignoring case, with string
                // resources. Thumbnail cache and obsolete APK rows get action_clean_type1,
                // compressed files get action_clean_type2, and all others get action_clean_type.
                if (!buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.thumbnail_cache))&&
                        !buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.obsolete_apk_files))){
                    if(buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.compressed_files))) {
                        holder.sizeView.setText(AnalyserActivity.this.getResources().getString(R.string.action_clean_type2));
                    }else {
                        holder.sizeView.setText(AnalyserActivity.this.getResources().getString(R.string.action_clean_type));
                    }
                }else {
                    holder.sizeView.setText(AnalyserActivity.this.getResources().getString(R.string.action_clean_type1));
                }
                // Restores the stored selection when a row is rebound. The listener of the row's
                // previous item goes first, so the restore does not change that item.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(buffer.selected);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Checking a row adds its size to selectedSize and unchecking subtracts it.
                    // Bluetooth, downloads and compressed rows must first be confirmed in a
                    // dialog.
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        if (isChecked) {
                            // These three categories are matched by packageName against string
                            // resources, ignoring case.
                            if ( buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.blutooth))||
                                    buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.downloads))||
                                    buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.compressed_files))){

                                // These categories hold user files, so selecting them needs confirmation
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(AnalyserActivity.this, R.style.MyAlertDialogStyle);
                                alertDialog.setTitle(R.string.warning);
                                if(buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.blutooth))) {
                                    alertDialog.setMessage(R.string.received_via_bluetooth);
                                }else if(buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.downloads))) {
                                    alertDialog.setMessage(R.string.download_by_you);
                                }else if(buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.compressed_files))) {
                                    alertDialog.setMessage(R.string.zip_rar_etc);
                                }
                                // The dialog cannot be dismissed by tapping outside it, so the
                                // user must press Yes or No.
                                alertDialog.setCancelable(false);
                                alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the Yes button adds the size and marks the job
                                        // selected. Until then the box looks checked but
                                        // selectedSize and buffer.selected do not change.
                                        selectedSize = selectedSize + buffer.size;
                                        Logger.logDebug("totalCleanableSize"," :" + selectedSize + " : " + StorageUtils.formatFileSize(buffer.size));
                                        totalFileText.setText(StorageUtils.formatSizeNumber(selectedSize));
                                        totalFileSizeText.setText(StorageUtils.getSizeUnit(selectedSize));
                                        if (selectedSize > 0) {
                                            cleanButton.setText(getString(R.string.clean) + StorageUtils.formatSizeWithUnit(selectedSize));
                                        } else {
                                            cleanButton.setText(R.string.clean_mb);
                                        }
                                        // isChecked is the value captured when the box was ticked,
                                        // so this always stores true.
                                        buffer.selected = isChecked;
                                        if (buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.blutooth))) {
                                            bluetoothChecked = true;
                                        }else if (buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.downloads))) {
                                            downloadsChecked = true;
                                        }else if (buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.compressed_files))) {
                                            compressedChecked = true;
                                        }
                                    }
                                });
                                // Unticking the box here fires the listener again with isChecked
                                // false. Because the category flag is still false, nothing is
                                // subtracted, which keeps a refused row from lowering
                                // selectedSize.
                                alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        holder.checkBox.setChecked(false);
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = alertDialog.create();
                                alert.show();
                            }else {
                                buffer.selected = isChecked;
                                selectedSize = selectedSize + buffer.size;
                                Logger.logDebug("totalCleanableSize", " :" + selectedSize + " : " + StorageUtils.formatFileSize(buffer.size));
                                totalFileText.setText(StorageUtils.formatSizeNumber(selectedSize));
                                totalFileSizeText.setText(StorageUtils.getSizeUnit(selectedSize));
                                if (selectedSize > 0) {
                                    cleanButton.setText((getString(R.string.clean)) + StorageUtils.formatSizeWithUnit(selectedSize));
                                } else {
                                    cleanButton.setText(getString(R.string.clean_mb));
                                }
                            }
                        }else {
                            // For a confirmed category, unchecking subtracts only if the flag is
                            // set and then clears it. For example, after Yes on a 500-byte
                            // bluetooth row, unchecking subtracts 500 once and resets
                            // bluetoothChecked.
                            if ( buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.blutooth))){
                                if(bluetoothChecked) {
                                    buffer.selected = isChecked;
                                    selectedSize = selectedSize - buffer.size;
                                    Logger.logDebug("totalCleanableSize", " :" + selectedSize + " : " + StorageUtils.formatFileSize(buffer.size));
                                    totalFileText.setText(StorageUtils.formatSizeNumber(selectedSize));
                                    totalFileSizeText.setText(StorageUtils.getSizeUnit(selectedSize));
                                    if (selectedSize > 0) {
                                        cleanButton.setText((getString(R.string.clean)) + StorageUtils.formatSizeWithUnit(selectedSize));
                                    } else {
                                        cleanButton.setText(getString(R.string.clean_mb));
                                    }
                                    bluetoothChecked = false;
                                }
                            }else if ( buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.downloads))){
                                if(downloadsChecked) {
                                    buffer.selected = isChecked;
                                    selectedSize = selectedSize - buffer.size;
                                    Logger.logDebug("totalCleanableSize", " :" + selectedSize + " : " + StorageUtils.formatFileSize(buffer.size));
                                    totalFileText.setText(StorageUtils.formatSizeNumber(selectedSize));
                                    totalFileSizeText.setText(StorageUtils.getSizeUnit(selectedSize));
                                    if (selectedSize > 0) {
                                        cleanButton.setText((getString(R.string.clean)) + StorageUtils.formatSizeWithUnit(selectedSize));
                                    } else {
                                        cleanButton.setText(getString(R.string.clean_mb));
                                    }
                                    downloadsChecked = false;
                                }
                            }else if ( buffer.packageName.equalsIgnoreCase(AnalyserActivity.this.getString(R.string.compressed_files))){
                                if(compressedChecked) {
                                    buffer.selected = isChecked;
                                    selectedSize = selectedSize - buffer.size;
                                    Logger.logDebug("totalCleanableSize", " :" + selectedSize + " : " + StorageUtils.formatFileSize(buffer.size));
                                    totalFileText.setText(StorageUtils.formatSizeNumber(selectedSize));
                                    totalFileSizeText.setText(StorageUtils.getSizeUnit(selectedSize));
                                    if (selectedSize > 0) {
                                        cleanButton.setText((getString(R.string.clean)) + StorageUtils.formatSizeWithUnit(selectedSize));
                                    } else {
                                        cleanButton.setText(getString(R.string.clean_mb));
                                    }
                                    compressedChecked = false;
                                }
                            }else {
                                // Rows that need no confirmation subtract their size on every
                                // uncheck. When selectedSize reaches 0 or less, the button falls
                                // back to the clean_mb text.
                                buffer.selected = isChecked;
                                selectedSize = selectedSize - buffer.size;
                                Logger.logDebug("totalCleanableSize", " :" + selectedSize + " : " + StorageUtils.formatFileSize(buffer.size));
                                totalFileText.setText(StorageUtils.formatSizeNumber(selectedSize));
                                totalFileSizeText.setText(StorageUtils.getSizeUnit(selectedSize));
                                if (selectedSize > 0) {
                                    cleanButton.setText((getString(R.string.clean)) + StorageUtils.formatSizeWithUnit(selectedSize));
                                } else {
                                    cleanButton.setText(getString(R.string.clean_mb));
                                }
                            }

                        }
                    }
                });
                // Tapping the row body opens CacheCleanDialog for this job, with packageName as
                // the fragment tag.
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        FragmentManager manager = AnalyserActivity.this.getSupportFragmentManager();
                        CacheCleanDialog fragmentDialog = CacheCleanDialog.newInstance(buffer);
                        fragmentDialog.show(manager, buffer.packageName);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return this.itemList.size();
        }

        /**
         * Holds the views found in one analyser_item row, so binding does not search the layout
         * again.
         */
        public final class ItemViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            RelativeLayout itemLayout;
            ImageView iconView;
            TextView nameView;
            TextView subtitleView;
            TextView sizeView;

            public ItemViewHolder(View itemViewLayout) {
                super(itemViewLayout);
                this.itemLayout = (RelativeLayout) itemViewLayout.findViewById(R.id.analyzeItem);
                this.iconView = (ImageView) itemViewLayout.findViewById(R.id.imvItemIcon);
                this.nameView = (TextView) itemViewLayout.findViewById(R.id.tvItemName);
                this.subtitleView = (TextView) itemViewLayout.findViewById(R.id.tvSubItemName);
                this.sizeView = (TextView) itemViewLayout.findViewById(R.id.tvItemSize);
                this.checkBox = (CheckBox) itemViewLayout.findViewById(R.id.chkSelected);
            }
        }


    }
}
