/*
 * Scans each installed app's folder under StoragePaths.androidDataPath, lists the matched files as
 * one checkable row per app, and deletes the files of the rows still checked when the clean button
 * is pressed. onCreate binds the views, hands junkGroups to JunkAdapter and then starts ScanTask.
 * In the background, ScanTask calls collectJunkFiles for each app, which recursively fills the
 * shared junkFiles buffer and reports each file size through publishStatus. The task then turns
 * the buffer into a CacheSummary and clears it before the next app. onPostExecute adds the groups
 * to junkGroups. After cleaning, slideUpLayout, slideOutView and doScale hide the list and bring
 * in the finish button and the freed-size panel.
 */
package com.quametix.one.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.adapter.BaseViewHolder;
import com.quametix.one.fileops.CacheRemover;
import com.quametix.one.model.CacheFile;
import com.quametix.one.model.CacheSummary;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StoragePaths;
import com.quametix.one.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ScanJunkActivity extends AppCompatActivity {

    private ArrayList<String> pathList = new ArrayList<>();
    private PackageManager packageManager;
    private RecyclerView recyclerView;
    private JunkAdapter junkAdapter;
    private ImageButton selectAllButton;
    private Toolbar toolbar;
    /**
     * Used only by the clean button's handler, which passes it each selected file's path to
     * delete.
     */
    private CacheRemover cleaner;
    private RelativeLayout progressLayout;
    private RelativeLayout mainCounter;
    private RelativeLayout bottomLayout;
    private RelativeLayout scrollAdViews;
    private RelativeLayout releaseView;
    private ProgressBar progressBar;
    Button cleanButton;
    private TextView progressPercent;
    private TextView releaseSizeText;
    private TextView releaseUnitText;
    TextView totalFileText;
    TextView totalSizeText;
    TextView appNameText;
    ImageButton finishButton;
    ValueAnimator scanAnimator;
    /**
     * Tracks the select-all toggle; it starts true because the scan marks every group it keeps as
     * selected.
     */
    boolean allSelected = true;
    /**
     * The same list object is held by JunkAdapter, so additions and removals here are what the
     * RecyclerView shows once it is notified.
     */
    private ArrayList<CacheSummary> junkGroups = new ArrayList<>();
    /**
     * Per-app scratch buffer: collectJunkFiles appends to it on the scan thread, and
     * doInBackground copies and clears it after each app so matches never carry over into the next
     * group.
     */
    ArrayList<CacheFile> junkFiles = new ArrayList<>();

    /**
     * Slides the view down out of sight, then hides it; showButton picks the follow-up: true
     * reveals the clean button after a scan, false switches to the finished screen after cleaning.
     */
    public void slideOutView(final View view, final boolean showButton) {
        // Y moves from 0 to 5.2 times the view's own height, so a 100 px tall view ends 520 px
        // lower, relative to its own size rather than the parent's.
        Animation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 5.2f);
        animate.setDuration(1000);
        // Fill-after keeps the view at the end position until onAnimationEnd clears the animation
        // and hides it, so it does not flash back to its start first.
        animate.setFillAfter(true);
        animate.setFillEnabled(true);
        view.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }


            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                // The new layout params reuse progressLayout's size and margin for whichever view
                // slid out, pinning it to the parent's bottom before it is set GONE.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(progressLayout.getWidth(), progressLayout.getHeight());
                lp.setMargins(0, progressLayout.getWidth(), 0, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                view.setLayoutParams(lp);
                view.setVisibility(View.GONE);
                if (showButton) {
                    cleanButton.setVisibility(View.VISIBLE);
                } else {
                    // This branch runs after cleaning: the counter, list and bottom bar go away
                    // and doScale fades in the finish button.
                    mainCounter.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    finishButton.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.GONE);
                    doScale(finishButton);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Slides the layout upward by 15 times its own height over two seconds; it is made visible as
     * the animation starts. When show is true, the layout is hidden at the end, which is how the
     * counter is dismissed after cleaning. When false, it stays visible, which is how the progress
     * panel is shown during the scan.
     */
    public void slideUpLayout(final RelativeLayout view, final boolean show) {
        Animation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -15.0f);
        // No fill-after is set, so when the animation ends the view returns to its laid-out place,
        // where onAnimationEnd re-anchors it to the parent's top.
        animate.setDuration(2000);
        view.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                view.setLayoutParams(lp);
                if (show) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Scans each installed app's folder under StoragePaths.androidDataPath in the background and
     * builds one CacheSummary per app that holds at least one matching file. The results go into
     * foundGroups, which onPostExecute adds to the activity's junkGroups list, the one the adapter
     * shows.
     */
    final class ScanTask extends AsyncTask {
        /**
         * Groups with at least one matched file, in install-list order; doInBackground returns
         * this list as the task result.
         */
        ArrayList<CacheSummary> foundGroups = new ArrayList<>();
        /**
         * Written on the scan thread for each app and read by onProgressUpdate, so the label shows
         * the last folder name set before that update runs.
         */
        String status = "";
        int total = 0;
        int count = 0;
        /**
         * Integer percent kept as a string so publishStatus can send it with a file size without
         * recomputing it.
         */
        String percent = "0";
        /**
         * Running sum of every matched file's size, added in onProgressUpdate; since all kept
         * groups start selected, it equals the total shown on the clean button after the scan.
         */
        long totalSize = 0;

        protected void onPreExecute() {
            super.onPreExecute();
            // Fades the scan texts from one color to another while scanning
            final float[] fromHsv = new float[3];
            final float[] toHsv = new float[3];
            Color.colorToHSV(Color.parseColor("#e91e63"), fromHsv);
            Color.colorToHSV(Color.parseColor("#99CA3C"), toHsv);
            Logger.logDebug("scan", "scan animation started");
            // Twenty seconds is only the upper bound of the color fade; onPostExecute ends it as
            // soon as the scan finishes.
            scanAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            scanAnimator.setDuration(20000);
            final float[] hsv = new float[3];
            scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Each HSV component is interpolated linearly by the animated fraction; at
                    // fraction 0.5 every component sits halfway between the two colors' values.
                    hsv[0] = fromHsv[0] + (toHsv[0] - fromHsv[0]) * animator.getAnimatedFraction();
                    hsv[1] = fromHsv[1] + (toHsv[1] - fromHsv[1]) * animator.getAnimatedFraction();
                    hsv[2] = fromHsv[2] + (toHsv[2] - fromHsv[2]) * animator.getAnimatedFraction();
                    appNameText.setTextColor(Color.HSVToColor(hsv));
                    totalFileText.setTextColor(Color.HSVToColor(hsv));
                    totalSizeText.setTextColor(Color.HSVToColor(hsv));
                }
            });
            scanAnimator.start();

            // Results from any earlier scan are dropped before the new scan starts; its groups
            // join the list in onPostExecute.
            junkGroups.clear();
            total = 0;
            percent = "0";
            progressBar.setProgress(0);
            appNameText.setText("Analysing App Junk");
            // Passing false keeps the progress panel visible after its slide-in, since the scan is
            // about to report into it.
            slideUpLayout(progressLayout, false);
        }

        protected Object doInBackground(Object[] objects) {
            // Every installed application is checked, whether or not it has a folder under the
            // data path; apps without one give an empty group and are skipped.
            List apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            // A one-element array resets the bar to 0 without touching the size counters, because
            // onProgressUpdate only adds a size when a second element is present.
            publishProgress(new String[]{"0"});
            total = apps.size();

            for (Iterator iterator = apps.iterator(); iterator.hasNext(); ) {
                ApplicationInfo applicationInfo = (ApplicationInfo) iterator.next();
                Logger.logInfo("ScanJunkActivity", "Installed package :" + applicationInfo.packageName);
                Logger.logDebug("percent", "total:" + total);
                // count and total drive the percentage below; total is read once, so an empty
                // install list never enters the loop and never divides by zero.
                count++;
                CacheSummary junkGroup = new CacheSummary();
                // Each app's candidate folder is named after its package, so folder.getName()
                // below gives back the package name used for icon and label lookups.
                File folder = new File(StoragePaths.androidDataPath + "/" + applicationInfo.packageName);
                Logger.logDebug("appFile", "appFile" + folder.getAbsolutePath());
                junkGroup.packageName = folder.getName();

                long junkSize = 0;
                // Recursively fills junkFiles for this folder and sends each matched file's size
                // to onProgressUpdate through publishStatus.
                collectJunkFiles(folder, this, 0);
                junkGroup.label = StorageUtils.formatFileSize(0);
                ArrayList<CacheFile> junkItemList = new ArrayList<>();
                // The buffer is copied into a list owned by this group and then cleared; without
                // the clear, every later app would also list this app's files.
                junkItemList.addAll(junkFiles);
                Logger.logDebug("junkItemList", "list:" + junkItemList.size() + " junkItemList: " + junkFiles.size());
                junkFiles.clear();
                junkGroup.files = junkItemList;
                HashMap<Integer, String> scanTypeList = new HashMap<>();
                int scanTypeListId = 0;
                // Sums sizes and collects the distinct category names in first-seen order under
                // keys 0, 1, 2…; files named "Cache Image", "Log Files", "Cache Image" give titles
                // {0: Cache Image, 1: Log Files}.
                for (CacheFile junkItem : junkItemList) {
                    junkSize = junkSize + junkItem.size;
                    if (!scanTypeList.containsValue(junkItem.name)) {
                        Logger.logDebug("scanTypeList" + junkGroup.packageName, ":" + junkItem.name);
                        scanTypeList.put(scanTypeListId, junkItem.name);
                        scanTypeListId++;
                    }
                }
                junkGroup.titles = scanTypeList;
                junkGroup.totalSize = junkSize;
                junkGroup.label = StorageUtils.formatFileSize(junkSize);

                // Only apps with matches become rows, and they start checked so the clean button's
                // initial total covers them all.
                if (junkItemList.size() > 0) {
                    junkGroup.selected = true;
                    foundGroups.add(junkGroup);
                }
                // Integer division floors the value: app 3 of 8 gives 300 / 8 = 37.
                percent = "" + (count * 100) / total;
                Logger.logDebug("percent", "" + percent);
                status = "Scanning:" + folder.getName();
                publishProgress(new String[]{percent});
            }


            return foundGroups;
        }

        /**
         * Called from collectJunkFiles on the scan thread; the two-element array tells
         * onProgressUpdate to add size (a decimal byte count) to the running total.
         */
        public void publishStatus(String size) {
            publishProgress(new String[]{percent, size});
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            total = 0;
            appNameText.setText("Scan completed");
            // totalSize is complete here because every progress update posted during the scan is
            // handled before onPostExecute runs.
            cleanButton.setText("Clean (" + StorageUtils.formatFileSize(totalSize) + ")");
            slideOutView(progressLayout, true);
            // end() jumps the fade to its final color, which also recolors appNameText; the
            // primary color is set afterwards so it is not overwritten.
            if (scanAnimator != null) {
                scanAnimator.end();
            }
            appNameText.setTextColor(getResources().getColor(R.color.colorPrimary));
            // Adds to the list the adapter holds, so notifying the adapter is enough for the new
            // rows to show.
            junkGroups.addAll((List) result);
            junkAdapter.notifyDataSetChanged();
        }

        protected void onProgressUpdate(Object values[]) {
            // publishProgress received a String[] through its Object varargs, so values is that
            // same array and the cast holds.
            String prog[] = (String[]) values;
            super.onProgressUpdate(prog);
            progressBar.setProgress(Integer.parseInt(prog[0]));
            progressPercent.setText("Scanning: " + prog[0] + "%");
            appNameText.setText(status);
            Logger.logDebug("values.length", "" + prog.length);
            // Only publishStatus sends a second element; for example {"37", "2048"} adds 2048
            // bytes to totalSize and refreshes the number and unit labels.
            if (prog.length > 1) {
                totalSize = totalSize + Long.parseLong(prog[1]);
                Logger.logDebug("values.length", "size:" + StorageUtils.formatSizeNumber(totalSize));
                totalFileText.setText(StorageUtils.formatSizeNumber(totalSize));
                totalSizeText.setText(StorageUtils.getSizeUnit(totalSize));
            }
        }

    }

    /**
     * Shows one card per CacheSummary with an app icon, label, file count and size, a checkbox
     * that drives the clean button total, and a tap-to-expand line listing the group's categories.
     */
    final class JunkAdapter extends RecyclerView.Adapter {

        /**
         * Holds the activity's own junkGroups list, not a copy, so removeGroup changes the list
         * the activity iterates and cleans from.
         */
        List<CacheSummary> junkGroups;

        public JunkAdapter(List<CacheSummary> junkGroups) {
            this.junkGroups = junkGroups;
        }

        /**
         * The group must be in the list; indexOf compares with equals, and a missing group gives
         * -1, which remove rejects.
         */
        public void removeGroup(CacheSummary junkGroup) {
            int pos = junkGroups.indexOf(junkGroup);
            junkGroups.remove(pos);
            notifyItemRemoved(pos);
        }

        @Override
        public int getItemCount() {
            return junkGroups.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives each row its own view type, so a recycled holder is
            // only handed back to the position it was made for.
            return position;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

            final JunkViewHolder viewHolder = (JunkViewHolder) holder;
            final CacheSummary junkGroup = junkGroups.get(position);
            // The package name is shown first and stays as the title if the label lookup below
            // fails.
            viewHolder.titleText.setText(junkGroup.packageName);
            viewHolder.subTitleText.setText(junkGroup.files.size() + " Files , " + junkGroup.label + " to clean");
            viewHolder.infoText.setText(getResources().getString(R.string.action_clean_type));
            // The listener of the row's previous group goes first, so the restore does not change it.
            viewHolder.mainCheckBox.setOnCheckedChangeListener(null);
            viewHolder.mainCheckBox.setChecked(junkGroup.selected);

            //Set icon of packageName
            try {
                // If the package cannot be found, the exception is only printed and the icon keeps
                // whatever the layout gave it.
                viewHolder.iconView.setImageDrawable(packageManager.getApplicationIcon(junkGroup.packageName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            final String appName;
            try {
                appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(junkGroup.packageName, PackageManager.GET_META_DATA));
                viewHolder.titleText.setText(appName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            //Set clickListener
            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Expansion state lives in the holder, not in the group, so it is not restored
                    // when the row is bound again.
                    viewHolder.expanded = !viewHolder.expanded;
                    if (viewHolder.expanded) {
                        viewHolder.subItemView.setVisibility(View.VISIBLE);
                        Random rand = new Random();
                        TextView subItem = new TextView(ScanJunkActivity.this);
                        subItem.setTextColor(getResources().getColor(R.color.lightGray));
                        subItem.setTextSize(12);
                        subItem.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        // The line is built fresh on each expand and gets a fixed 80 px height
                        // with a 40 px left indent.
                        int id = 1;
                        subItem.setId(id);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 80);
                        lp.setMargins(40, 5, 5, 5);
                        lp.addRule(RelativeLayout.BELOW, 0);

                        subItem.setLayoutParams(lp);
                        viewHolder.subItemTable.addView(subItem, lp);
                        subItem.setText("* Contains: ");
                        String delimeter = "";
                        // titles keys run 0 to size-1, so get(i) walks the categories in the order
                        // found; two titles give "* Contains: Cache Image , Log Files".
                        for (int i = 0; i < junkGroup.titles.size(); i++) {
                            if (i > 0) {
                                delimeter = " , ";
                            }
                            subItem.setText((subItem.getText() + delimeter + junkGroup.titles.get(i)));
                        }


                    } else {
                        viewHolder.subItemView.setVisibility(View.GONE);
                        // Removing the built line on collapse keeps the next expand from stacking
                        // a second copy.
                        viewHolder.subItemTable.removeAllViews();
                    }
                }
            });
            viewHolder.mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    viewHolder.checked = isChecked;
                    // Setting the same checked state again does not call the listener again,
                    // because CompoundButton only notifies when the state actually changes.
                    viewHolder.mainCheckBox.setChecked(isChecked);


                    junkGroup.selected = isChecked;
                    long selectedFileLength = 0;
                    Logger.logInfo("selectedFileLength", "onCheckedChanged:" + isChecked);
                    // The total is recomputed over all groups instead of adjusted by this one, so
                    // it stays right however the boxes were toggled; groups of 2 MB and 3 MB with
                    // only the first checked show Clean (2 MB).
                    for (CacheSummary junkGroup : junkGroups) {
                        if (junkGroup.selected) {
                            selectedFileLength = selectedFileLength + junkGroup.totalSize;
                            Logger.logInfo("selectedFileLength", ":" + selectedFileLength);

                        }
                    }
                    cleanButton.setText("Clean (" + StorageUtils.formatFileSize(selectedFileLength) + ")");


                }
            });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // Inflate the layout, initialize the View Holder
            View v = inflater.inflate(R.layout.list_item_header, viewGroup, false);
            return new JunkViewHolder(v);
        }

        /**
         * Caches the row's child views once per inflated item and keeps the per-row expanded flag.
         */
        public final class JunkViewHolder extends BaseViewHolder {

            CardView cardView;
            ImageView iconView;
            TextView titleText;
            TextView subTitleText;
            TextView infoText;
            RelativeLayout subItemView;
            TextView subItemTitle;
            CheckBox mainCheckBox;
            CheckBox subCheckBox;
            RelativeLayout subItemTable;
            boolean checked;
            boolean expanded = false;

            public JunkViewHolder(View itemView) {
                super(itemView);

                this.cardView = itemView.findViewById(R.id.mainItemView);
                this.iconView = itemView.findViewById(R.id.imvItemIcon);
                this.titleText = itemView.findViewById(R.id.title);
                this.subTitleText = itemView.findViewById(R.id.tvSubTitle);
                this.infoText = itemView.findViewById(R.id.tvItemInfo);
                this.subItemView = itemView.findViewById(R.id.subItemView);
                this.subItemTitle = itemView.findViewById(R.id.subItemTitle);
                this.mainCheckBox = itemView.findViewById(R.id.mainItemChkBox);
                this.subCheckBox = itemView.findViewById(R.id.subItemChkBox);
                this.subItemTable = itemView.findViewById(R.id.subItemTable);

            }
        }
    }

    /**
     * Walks the directory tree depth first and sorts each file by name into one of four category
     * labels. Each match is appended to the shared junkFiles buffer, and its size is sent to the
     * task. Unmatched files are only logged. The size argument is passed into recursion but is not
     * returned.
     */
    public void collectJunkFiles(File file, final ScanTask task, long size) {
        Logger.logDebug("getJunkFile: " + file.getName(), " :> " + file.getAbsolutePath());
        // listFiles gives null when the path is missing, unreadable or not a directory, so such
        // apps contribute nothing.
        File[] listFile = file.listFiles();

        if (listFile != null && listFile.length > 0) {
            Logger.logDebug("getJunkFile: listFile" + listFile.length, " :> " + listFile.toString());
            for (int i = 0; i < listFile.length; i++) {
                Logger.logDebug("getJunkFile: listFile" + listFile[i], "");
                if (listFile[i].isDirectory()) {
                    Logger.logDebug("JUNK: INSIDE PACKAGE " + listFile[i].getName(), " :> " + listFile[i].getAbsolutePath());
                    collectJunkFiles(listFile[i], task, size);
                } else {

                    try {
                        Logger.logDebug("AppPath", "getPath" + listFile[i].getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The branches are tested in order and the first match wins. "readme" (no dot)
                    // and "data.0" count as Cache Image. "thumbdata.log" also lands here, because
                    // the thumbdata test comes before the log suffixes.
                    if (listFile[i].getName().endsWith(".cached_icon") ||
                            listFile[i].getName().endsWith(".webp") ||
                            listFile[i].getName().contains("thumbdata") ||
                            !listFile[i].getName().contains(".") ||
                            listFile[i].getName().endsWith(".m") ||
                            listFile[i].getName().endsWith(".0") ||
                            listFile[i].getName().endsWith(".1") ||
                            listFile[i].getName().endsWith(".idx") ||
                            listFile[i].getName().endsWith(".jpg") ||
                            listFile[i].getName().endsWith(".png") ||
                            listFile[i].getName().endsWith(".bmp")) {

                        CacheFile cacheFile = new CacheFile(listFile[i]);
                        cacheFile.name = "Cache Image";
                        // Each match reports its own size at once, so the on-screen total grows
                        // file by file during the scan.
                        task.publishStatus(cacheFile.size + "");
                        size = size + cacheFile.size;
                        junkFiles.add(cacheFile);

                    } else if (listFile[i].getName().endsWith(".clean") ||
                            listFile[i].getName().endsWith(".lvl") ||
                            listFile[i].getName().endsWith(".log") ||
                            listFile[i].getName().endsWith(".txt") ||
                            listFile[i].getName().endsWith(".xlog") ||
                            listFile[i].getName().endsWith(".xlog.lck")) {

                        CacheFile cacheFile = new CacheFile(listFile[i]);
                        cacheFile.name = "Log Files";
                        task.publishStatus(cacheFile.size + "");
                        size = size + cacheFile.size;
                        junkFiles.add(cacheFile);
                    } else if (listFile[i].getName().endsWith(".exo") ||
                            listFile[i].getName().endsWith(".mp4")) {

                        CacheFile cacheFile = new CacheFile(listFile[i]);
                        cacheFile.name = "Cache";
                        task.publishStatus(cacheFile.size + "");
                        size = size + cacheFile.size;
                        junkFiles.add(cacheFile);
                    } else if (listFile[i].getName().endsWith(".apk")) {

                        CacheFile cacheFile = new CacheFile(listFile[i]);
                        cacheFile.name = "Downloaded APK Files";
                        task.publishStatus(cacheFile.size + "");
                        size = size + cacheFile.size;
                        junkFiles.add(cacheFile);
                    }

                    Logger.logDebug("JUNK FILES: " + listFile[i].getName(), " :> " + listFile[i].getAbsolutePath());
                }
            }
        }
    }

    /**
     * Fades the view in over 300 ms with a rotation keyframed from 0 to 0, so it does not turn.
     * Afterwards it raises the view to Y = 20 while the release panel rises from the display's
     * bottom edge to just under it.
     */
    public void doScale(final View view) {
        Display display = getWindowManager().getDefaultDisplay();
        display.getWidth();
        int height = display.getHeight();
        view.setVisibility(View.VISIBLE);
        Keyframe keyframe0 = Keyframe.ofFloat(0.0f, 0);
        Keyframe keyframe1 = Keyframe.ofFloat(1.0f, 0);

        PropertyValuesHolder pvhHot = PropertyValuesHolder.ofKeyframe("rotation", keyframe0, keyframe1);
        ObjectAnimator animate = ObjectAnimator.ofPropertyValuesHolder(view, pvhHot);

        view.setEnabled(true);

        ObjectAnimator animate1 = ObjectAnimator.ofFloat(view, "alpha", 0, 1);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animate1, animate);
        animatorSet.setDuration(300);
        animatorSet.start();

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The release panel starts at the display height, off the bottom of the screen, so
                // the next animation slides it up into view.
                releaseView.setY(height);
                releaseView.setVisibility(View.VISIBLE);

                ObjectAnimator animate = ObjectAnimator.ofFloat(view, "Y", view.getY(), 20);
                // Its target is the view's height plus 25 px; for a 100 px button, the panel stops
                // at Y = 125, just below the raised button.
                ObjectAnimator release = ObjectAnimator.ofFloat(releaseView, "Y", releaseView.getY(), view.getHeight() + 25);

                AnimatorSet s = new AnimatorSet();
                s.playTogether(animate, release);
                s.setDuration(300);
                s.start();
                s.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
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

    @Override
    public void onBackPressed() {
        // Result code 1 is returned to whichever activity started this one.
        setResult(1);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_scan_junk);

        // Fade and enter transitions need API 21, so older devices open without the fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Fade fade = new Fade();
            fade.setDuration(1000);
            getWindow().setEnterTransition(fade);
        }

        packageManager = getPackageManager();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.analyze_app_junk);

        cleaner = new CacheRemover();
        finishButton = findViewById(R.id.btnFinish);
        bottomLayout = findViewById(R.id.bottomLayout);
        mainCounter = findViewById(R.id.mainCounter);
        progressLayout = findViewById(R.id.progressLayout);
        releaseView = findViewById(R.id.releaseView);
        cleanButton = findViewById(R.id.cleanJunkBtn);
        appNameText = findViewById(R.id.progressAppName);
        progressPercent = findViewById(R.id.progressPercent);
        progressBar = findViewById(R.id.scanProgressBar);

        totalFileText = findViewById(R.id.tvTotalFileScan);
        totalSizeText = findViewById(R.id.tvTotalFileScanSize);
        releaseSizeText = findViewById(R.id.tvReleaseMemorySize);
        releaseUnitText = findViewById(R.id.tvReleaseMemoryUnit);
        scrollAdViews = findViewById(R.id.scrollAdViews);

        recyclerView = findViewById(R.id.scanRecyclerView);
        selectAllButton = findViewById(R.id.imgBtnSelectAll);
        // Toggles every group at once and keeps the clean button total in step; nothing happens
        // before the scan has produced any groups.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (junkGroups != null && junkGroups.size() > 0) {
                    allSelected = !allSelected;
                    long selectedSize = 0;
                    for (CacheSummary junkGroup : junkGroups) {
                        junkGroup.selected = allSelected;
                        if (allSelected) {
                            selectedSize = selectedSize + junkGroup.totalSize;
                            // The label is updated on each pass, so once the loop ends it shows
                            // the full sum, 2 MB plus 3 MB giving Clean (5 MB).
                            cleanButton.setText("Clean (" + StorageUtils.formatFileSize(selectedSize) + ")");
                        } else {
                            cleanButton.setText("Clean (" + StorageUtils.formatFileSize(0) + ")");
                        }
                    }
                    if (junkAdapter != null) {
                        // Rebinding redraws every checkbox; onBindViewHolder clears the old
                        // listener first, so these changes do not run the per-row recalculation.
                        junkAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long size = 0;
                // Iterates a copy because removeGroup removes from junkGroups itself, and removing
                // from the list being looped over would fail.
                ArrayList<CacheSummary> tempList = new ArrayList<>();
                tempList.addAll(junkGroups);
                for (CacheSummary junkGroup : tempList) {
                    if (junkGroup.selected) {
                        size = size + junkGroup.totalSize;
                        // Every group is removed from the list, checked or not, but only checked
                        // groups have their files deleted and count toward the freed size.
                        junkAdapter.removeGroup(junkGroup);
                        for (CacheFile file : junkGroup.files) {
                            Logger.logInfo("Deleting Junk", ": " + file.file.getName());
                            cleaner.deleteFile(file.file.getPath());
                        }
                    } else {
                        junkAdapter.removeGroup(junkGroup);
                    }
                }
                // size holds only the totals of the checked groups, which is what the freed-size
                // panel shows.
                releaseSizeText.setText(StorageUtils.formatSizeNumber(size));
                releaseUnitText.setText(StorageUtils.getSizeUnit(size));
                // The counter slides away and stays hidden, then the clean button slides out and
                // its end handler switches to the finish screen.
                slideUpLayout(mainCounter, true);
                slideOutView(cleanButton, false);
            }
        });
        recyclerView.setVisibility(View.VISIBLE);
        // The adapter keeps a reference to junkGroups, not a copy. Groups the scan task found
        // appear when onPostExecute adds them and calls notifyDataSetChanged.
        junkAdapter = new JunkAdapter(junkGroups);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(junkAdapter);
        junkAdapter.notifyDataSetChanged();

        // The scan starts last because onPreExecute touches the progress views, text fields and
        // adapter list, all bound above.
        new ScanTask().execute();
    }

}
