package com.quametix.one.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quametix.one.R;
import com.quametix.one.activity.DirectoryInfo;
import com.quametix.one.activity.Favorites;
import com.quametix.one.activity.MasterSettingActivity;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.thumbnail.ImageKeyFactory;
import com.quametix.one.thumbnail.MusicKeyFactory;
import com.quametix.one.fileops.CacheRemover;
import com.quametix.one.utils.FileChooserDialog;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StoragePaths;
import com.quametix.one.utils.StorageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the popup-menu listener itself, so every row's overflow menu sends its item ids 1 to
 * 4 to onMenuItemClick, which acts on selectedFile.
 */
public final class DownloadFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
    public ImageButton deleteButton;
    private TextView usedSizeText, totalSizeText;
    private TextView fileCountText, memoryTypeText;
    private ProgressBar usedProgressBar;
    private ImageView memoryImage;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Absolute path of the last .zip opened through openFile; the "Extract to..." option passes
     * this value to the file explorer fragment.
     */
    public String zipFilePath;
    private RecyclerView recyclerView;
    /**
     * Null until the first onFilesLoaded, then replaced by a new instance after every scan; after
     * a scan its list is the same object as filePaths.
     */
    FileAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    public ImageButton homeButton, sdCardButton, editButton;
    public ImageButton selectAllButton;
    private TextView noItemsText, changeDirText;
    /**
     * Registered on imageLoader as request handlers; their scheme strings prefix the audio and
     * video thumbnail requests built in setThumbnail.
     */
    private ImageKeyFactory videoModel;
    private MusicKeyFactory audioModel;
    private Picasso imageLoader;
    private View lastImageView;
    private View lastNameView;
    public ProgressBar progressBar;
    private final String logTag = "DownloadFragment";

    /**
     * Set in onCreate by casting the context; the cast throws ClassCastException if the host is
     * not a UtilityActivity.
     */
    UtilityActivity activity;
    /**
     * The file whose row menu was opened last; onMenuItemClick reads it because a menu item
     * carries no file.
     */
    File selectedFile = null;
    /**
     * The list that ScanTask fills, FileAdapter shows and the delete paths edit. Each scan fills a
     * fresh list, which a new adapter takes only once the scan returns it.
     */
    private ArrayList<String> filePaths = new ArrayList<String>();
    /**
     * Reloaded from Favorites after each add or remove and on every resume, so contains() checks
     * match the stored set; File equality compares paths.
     */
    ArrayList<File> favorites = new ArrayList<File>();
    /**
     * startScan sets this flag and onFilesLoaded clears it. While it is set, refresh and directory
     * changes skip the rescan.
     */
    public boolean busy = false;
    /**
     * Holds File objects compared by path. A copy is passed to DeleteTask, which clears this list
     * afterwards.
     */
    ArrayList<File> selectedFiles = new ArrayList<File>();
    /**
     * True while rows show select boxes. It is toggled by the edit button and by a long press, and
     * cleared on pause, on a home or SD-card switch, and after DeleteTask.
     */
    boolean selectionMode = false;
    /**
     * Decides what the select-all button does next, which icon it shows, and whether the delete
     * prompt says "All" or "Selected".
     */
    private boolean allSelected = false;
    /**
     * Running count of matches in the current scan; doInBackground resets it and scanDirectory
     * reports it as progress.
     */
    private int scannedCount = 0;
    /**
     * Chooses which storage total updateStorageInfo reads and which divisor it uses for the
     * percentage.
     */
    private boolean sdCardSelected = false;
    private String usedSizeValue = "", totalSizeValue = "";

    /**
     * Shows the chosen storage's total, the summed size of the listed files, their count and a
     * used-percentage bar. Example: three listed files of 2, 3 and 5 MB give usedSize 10 MB;
     * against a 1000 MB total, percent is 1 and the bar shows 1.
     */
    private void updateStorageInfo() {
        Long totalSize = null;

        if (sdCardSelected)
            totalSize = StorageUtils.getExternalStorageTotalSize(getContext());
        else
            totalSize = StorageUtils.getInternalStorageTotal();


        totalSizeValue = StorageUtils.formatFileSize(totalSize);
        totalSizeText.setText("Total Size: " + totalSizeValue);
        Logger.logDebug("totalSize", "isSDCardSelected:" + sdCardSelected + " totalSize : " + totalSizeValue);


        // Sizes are read from disk on every call, and File.length() returns 0 for a file that no
        // longer exists, so such a file adds nothing.
        if (filePaths != null && filePaths.size() > 0) {
            Long usedSize = Long.valueOf(0);
            for (int i = 0; i < filePaths.size(); i++) {
                usedSize += new File(filePaths.get(i)).length();
            }
            usedSizeValue = StorageUtils.formatFileSize(usedSize);
            double percent;
            if (sdCardSelected) {
                percent = (usedSize * 100) / StorageUtils.getSdCardTotal();
            } else {
                percent = (usedSize * 100) / StorageUtils.getInternalStorageTotal();
            }

            Logger.logDebug("percent", String.valueOf(percent));
            // The cast drops the fraction, so a share of 0.4 percent becomes 0; that case is drawn
            // as 1 so a non-empty list never shows an empty bar.
            int perc = (int) percent;
            if (perc == 0)
                usedProgressBar.setProgress(1);
            else
                usedProgressBar.setProgress(perc);

            usedSizeText.setText("Used Size: " + usedSizeValue);
            fileCountText.setText("" + filePaths.size());
        } else {
            usedSizeText.setText("Used Size: " + StorageUtils.formatFileSize(0L));
            fileCountText.setText("0");
            usedProgressBar.setProgress(0);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() returns the host activity here; the cast fails if the host is any other
        // activity type.
        activity = (UtilityActivity) getContext();
        favorites = Favorites.getFavorites(getActivity());
        videoModel = new ImageKeyFactory();
        audioModel = new MusicKeyFactory();
        // image loader that can also build video and music thumbnails
        imageLoader = new Picasso.Builder(getActivity().getApplicationContext()).addRequestHandler(videoModel).addRequestHandler(audioModel).build();
    }

    // Set up fragments ui
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Finds every view and wires the swipe, home, SD-card, edit, select-all, delete and
        // folder-label listeners; no scan is started from here.
        final View view = inflater.inflate(R.layout.fr_download_grid, container, false);
        noItemsText = (TextView) view.findViewById(R.id.tvNoItems);

        progressBar = (ProgressBar) view.findViewById(R.id.fr_progress);
        // Tints the loading spinner with the primary colour; it stays visible until onFilesLoaded
        // hides it.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = (RecyclerView) view.findViewById(R.id.downloadRecycleView);
        memoryTypeText = (TextView) view.findViewById(R.id.memoryType);
        // Internal storage is the default label; the home and SD-card handlers rewrite it when the
        // user switches.
        memoryTypeText.setText("Internal Storage");

        usedSizeText = (TextView) view.findViewById(R.id.progressUsedTxt);
        totalSizeText = (TextView) view.findViewById(R.id.progressTotalTxt);
        fileCountText = (TextView) view.findViewById(R.id.fileCount);
        homeButton = (ImageButton) view.findViewById(R.id.home_button);
        sdCardButton = (ImageButton) view.findViewById(R.id.sdcard_button);
        editButton = (ImageButton) view.findViewById(R.id.edit_button);
        selectAllButton = (ImageButton) view.findViewById(R.id.select_all_button);
        deleteButton = (ImageButton) view.findViewById(R.id.delete_button);

        usedProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        memoryImage = (ImageView) view.findViewById(R.id.memoryImv);
        int color = getActivity().getResources().getColor(R.color.colorPrimary);
        memoryImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.downloadRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.accent, R.color.GREEN, R.color.BLUE_LIGHT);
        // A swipe during a scan only stops the spinner. Otherwise the buttons are disabled and
        // startScan(null) rescans every folder in downloadDirs; onFilesLoaded re-enables home and
        // SD-card, and enables edit only when something was found.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!busy) {
                    homeButton.setEnabled(false);
                    sdCardButton.setEnabled(false);
                    editButton.setEnabled(false);
                    startScan(null);
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }

        });

        recyclerView.setHasFixedSize(true);
        // Three columns per row; setHasFixedSize tells RecyclerView that item changes do not
        // resize the list view itself.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // Points downloadDirs at the Download folder under the external root and rescans only that
        // folder.
        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label and StoragePaths.downloadDirs change even while busy. Only the rescan
                // is gated.
                changeDirText.setText(StoragePaths.externalRootPath + "/Download");


                File file = new File(StoragePaths.externalRootPath + "/Download");

                StoragePaths.downloadDirs = new File[]{
                        file
                };

                if (!busy) {

                    memoryTypeText.setText("Internal Storage");
                    sdCardSelected = false;

                    homeButton.setEnabled(false);
                    editButton.setEnabled(false);
                    // Leaving selection mode here forgets the pending selection, and the
                    // select-all icon is reset for the next time the mode is entered.
                    if (selectionMode) {
                        selectAllButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                        selectedFiles.clear();
                        allSelected = false;
                        ((UtilityActivity) getActivity()).showSnackbar(getView(),
                                "Multi Selection Disabled.");
                        selectionMode = false;
                    }
                    refreshLayout.setEnabled(false);
                    refreshLayout.setRefreshing(true);
                    // This empties the list the current adapter still shows;
                    // ScanTask.onPreExecute, which runs inside execute(), notifies the adapter
                    // before the next layout.
                    filePaths.clear();
                    // refresh directory
                    startScan(file.getPath());
                }
            }

        });

        // Same flow as the home button, but rooted at the Download folder under
        // StoragePaths.sdCardPath.
        sdCardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty sdCardPath is treated as no card mounted; only a snackbar is shown and
                // nothing is rescanned.
                if (!StoragePaths.sdCardPath.equals("")) {
                    changeDirText.setText(StoragePaths.sdCardPath + "/Download");

                    File file = new File(StoragePaths.sdCardPath + "/Download");

                    StoragePaths.downloadDirs = new File[]{
                            file
                    };

                    if (!busy) {
                        memoryTypeText.setText("SD Card");
                        sdCardSelected = true;

                        sdCardButton.setEnabled(false);
                        editButton.setEnabled(false);
                        if (selectionMode) {
                            selectAllButton.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.GONE);
                            selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                            selectedFiles.clear();
                            allSelected = false;
                            ((UtilityActivity) getActivity()).showSnackbar(getView(),
                                    "Multi Selection Disabled.");
                            selectionMode = false;
                        }

                        refreshLayout.setEnabled(false);
                        refreshLayout.setRefreshing(true);
                        filePaths.clear();
                        // refresh directory
                        startScan(file.getPath());
                    }
                } else {
                    sdCardSelected = false;
                    ((UtilityActivity) getActivity()).showSnackbar(getView(), "Sd Card is not mounted in device.");
                }
            }

        });

        // Toggles selection mode; switching it off also forgets every selected file and resets
        // allSelected.
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectionMode = !selectionMode;

                if (selectionMode) {
                    selectAllButton.setVisibility(View.VISIBLE);
                    selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    deleteButton.setVisibility(View.VISIBLE);
                    ((UtilityActivity) getActivity()).showSnackbar(getView(),
                            "Multi Selection Enabled.");
                } else {
                    selectAllButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    selectedFiles.clear();
                    allSelected = false;
                    ((UtilityActivity) getActivity()).showSnackbar(getView(),
                            "Multi Selection Disabled.");
                }
                // Rebinds every row, so each cell shows or hides its select overlay for the new
                // mode.
                adapter.notifyDataSetChanged();
            }

        });

        // In selection mode, the first press adds every listed file and the next press removes
        // them; outside it, a snackbar offers to enable the mode.
        selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectionMode) {
                    if (!allSelected) {
                        // Without an adapter no list has loaded yet, so there is nothing to
                        // select.
                        if (adapter == null)
                            return;
                        // contains() guards against duplicates, so files the user had already
                        // picked by hand are not added a second time.
                        for (String path : filePaths) {
                            File file = new File(path);
                            if (!selectedFiles.contains(file))
                                selectedFiles.add(file);
                        }
                        allSelected = true;
                        selectAllButton.setImageResource(R.drawable.ic_action_communication_clear_all);
                    } else {
                        if (adapter == null) {
                            return;
                        }
                        adapter.clearSelection();
                        allSelected = false;
                        selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    ((UtilityActivity) getActivity()).showSnackbarAction(getView(),
                            "Multi selection is disabled", 0, "Enable Now");
                }

            }

        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Outside selection mode a press does nothing; the button is normally hidden then.
                if (selectionMode) {
                    if (selectedFiles.size() > 0) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(),
                                R.style.MyAlertDialogStyle);
                        builder.setTitle("Warning");
                        String msg;
                        if (allSelected)
                            msg = "Are you sure you want to Delete All ";
                        else
                            msg = "Are you sure you want to Delete Selected ";

                        // The count is taken when the prompt opens; for example, 4 selected files
                        // give "Are you sure you want to Delete Selected 4 Download Files?".
                        msg += selectedFiles.size() + " Download Files?";

                        builder.setMessage(msg);
                        // Back and outside taps do not dismiss the prompt, so the user must answer
                        // Yes or No.
                        builder.setCancelable(false);

                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // start the async task to delete selected files
                                new DeleteTask().execute(new ArrayList<>(selectedFiles));
                            }

                        });

                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }

                        });

                        builder.create().show();
                    } else
                        activity.showSnackbar(v, "Please first select any item.");
                }
            }

        });

        // Shows the first configured download folder; a tap opens a chooser from the external
        // storage root, and the chosen File becomes the only download directory.
        changeDirText = (TextView) view.findViewById(R.id.changeDownloadDir);
        // downloadDirs must hold at least one entry here, or indexing it throws.
        changeDirText.setText(StoragePaths.downloadDirs[0].getPath());
        changeDirText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                File root = new File(Environment.getExternalStorageDirectory().getPath());
                FileChooserDialog fileChooser = new FileChooserDialog(getActivity(), root);
                fileChooser.setExtension(".png");
                fileChooser.setFileListener(new FileChooserDialog.FileSelectListener() {

                    @Override
                    public void fileSelected(final File file) {
                        Logger.logInfo(logTag, "selected file " + file.toString());
                        changeDirText.setText(file.getPath());

                        StoragePaths.downloadDirs = new File[]{
                                file
                        };
                        // Unlike the home and SD-card buttons, picking a folder leaves selection
                        // mode and the selection as they are.
                        if (!busy) {
                            homeButton.setEnabled(false);
                            sdCardButton.setEnabled(false);
                            editButton.setEnabled(false);

                            refreshLayout.setEnabled(false);
                            refreshLayout.setRefreshing(true);
                            filePaths.clear();

                            startScan(file.getPath());
                        }
                    }

                });
                fileChooser.showDialog();
            }

        });

        return view;
    }

    /**
     * A null path scans all default download directories. Refresh is disabled and busy set until
     * onFilesLoaded turns them back.
     */
    public final void startScan(String path) {
        Logger.logDebug(logTag, "TaskFragmentFileScan From DownloadFragment");
        // Requires onCreateView to have run, because refreshLayout is touched before the task
        // starts.
        refreshLayout.setRefreshing(true);
        refreshLayout.setEnabled(false);
        busy = true;
        // execute() calls onPreExecute on this thread before it returns, so filePaths is swapped
        // for a new list at this point.
        new ScanTask().execute(path);
    }

    /**
     * Takes the list the scan produced as the fragment's list and shows it. If the fragment has no
     * view, nothing else happens and busy stays set, so later refreshes and directory switches
     * keep skipping the rescan.
     */
    public final void onFilesLoaded(ArrayList<String> paths) {
        // The new adapter is given this same object, so later removals from filePaths also change
        // adapter.paths and the other way round.
        filePaths = paths;
        Logger.logDebug(logTag, "" + filePaths.size());
        if (getView() != null) {
            progressBar.setVisibility(View.GONE);
            noItemsText.setVisibility(View.GONE);
            // The edit button only shows when there is at least one file to select.
            if (filePaths.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                editButton.setEnabled(true);
            } else {
                editButton.setVisibility(View.GONE);
                noItemsText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                editButton.setEnabled(false);
            }
            // Storage figures are recomputed from the newly loaded list before the adapter is
            // attached.
            updateStorageInfo();
            recyclerView.setEnabled(true);
            busy = false;
            adapter = new FileAdapter(filePaths);
            recyclerView.setAdapter(adapter);
            refreshLayout.setEnabled(true);
            // Re-enables the buttons the scan paths disabled; edit keeps the state set above.
            homeButton.setEnabled(true);
            sdCardButton.setEnabled(true);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs one directory walk per execute. Progress is the number of matches so far, shown in the
     * count label during the scan, and the result is the list the worker filled.
     */
    private final class ScanTask extends AsyncTask<String, Long, ArrayList<String>> {

        @Override
        protected final void onProgressUpdate(Long... progress) {
            // Runs on the main thread; progress[0] is the running match count.
            fileCountText.setText("" + progress[0]);
        }

        /**
         * publishProgress is protected in AsyncTask, so this wrapper lets scanDirectory, which
         * belongs to the outer class, report progress.
         */
        public void reportProgress(Long... progress) {
            publishProgress(progress);
        }


        @Override
        protected final void onPreExecute() {
            refreshLayout.setEnabled(false);
            filePaths.clear();

            // filePaths was just cleared while the adapter still holds the same list. Notifying
            // here keeps RecyclerView from binding positions that no longer exist. The field then
            // points at a fresh list that no adapter holds, which the worker fills.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            filePaths = new ArrayList<>();
        }

        @Override
        protected final ArrayList<String> doInBackground(String... params) {
            // Reset for each scan so the count shown starts again from zero.
            scannedCount = 0;
            File[] root = null;

            // downloadDirs is read here on the worker thread; with a path such as "/x/Download",
            // only that one folder is walked.
            String path = params[0];
            if (path != null)
                root = new File[]{new File(path)};
            else
                root = StoragePaths.downloadDirs;

            for (int i = 0; i < root.length; i++)
                scanDirectory(root[i], this);
            // Returns the same list object scanDirectory appended to, so onPostExecute receives
            // filePaths itself.
            return filePaths;
        }

        @Override
        protected final void onPostExecute(ArrayList<String> paths) {
            // Runs on the main thread after the walk; refreshCounts is skipped when the fragment
            // is no longer attached.
            onFilesLoaded(paths);
            if (getActivity() != null)
                ((UtilityActivity) getActivity()).refreshCounts();
        }

    }

    /**
     * Walks root depth-first and appends every matching file path to the filePaths list. If
     * root is not a directory or can't be read, listFiles() returns null and nothing is added. So
     * a plain file picked as the root gives an empty result.
     */
    public final ArrayList<String> scanDirectory(File root, ScanTask task) {
        File[] files = root.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Skips any subfolder whose absolute path contains ".thumbnails" or "Sent"
                    // anywhere, with everything beneath it; for example "/x/Download/Sentinel" is
                    // skipped too. The root passed in is not checked.
                    if (!files[i].getAbsolutePath().contains(".thumbnails") &&
                            !files[i].getAbsolutePath().contains("Sent"))
                        scanDirectory(files[i], task);
                } else if (files[i].getName().endsWith(".apk") || files[i].getName().endsWith(".avi")
                        || files[i].getName().endsWith(".rar")
                        || files[i].getName().endsWith(".7z")
                        || files[i].getName().endsWith(".m4v")
                        || files[i].getName().endsWith(".wma")
                        || files[i].getName().endsWith(".3gp")
                        || files[i].getName().endsWith(".zip")
                        || files[i].getName().endsWith(".mp4")
                        || files[i].getName().endsWith(".mp3")
                        || files[i].getName().endsWith(".mkv")
                        || files[i].getName().endsWith(".doc")
                        || files[i].getName().endsWith(".ogg")
                        || files[i].getName().endsWith(".mid")
                        || files[i].getName().endsWith(".pdf")
                        || files[i].getName().endsWith(".docx")
                        || files[i].getName().endsWith(".xls")
                        || files[i].getName().endsWith(".xlsx")
                        || files[i].getName().endsWith(".ppt")
                        || files[i].getName().endsWith(".txt")
                        || files[i].getName().endsWith(".java")
                        || files[i].getName().endsWith(".xml")
                        || files[i].getName().endsWith(".png")
                        || files[i].getName().endsWith(".jpg")
                        || files[i].getName().endsWith(".jpeg")
                        || files[i].getName().endsWith(".gif")
                        || files[i].getName().endsWith(".bmp")) {
                    // Only names ending in one of the listed extensions are added, and the
                    // comparison is case-sensitive, so "report.pdf" is listed while "report.PDF"
                    // is not.
                    filePaths.add(files[i].getPath());
                    scannedCount = scannedCount + 1;
                    // Every match publishes the running total; for example, the third match
                    // reports 3.
                    task.reportProgress((long) scannedCount);
                }
            }
        }
        // Written on the worker thread at the end of every call, including each recursive one, so
        // the shared count follows the list as it grows.
        UtilityActivity.downloadCount = filePaths.size();
        return filePaths;
    }

    /**
     * Binds each path to a grid cell with its name, thumbnail, favourite star, overflow menu and,
     * in selection mode, a select overlay. It keeps the list it was given rather than a copy.
     */
    final class FileAdapter extends RecyclerView.Adapter {
        ArrayList<String> paths;

        public FileAdapter(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_grid_doc, parent, false);
            return new FileViewHolder(v);
        }

        /**
         * Holds the child views looked up once for each inflated item_grid_doc cell.
         */
        public final class FileViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail, addedIcon;
            ImageButton menuButton;
            TextView nameText;
            ImageView favoriteIcon;
            RelativeLayout selectRow;
            ImageView selectBox;

            public FileViewHolder(View v) {
                super(v);
                thumbnail = (ImageView) v.findViewById(R.id.image);
                menuButton = (ImageButton) v.findViewById(R.id.menuBtn);
                favoriteIcon = (ImageView) v.findViewById(R.id.imgFavorite);
                nameText = (TextView) v.findViewById(R.id.documentName);
                addedIcon = (ImageView) v.findViewById(R.id.addedView);

                selectRow = (RelativeLayout) v.findViewById(R.id.rlSelectView);
                selectBox = (ImageView) v.findViewById(R.id.imgSelectBox);
            }

        }

        /**
         * Paints the overlay with the selected or unselected drawable; setBackground exists only
         * from API 16 (Jelly Bean), so older releases fall back to setBackgroundDrawable.
         */
        final void setItemSelected(boolean isSelected, FileViewHolder holder) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                if (isSelected) {
                    holder.selectRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_selected));
                } else {
                    holder.selectRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_unselect));
                }
            } else {
                if (isSelected) {
                    holder.selectRow.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_selected));
                } else {
                    holder.selectRow.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_unselect));
                }
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Holders are recycled, so every listener and visibility is set on both sides of each
            // branch; leaving one unset would carry the previous row's state into this one.
            final FileViewHolder fileHolder = (FileViewHolder) holder;
            // A fresh File built from the stored path still matches the entries in selectedFiles
            // and favorites, because File equality compares paths.
            final File file = new File(paths.get(position));
            fileHolder.nameText.setText(file.getName());
            // The star shows only when the global setting MasterSettingActivity.favoriteShown is
            // on.
            if (MasterSettingActivity.favoriteShown) {
                fileHolder.favoriteIcon.setVisibility(View.VISIBLE);
                if (favorites != null && favorites.contains(file))
                    fileHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite);
                else
                    fileHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite_outline);
            } else
                fileHolder.favoriteIcon.setVisibility(View.GONE);

            DownloadFragment.this.setThumbnail(file.getName(), file, fileHolder.thumbnail);
            lastImageView = fileHolder.thumbnail;
            lastNameView = fileHolder.nameText;

            // In selection mode, a tap on the overlay toggles the file in selectedFiles, and the
            // thumbnail's tap-to-open listener is removed.
            if (selectionMode) {
                fileHolder.selectRow.setVisibility(View.VISIBLE);
                fileHolder.selectBox.setVisibility(View.VISIBLE);

                if (selectedFiles.contains(file)) {
                    fileHolder.addedIcon.setVisibility(View.VISIBLE);
                    setItemSelected(true, fileHolder);
                } else {
                    fileHolder.addedIcon.setVisibility(View.GONE);
                    setItemSelected(false, fileHolder);
                }

                // This listener updates only this holder, so allSelected and the select-all icon
                // stay as they were.
                fileHolder.selectRow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (selectedFiles.contains(file)) {
                            selectedFiles.remove(file);
                            fileHolder.addedIcon.setVisibility(View.GONE);
                            setItemSelected(false, fileHolder);
                        } else {
                            selectedFiles.add(file);
                            fileHolder.addedIcon.setVisibility(View.VISIBLE);
                            setItemSelected(true, fileHolder);
                        }
                    }
                });
                fileHolder.thumbnail.setOnClickListener(null);
            } else {
                // Outside selection mode the overlay is hidden and inert, and a tap on the
                // thumbnail opens the file.
                fileHolder.selectRow.setOnClickListener(null);
                fileHolder.selectRow.setVisibility(View.GONE);
                fileHolder.selectBox.setVisibility(View.GONE);
                fileHolder.addedIcon.setVisibility(View.GONE);

                fileHolder.thumbnail.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openFile(file);
                    }

                });
            }


            // The long-press listener is registered on every bind, whatever the current mode.
            fileHolder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A long press flips selection mode. When this turns the mode on, the pressed
                    // item is toggled into the selection at the same time; turning it off leaves
                    // nothing selected.
                    selectionMode = !selectionMode;
                    if (selectionMode) {
                        deleteButton.setVisibility(View.VISIBLE);
                        selectAllButton.setVisibility(View.VISIBLE);
                        fileHolder.selectBox.setVisibility(View.VISIBLE);
                    } else {
                        deleteButton.setVisibility(View.GONE);
                        selectAllButton.setVisibility(View.GONE);
                        fileHolder.selectBox.setVisibility(View.GONE);
                        selectedFiles.clear();
                    }
                    if (selectedFiles.contains(file)) {
                        selectedFiles.remove(file);
                        fileHolder.addedIcon.setVisibility(View.GONE);
                        setItemSelected(false, fileHolder);
                    } else if (selectionMode) {
                        selectedFiles.add(file);
                        fileHolder.addedIcon.setVisibility(View.VISIBLE);
                        setItemSelected(true, fileHolder);
                    }
                    // Rebinds all rows so every cell shows the new mode; onBindViewHolder then
                    // redoes the per-holder changes made above.
                    adapter.notifyDataSetChanged();
                    // Returning false leaves the long click unconsumed.
                    return false;
                }

            });

            // Records the file in selectedFile before showing the menu. Ids 1 to 4 map to Delete,
            // Share, the favourite toggle and Details, and the third label depends on whether the
            // file is a favourite right now.
            fileHolder.menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String favoriteOption = "Add to favorite";
                    if (favorites != null && favorites.contains(file))
                        favoriteOption = "Remove from favorite";
                    selectedFile = file;
                    PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                    popupMenu.setOnMenuItemClickListener(DownloadFragment.this);
                    popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Delete");
                    popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, "Share");
                    popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, favoriteOption);
                    popupMenu.getMenu().add(Menu.NONE, 4, Menu.NONE, "Details");
                    popupMenu.show();
                }

            });

            // Toggles the file in the stored favourites and swaps the star, then reloads the list
            // and asks the activity to update its home count.
            fileHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (favorites != null) {
                        if (favorites.contains(file)) {
                            Favorites.removeFavorite(getActivity(), file);
                            fileHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite_outline);
                            Toast.makeText(getContext(), file.getName() + " Remove from favorite", Toast.LENGTH_SHORT).show();
                        } else {
                            Favorites.addFavorite(getActivity(), file);
                            fileHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite);
                            Toast.makeText(getContext(), file.getName() + " Added to favorite", Toast.LENGTH_SHORT).show();
                        }
                    }
                    favorites.clear();
                    favorites = Favorites.getFavorites(getActivity());
                    ((UtilityActivity) getActivity()).updateHomeCount();
                }
            });

        }

        @Override
        public final int getItemCount() {
            // Counts the adapter's own list, which after a scan is the same object as filePaths.
            return paths.size();
        }

        /**
         * Goes through the listed paths and removes each matching File from selectedFiles.
         */
        public final void clearSelection() {
            for (String path : filePaths) {
                File file = new File(path);
                if (selectedFiles.contains(file))
                    selectedFiles.remove(file);
            }
        }

    }

    private void openFile(File file) {
        String fileName = file.getName();
        String extension = "";
        try {
            extension = fileName.substring(fileName.lastIndexOf("."),
                    fileName.length());
        } catch (IndexOutOfBoundsException e) {
        }
        Intent intent;
        if (extension.equalsIgnoreCase(".mp3")
                || extension.equalsIgnoreCase(".m4a")) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "audio/*");
            startActivity(intent);
        } else if (extension.equalsIgnoreCase(".jpeg")
                || extension.equalsIgnoreCase(".jpg")
                || extension.equalsIgnoreCase(".png")
                || extension.equalsIgnoreCase(".gif")
                || extension.equalsIgnoreCase(".tiff")) {
            if (file.exists()) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "image/*");
                startActivity(intent);
            }
        } else if (extension.equalsIgnoreCase(".m4v")
                || extension.equalsIgnoreCase(".3gp")
                || extension.equalsIgnoreCase(".wmv")
                || extension.equalsIgnoreCase(".mp4")
                || extension.equalsIgnoreCase(".ogg")
                || extension.equalsIgnoreCase(".wav")
                || extension.equalsIgnoreCase(".avi")) {
            if (file.exists()) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "video/*");
                startActivity(intent);
            }
        } else if (extension.equalsIgnoreCase(".zip")) {
            // Offers two choices: extract in place, or hand the archive over to the file explorer
            // fragment.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            // Kept on the fragment so the "Extract to..." choice can pass it on.
            zipFilePath = file.getAbsolutePath();
            CharSequence[] options = {"Extract here", "Extract to..."};
            builder.setTitle("Extract");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            // Extracts into the folder that holds the archive.
                            String zipPath = file.getAbsolutePath();
                            ((UtilityActivity) getActivity()).fileExplorerFragment.explorer.extract(zipPath, file.getParent() + "/");
                            break;
                        case 1:
                            ((UtilityActivity) getActivity()).fileExplorerFragment.detailLabel.setText("Copied " + file.getName() + " to extract");
                            ((UtilityActivity) getActivity()).fileExplorerFragment.setDetailHighlight(true);
                            ((UtilityActivity) getActivity()).fileExplorerFragment.busy = true;
                            // The explorer's unzip extracts the held archive into the folder chosen there.
                            ((UtilityActivity) getActivity()).fileExplorerFragment.zippedTarget = zipFilePath;
                            break;
                    }

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } else if (extension.equalsIgnoreCase(".gzip")
                || extension.equalsIgnoreCase(".gz")) {
        } else if (extension.equalsIgnoreCase(".pdf")) {
            if (file.exists()) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(),
                            "Sorry, couldn't find a pdf viewer",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (extension.equalsIgnoreCase(".apk")) {
            if (file.exists()) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(activity, "com.quametix.one.fileprovider", file);
                    // The install action carries only the URI; no MIME type is set.
                    Intent promptInstall = new Intent("android.intent.action.INSTALL_PACKAGE")
                            .setData(apkUri)
                            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(promptInstall);
                } else {
                    Uri apkUri = Uri.fromFile(file);
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        } else if (extension.equalsIgnoreCase(".html")) {
            if (file.exists()) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "text/html");
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(getActivity(),
                            "Sorry, couldn't find a HTML viewer",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (extension.equalsIgnoreCase(".txt")) {
            if (file.exists()) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "text/plain");
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    // setType alone would clear the data, so the file is set again with the wider
                    // type.
                    intent.setDataAndType(Uri.fromFile(file), "text/*");
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e2) {
                        Toast.makeText(getActivity(),
                                "Sorry, couldn't find anything to open "
                                        + file.getName(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (extension.equalsIgnoreCase(".doc")
                || extension.equalsIgnoreCase(".docx")
                || extension.equalsIgnoreCase(".xls")
                || extension.equalsIgnoreCase(".xlsx")
                || extension.equalsIgnoreCase(".ppt")) {
            // Word, Excel and PowerPoint files are offered with their own type, which MimeTypeMap
            // gives for the extension without its dot.
            if (file.exists()) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(),
                            "Sorry, couldn't find anything to open "
                                    + file.getName(), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Any other extension, including none at all, is offered to plain-text viewers.
            if (file.exists()) {
                intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "text/plain");
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(getActivity(),
                            "Sorry, couldn't find anything to open "
                                    + file.getName(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Chooses the cell image by checking the file name for substrings in a fixed order, so a name
     * containing ".zip" anywhere gets the archive icon; for example, "a.zip.pdf" shows as an
     * archive. Media and images load through Picasso only when
     * MasterSettingActivity.thumbnailFiles is on.
     */
    private void setThumbnail(String filename, final File file, final ImageView view) {
        // Reset on every call, because a recycled view may still carry the crop scale of an
        // earlier thumbnail.
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (filename.contains(".zip") || filename.contains(".gzip")
                || filename.contains(".gz") || filename.contains(".rar")) {
            view.setImageResource(R.drawable.ic_action_zip);
        } else if (filename.contains(".mp3") || filename.contains(".ogg") || filename.contains(".mid")) {
            if (MasterSettingActivity.thumbnailFiles) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The request string is the model's scheme, a colon and the file path. If the
                // callback's onError() runs, it puts back the plain music icon and centred scale.
                imageLoader.load(audioModel.scheme + ":" + file.getPath())
                        .into(view, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                view.setImageResource(R.drawable.ic_music_file);
                            }
                        });
            } else {
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageResource(R.drawable.ic_music_file);
            }
        } else if (filename.contains(".m4v") || filename.contains(".wmv") || filename.contains(".3gp") || filename.contains(".mp4")) {
            if (MasterSettingActivity.thumbnailFiles) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Video requests use the video model's scheme the same way audio requests use the
                // audio model's, and a failure restores the movie icon.
                imageLoader.load(videoModel.scheme + ":" + file.getPath())
                        .into(view, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                view.setImageResource(R.drawable.ic_action_image_movie_creation);
                            }
                        });
            } else {
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageResource(R.drawable.ic_action_image_movie_creation);
            }
        } else if (filename.contains(".png") || filename.contains(".jpg")
                || filename.contains(".jpeg") || filename.contains(".bmp")
                || filename.contains(".gif")) {
            if (MasterSettingActivity.thumbnailFiles) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Images go through the shared Picasso.with instance, not imageLoader, and are
                // decoded at 300 by 300 pixels.
                Picasso.with(activity).load(file)
                        .resize(300, 300).into(view, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        view.setImageResource(R.drawable.ic_action_image_crop_original);
                    }
                });
            } else {
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageResource(R.drawable.ic_action_image_crop_original);
            }
        } else if (filename.contains(".doc") || filename.contains(".docx")) {
            view.setImageResource(R.drawable.ic_action_doc);
        } else if (filename.contains(".xls") || filename.contains(".xlsx")) {
            view.setImageResource(R.drawable.ic_action_xlsx);
        } else if (filename.contains(".ppt") || filename.contains(".pptx")) {
            view.setImageResource(R.drawable.ic_action_ppt);
        } else if (filename.contains(".html")) {
            view.setImageResource(R.drawable.ic_action_html);
        } else if (filename.contains(".xml")) {
            view.setImageResource(R.drawable.ic_action_xml);
        } else if (filename.contains(".conf")) {
            view.setImageResource(R.drawable.ic_action_file);
        } else if (filename.contains(".apk")) {
            // Reads the archive's own icon through PackageManager on the calling thread. sourceDir
            // and publicSourceDir are set to the archive path because loadIcon takes the icon
            // resources from there.
            if (MasterSettingActivity.thumbnailFiles) {
                String filePathApk = file.getAbsolutePath();
                Logger.logDebug("APKFilePath", filePathApk);
                PackageManager pm = activity.getPackageManager();
                PackageInfo packageArchiveInfo;
                packageArchiveInfo = pm.getPackageArchiveInfo(filePathApk, 0);
                if (packageArchiveInfo != null && packageArchiveInfo.applicationInfo != null && filePathApk != null) {
                    packageArchiveInfo.applicationInfo.sourceDir = filePathApk;
                    packageArchiveInfo.applicationInfo.publicSourceDir = filePathApk;
                }
                Drawable icon = null;
                if (pm != null && packageArchiveInfo != null && packageArchiveInfo.applicationInfo != null)
                    icon = packageArchiveInfo.applicationInfo.loadIcon(pm);
                // Falls back to the generic icon when the archive can't be parsed or has no icon.
                if (icon != null)
                    view.setImageDrawable(icon);
                else
                    view.setImageResource(R.drawable.ic_action_notification_adb);
            } else
                view.setImageResource(R.drawable.ic_action_notification_adb);
        } else if (filename.contains(".jar"))
            view.setImageResource(R.drawable.ic_action_file);
        else if (filename.contains(".pdf"))
            view.setImageResource(R.drawable.ic_action_pdf);
        else if (filename.contains(".txt"))
            view.setImageResource(R.drawable.ic_action_text);
        else
            view.setImageResource(R.drawable.ic_action_file);
    }

    /**
     * Acts on selectedFile by the item id set in the row menu; every branch returns false.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        boolean deleted = false;
        switch (item.getItemId()) {
            case 1:
                // For a file the disk delete is done by CacheRemover rather than File.delete.
                CacheRemover cacheRemover = new CacheRemover();
                // A return value of 0 from CacheRemover.deleteFile is taken to mean the file was
                // removed.
                deleted = cacheRemover.deleteFile(
                        selectedFile.getPath()) == 0;
                if (deleted) {
                    String path = selectedFile.getPath();
                    // After a scan, paths is the same list as filePaths, so this removal also
                    // shrinks filePaths before updateStorageInfo and downloadCount read it.
                    int index = adapter.paths.indexOf(path);
                    adapter.paths.remove(index);
                    // Animates removal of just that cell; the full rebind below follows because
                    // deleted is true.
                    adapter.notifyItemRemoved(index);
                    updateStorageInfo();
                    UtilityActivity.downloadCount = filePaths.size();
                    ((UtilityActivity) getActivity()).refreshCounts();
                } else {
                    Toast.makeText(getActivity(), "Can't delete this item.",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 2:
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_STREAM,
                        Uri.fromFile(selectedFile));
                startActivity(Intent.createChooser(intent, "share"));
                return false;

            case 3:
                if (favorites != null) {
                    if (favorites.contains(selectedFile)) {
                        Favorites.removeFavorite(getActivity(), selectedFile);
                        Toast.makeText(getContext(), selectedFile.getName() + " Remove from favorite",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Favorites.addFavorite(getActivity(), selectedFile);
                        Toast.makeText(getContext(), selectedFile.getName() + " Added to favorite",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                favorites.clear();
                favorites = Favorites.getFavorites(getActivity());
                ((UtilityActivity) getActivity()).updateHomeCount();
                // Set so that the shared notify below redraws the stars, even though nothing was
                // deleted.
                deleted = true;
                break;
            case 4:
                // The chosen file's path is passed under the PATH_NAME extra.
                Intent details = new Intent(getActivity(), DirectoryInfo.class);
                details.putExtra("PATH_NAME", selectedFile.getPath());
                getActivity().startActivity(details);
                return false;
        }
        // Reached with the flag set after a successful delete or a favourite toggle; either way
        // every row is rebound.
        if (deleted) {
            adapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The flag is off while paused; onResume sets it back from the delete button, which
        // shows exactly while selection mode is on.
        selectionMode = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        selectionMode = deleteButton.getVisibility() == View.VISIBLE;
        // Favourites are reloaded from Favorites on every resume.
        favorites.clear();
        favorites = Favorites.getFavorites(getActivity());
        Logger.logDebug(logTag, "onResume");
    }

    /**
     * With an adapter, it only rebinds. With no adapter and an empty list, it shows the loading
     * state and hides or disables the controls without starting a scan. With no adapter but a
     * non-empty list, it rescans every download folder.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Logger.logDebug(logTag, "onStart");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            if (filePaths.size() == 0) {
                Logger.logDebug(logTag, "downloadList ZERO");
                progressBar.setVisibility(View.VISIBLE);
                noItemsText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                selectAllButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                homeButton.setEnabled(false);
                sdCardButton.setEnabled(false);
            } else {
                Logger.logDebug(logTag, "downloadList Not ZERO");
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    noItemsText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                    selectAllButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    homeButton.setEnabled(true);
                    sdCardButton.setEnabled(true);
                } else
                    startScan(null);
            }
        }
    }

    // Task for deleting files from disk
    private final class DeleteTask extends AsyncTask<ArrayList<File>, Long, ArrayList<File>> {
        @Override
        protected final void onPreExecute() {
            // Shows the spinner and disables swipe refresh until onPostExecute turns them back.
            refreshLayout.setEnabled(false);
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected final ArrayList<File> doInBackground(ArrayList<File>... params) {
            // params[0] is a copy of selectedFiles, so taps during the delete do not change it.
            ArrayList<File> deletedItems = new ArrayList<File>();
            for (File file : params[0]) {
                // Only the files whose delete succeeded are returned, so a file that could not be
                // deleted stays listed.
                if (file.delete())
                    deletedItems.add(file);
            }
            return deletedItems;
        }

        @Override
        protected final void onProgressUpdate(Long... progress) {
        }

        @Override
        protected final void onPostExecute(ArrayList<File> deletedItems) {
            // The task was handed a copy of selectedFiles, so these paths are removed from
            // filePaths whatever selectedFiles holds by now.
            for (File file : deletedItems)
                filePaths.remove(file.getPath());
            // Selection mode ends after any delete, even one where some files stayed;
            // selectedFiles is cleared below.
            selectionMode = false;
            allSelected = false;
            // After a scan the adapter shares filePaths, so it already sees the removals made
            // above.
            adapter.notifyDataSetChanged();

            // The edit button shows again only when files remain; its icon is reset either way.
            if (filePaths.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                editButton.setImageResource(R.drawable.ic_action_action_done_all);
                editButton.setVisibility(View.VISIBLE);
            } else {
                noItemsText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                editButton.setImageResource(R.drawable.ic_action_action_done_all);
                editButton.setVisibility(View.GONE);
            }
            deleteButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
            // Recomputes size and count from the shrunk list.
            updateStorageInfo();
            selectedFiles.clear();
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
            // Keeps the shared download count equal to the list size after the delete.
            UtilityActivity.downloadCount = filePaths.size();

            if (getActivity() != null)
                ((UtilityActivity) getActivity()).refreshCounts();
        }

    }

}
