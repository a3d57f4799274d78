/*
 * Scans storage folders on a background task for video files and shows them in a selectable grid
 * with storage usage figures. A scan starts through startScan, which runs FileScanTask. Its
 * doInBackground calls scanDirectory recursively, and scanDirectory appends matches to the shared
 * videoPaths field and reports a running count. onPostExecute hands the list to showVideos, which
 * builds a new VideoAdapter over it and re-enables the controls. Row taps, long presses and the
 * header buttons change multiSelectMode and selectedFiles. Deletes go through DeleteTask or the
 * popup menu, and each then calls updateStorageInfo.
 */
package com.quametix.one.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.quametix.one.R;
import com.quametix.one.activity.DirectoryInfo;
import com.quametix.one.activity.Favorites;
import com.quametix.one.activity.MasterSettingActivity;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.fileops.CacheRemover;
import com.quametix.one.thumbnail.ImageKeyFactory;
import com.quametix.one.utils.FileChooserDialog;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StoragePaths;
import com.quametix.one.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists video files found under a chosen storage root in a three-column grid. It shows storage
 * usage, supports multi-select delete, and has a per-item menu for delete, share, favorite and
 * details. All list state lives in videoPaths, which each scan replaces with a new list.
 */
public final class VideoFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Loaded in onCreate and reloaded after every favorite change and in onResume; rows compare
     * File objects against it to pick the star icon.
     */
    ArrayList<File> favorites = new ArrayList<File>();
    /**
     * Set by startScan and cleared only in showVideos once the view exists; the refresh, home, SD
     * card and folder-chooser handlers skip starting a scan while it is true.
     */
    public boolean isLoading = false;
    public SwipeRefreshLayout refreshLayout;
    public ProgressBar progressView;
    public ImageButton homeButton;
    public ImageButton sdCardButton;
    public ImageButton editButton;
    public ImageButton selectAllButton;
    public ImageButton deleteButton;
    /**
     * Files marked in multi-select mode. java.io.File compares by path, so a new File built from
     * the same path string matches an entry here.
     */
    ArrayList<File> selectedFiles = new ArrayList<File>();
    /**
     * Read by onBindViewHolder to decide between the selection overlay and the tap-to-play
     * listener, so any change to it needs a notifyDataSetChanged to reach rows already shown.
     */
    boolean multiSelectMode = false;
    VideoAdapter adapter;
    private TextView totalSizeText;
    private TextView fileCountText;
    private ProgressBar storageProgressBar;
    private ImageView memoryImage;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TextView noItemsText;
    private TextView usedSizeText;
    private UtilityActivity utilityActivity;
    private final String logTag = "VideoFragment";
    /**
     * Both are overwritten on every bind, so they hold the views of whichever row was bound last.
     */
    private View currentImageView;
    private View currentNameView;
    private ImageKeyFactory thumbnailKeyFactory;
    private Picasso imageLoader;
    private TextView changeDirText;
    /**
     * Set when a row's menu button is tapped and read by onMenuItemClick; it identifies the row
     * the popup belongs to.
     */
    File selectedFile = null;
    /**
     * Shared by the adapter and DeleteTask; each scan fills a new list that showVideos installs.
     */
    private ArrayList<String> videoPaths = new ArrayList<String>();
    /**
     * True after select-all; it switches that button's icon and the delete dialog wording between
     * "All" and "Selected".
     */
    private boolean allSelected = false;
    private TextView memoryTypeText;
    /**
     * Reset at the start of each doInBackground and incremented once per matched file; the value
     * is published as progress.
     */
    private int scannedCount = 0;
    private String usedSizeString = "";
    private String totalSizeString = "";
    /**
     * Chooses which total-size calls updateStorageInfo uses; only the home and SD card buttons
     * change it.
     */
    private boolean isSdCardSelected = false;

    public VideoFragment() {
    }

    /**
     * Recomputes the used size as the sum of the listed files' lengths, because only the listed
     * videos count, not all data on the volume. The total size comes from whichever storage is
     * selected.
     */
    private void updateStorageInfo() {
        long usedSizeInByte = 0;
        long totalSize = 0;
        double percent;
        // The total label uses getExternalStorageTotalSize for the SD card, while the percentage
        // below divides by getSdCardTotal.
        if (isSdCardSelected) {
            totalSize = StorageUtils.getExternalStorageTotalSize(getContext());
        } else {
            totalSize = StorageUtils.getInternalStorageTotal();
        }
        totalSizeString = StorageUtils.formatFileSize(totalSize);
        totalSizeText.setText("Total Size: " + totalSizeString);
        Logger.logDebug("totalSize", "isSDCardSelected:" + isSdCardSelected + " totalSize : " + totalSizeString);
        // An empty or null list resets the labels and bar to zero instead of dividing.
        if (videoPaths != null && videoPaths.size() > 0) {
            for (int i = 0; i < videoPaths.size(); i++) {
                File f = new File(videoPaths.get(i));
                // File.length returns 0 for a path that no longer exists, so a file removed
                // outside the app adds nothing.
                long fileSize = f.length();
                usedSizeInByte += fileSize;
            }
            usedSizeString = StorageUtils.formatFileSize(usedSizeInByte);
            if (isSdCardSelected) {
                // The product and division are done in long arithmetic before the result is stored
                // as a double, so the fraction is dropped. For example, 52,428,800 bytes * 100 /
                // 34,359,738,368 gives 0.
                percent = (usedSizeInByte * 100) / (StorageUtils.getSdCardTotal());
            } else {
                percent = (usedSizeInByte * 100) / (StorageUtils.getInternalStorageTotal());
            }

            Logger.logDebug("percent", String.valueOf(percent));
            // A nonzero list that rounds down to 0% still shows a progress of 1, so the bar is
            // never empty while videos are listed.
            if (((int) percent) == 0) {
                storageProgressBar.setProgress(1);
            } else {
                storageProgressBar.setProgress((int) percent);
            }

            usedSizeText.setText("Used Size: " + usedSizeString);
            fileCountText.setText(videoPaths.size() + "");

        } else {
            usedSizeText.setText("Used Size: " + StorageUtils.formatFileSize(0L));
            fileCountText.setText(0 + "");
            storageProgressBar.setProgress(0);
        }
    }

    /**
     * Walks root depth-first and appends every path whose lower-cased name ends in one of the five
     * video extensions to videoPaths. It returns that same field, so every recursive call and the
     * caller share one list. It runs on the FileScanTask background thread.
     */
    public final ArrayList<String> scanDirectory(File root, VideoFragment.FileScanTask task) {
        // listFiles returns null for an unreadable folder or a path that is not a directory; that
        // case adds nothing and falls through to the count update.
        File[] childs = root.listFiles();
        if (childs != null && childs.length > 0) {
            for (int i = 0; i < childs.length; i++) {
                if (childs[i].isDirectory()) {
                    // Both tests are case-sensitive substring matches on the whole absolute path.
                    // So "/sdcard/Movies/Sent" is skipped, and so is any folder whose path
                    // contains "Sent" anywhere, such as "/sdcard/Sentinel".
                    if (childs[i].getAbsolutePath().contains(".thumbnails") || childs[i].getAbsolutePath().contains("Sent")) {
                        // skip this directory
                        continue;
                    } else {
                        scanDirectory(childs[i], task);
                    }
                } else {
                    // The extension test reads the lower-cased name, so "clip.MP4" is listed too.
                    String name = childs[i].getName().toLowerCase(Locale.ROOT);
                    if (name.endsWith(".mp4") || name.endsWith(".avi")
                            || name.endsWith(".mkv") || name.endsWith(".3gp")
                            || name.endsWith(".mpeg")) {
                        // Results go into the videoPaths field, not a local list. The caller
                        // must start a scan on an empty list or earlier results stay in it;
                        // FileScanTask.onPreExecute does this.
                        videoPaths.add(childs[i].getPath());
                        scannedCount++;
                        task.reportProgress((long) scannedCount);
                    }
                }
            }
        }
        // Updated after every directory, including each nested one, so the static count follows
        // the scan as it goes.
        UtilityActivity.videoCount = videoPaths.size();
        return videoPaths;
    }

    /**
     * Starts a background scan of path, or of the default roots when path is null. isLoading stays
     * set until showVideos, so no second scan starts on top of this one.
     */
    public final void startScan(String path) {
        Logger.logDebug("VideoFragment", "TaskFragmentFileScan From VideoFragment");
        refreshLayout.setRefreshing(true);
        refreshLayout.setEnabled(false);
        isLoading = true;
        // The String[] is passed as AsyncTask's varargs array itself, which is why doInBackground
        // can cast params to String[] and read element 0, a null path included.
        new FileScanTask().execute(new String[]{path});
    }

    /**
     * Installs videoList as the current list, then rebuilds the grid with a fresh VideoAdapter. A
     * new adapter is needed because the old one still points at the list that
     * FileScanTask.onPreExecute cleared.
     */
    public final void showVideos(ArrayList<String> videoList) {
        this.videoPaths = videoList;
        Logger.logDebug("VideoFragment", "updateVideoFragment" + videoPaths.size());
        // When the fragment has no view, only the field is replaced; the widgets, the adapter and
        // isLoading stay as they were.
        if (getView() != null) {
            progressView.setVisibility(View.GONE);
            noItemsText.setVisibility(View.GONE);
            if (videoPaths.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                editButton.setEnabled(true);
            } else {
                noItemsText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                editButton.setEnabled(false);
            }
            // Runs after the list is installed so the used size, percentage and count describe the
            // new results.
            updateStorageInfo();
            recyclerView.setEnabled(true);
            isLoading = false;
            adapter = new VideoAdapter(videoPaths);
            recyclerView.setAdapter(adapter);
            refreshLayout.setEnabled(true);
            homeButton.setEnabled(true);
            sdCardButton.setEnabled(true);
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs before onCreateView, so the favorites list and the Picasso instance exist before any
     * row binds. The cast requires the host to be a UtilityActivity.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        utilityActivity = (UtilityActivity) getContext();
        favorites = Favorites.getFavorites(getActivity());
        thumbnailKeyFactory = new ImageKeyFactory();
        // The request handler lets Picasso load the scheme-prefixed paths built in
        // onBindViewHolder; a plain shared Picasso instance would not have it.
        imageLoader = new Picasso.Builder(getActivity().getApplicationContext()).addRequestHandler(thumbnailKeyFactory).build();
    }

    /**
     * Binds the layout's widgets and wires the header buttons, pull-to-refresh and folder chooser.
     * The progress spinner starts visible and stays so until showVideos hides it.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fr_video_grid, container, false);
        noItemsText = (TextView) layoutView.findViewById(R.id.tvNoItems);
        progressView = (ProgressBar) layoutView.findViewById(R.id.fr_progress);
        progressView.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        progressView.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) layoutView.findViewById(R.id.videoRecycleView);

        memoryTypeText = (TextView) layoutView.findViewById(R.id.memoryType);
        memoryTypeText.setText("Internal Storage");

        usedSizeText = (TextView) layoutView.findViewById(R.id.progressUsedTxt);
        totalSizeText = (TextView) layoutView.findViewById(R.id.progressTotalTxt);
        fileCountText = (TextView) layoutView.findViewById(R.id.fileCount);
        homeButton = (ImageButton) layoutView.findViewById(R.id.home_button);
        sdCardButton = (ImageButton) layoutView.findViewById(R.id.sdcard_button);
        editButton = (ImageButton) layoutView.findViewById(R.id.edit_button);
        selectAllButton = (ImageButton) layoutView.findViewById(R.id.select_all_button);
        deleteButton = (ImageButton) layoutView.findViewById(R.id.delete_button);

        storageProgressBar = (ProgressBar) layoutView.findViewById(R.id.progressBar);
        memoryImage = (ImageView) layoutView.findViewById(R.id.memoryImv);
        int color = getActivity().getResources().getColor(R.color.colorPrimary);
        memoryImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        refreshLayout = (SwipeRefreshLayout) layoutView.findViewById(R.id.videoRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.accent, R.color.GREEN, R.color.BLUE_LIGHT);
        // Pull-to-refresh passes a null path, which makes doInBackground scan
        // StoragePaths.sdCardDcimDirs rather than the folder last chosen with the buttons.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // While a scan runs, the gesture only stops the spinner, so two scans never write
                // videoPaths at once.
                if (!isLoading) {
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
        // Three columns per row; setHasFixedSize above tells RecyclerView that adapter changes do
        // not resize the view itself.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The label and StoragePaths.dcimDirs change even while a scan is loading; only
                // the new scan and the mode reset below are skipped then.
                changeDirText.setText(StoragePaths.externalRootPath);
                File file = new File(StoragePaths.externalRootPath);
                StoragePaths.dcimDirs = new File[]{file};
                if (!isLoading) {
                    memoryTypeText.setText("Internal Storage");
                    isSdCardSelected = false;
                    homeButton.setEnabled(false);
                    editButton.setEnabled(false);
                    // Leaving multi-select here clears the selection first, so files picked on one
                    // volume cannot be deleted after switching to another.
                    if (multiSelectMode) {
                        selectAllButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                        selectedFiles.clear();
                        allSelected = false;
                        ((UtilityActivity) getActivity()).showSnackbar(getView(), "Multi Selection Disabled.");
                        multiSelectMode = false;

                    }
                    refreshLayout.setEnabled(false);
                    refreshLayout.setRefreshing(true);
                    // Clearing the list before startScan empties the adapter's list too, because
                    // the adapter holds this same object until showVideos replaces it.
                    videoPaths.clear();
                    startScan(file.getPath());
                }
            }
        });


        sdCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // When sdCardPath equals the empty string, only a snackbar is shown and neither
                // the label nor the scan changes.
                if (StoragePaths.sdCardPath.equals("")) {
                    isSdCardSelected = false;
                    ((UtilityActivity) getActivity()).showSnackbar(getView(), "Sd Card is not mounted in device.");
                } else {
                    changeDirText.setText(StoragePaths.sdCardPath);
                    File file = new File(StoragePaths.sdCardPath);
                    StoragePaths.dcimDirs = new File[]{file};
                    if (!isLoading) {
                        memoryTypeText.setText("SD Card");
                        isSdCardSelected = true;
                        sdCardButton.setEnabled(false);
                        editButton.setEnabled(false);
                        if (multiSelectMode) {
                            selectAllButton.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.GONE);
                            selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                            selectedFiles.clear();
                            allSelected = false;
                            ((UtilityActivity) getActivity()).showSnackbar(getView(), "Multi Selection Disabled.");
                            multiSelectMode = false;
                        }

                        refreshLayout.setEnabled(false);
                        refreshLayout.setRefreshing(true);
                        videoPaths.clear();
                        startScan(file.getPath());
                    }
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Toggles the mode from the header; turning it off also drops every selection and
                // the select-all state.
                multiSelectMode = !multiSelectMode;
                if (multiSelectMode) {
                    selectAllButton.setVisibility(View.VISIBLE);
                    selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    deleteButton.setVisibility(View.VISIBLE);
                    ((UtilityActivity) getActivity()).showSnackbar(getView(), "Multi Selection Enabled.");
                } else {
                    selectAllButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    selectedFiles.clear();
                    allSelected = false;
                    ((UtilityActivity) getActivity()).showSnackbar(getView(), "Multi Selection Disabled.");
                }
                // Rebinds every row so each shows or hides its selection overlay and swaps between
                // the select and play listeners.
                adapter.notifyDataSetChanged();
            }

        });


        // Acts as a toggle keyed on allSelected. The first press adds every listed file not
        // already selected, so there are no duplicates. The second press removes the listed files
        // through clearSelection.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (multiSelectMode) {
                    if (!allSelected) {
                        if (adapter == null) {
                            return;
                        }
                        // Each path is wrapped in a new File; the contains check works because
                        // File equality is by path.
                        for (String path : videoPaths) {
                            File file = new File(path);
                            if (!selectedFiles.contains(file)) {
                                selectedFiles.add(file);
                            }
                        }
                        selectAllButton.setImageResource(R.drawable.ic_action_communication_clear_all);
                        allSelected = true;
                        adapter.notifyDataSetChanged();
                    } else {
                        if (adapter == null) {
                            return;
                        }
                        // clearSelection removes only the files in the current list, which is what
                        // the button offers to clear.
                        adapter.clearSelection();
                        selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                        allSelected = false;
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    ((UtilityActivity) getActivity()).showSnackbarAction(getView(), "Multi selection is disabled", 0, "Enable Now");
                }
            }
        });

        // Asks for confirmation before deleting the selection; with nothing selected it shows a
        // snackbar, and outside multi-select mode it does nothing.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (multiSelectMode) {
                    if (selectedFiles.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                        builder.setTitle("Warning");
                        if (allSelected) {
                            builder.setMessage("Are you sure you want to Delete All " + selectedFiles.size() + " Video Files?");
                        } else {
                            builder.setMessage("Are you sure you want to Delete Selected " + selectedFiles.size() + " Video Files?");
                        }
                        // Not cancelable, so only Yes or No closes the dialog and a stray touch
                        // outside cannot dismiss it halfway.
                        builder.setCancelable(false);
                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // A copy of selectedFiles is handed over, so taps on the
                                        // grid while the task reads it leave its list alone.
                                        new DeleteTask().execute(new ArrayList[]{new ArrayList<>(selectedFiles)});
                                    }
                                });
                        builder.setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        utilityActivity.showSnackbar(v, "Please first select any item.");
                    }
                }
            }
        });

        changeDirText = (TextView) layoutView.findViewById(R.id.changeVideoDir);
        changeDirText.setText(StoragePaths.externalRootPath);
        changeDirText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The chooser opens at the external storage root; the picked entry becomes the
                // single scan root and the label text.
                File external = new File(Environment.getExternalStorageDirectory().getPath());
                FileChooserDialog chooserDialog = new FileChooserDialog(getActivity(), external);
                chooserDialog.setExtension(".png");
                chooserDialog.setFileListener(new FileChooserDialog.FileSelectListener() {
                    @Override
                    public final void fileSelected(File file) {
                        Logger.logInfo("VideoFragment", "selected file " + file.toString());
                        changeDirText.setText(file.getPath());
                        StoragePaths.dcimDirs = new File[]{file};
                        // As with the header buttons, the label and dcimDirs change even when a
                        // scan is running; the scan itself starts only when none is loading.
                        if (!isLoading) {
                            homeButton.setEnabled(false);
                            sdCardButton.setEnabled(false);
                            editButton.setEnabled(false);

                            refreshLayout.setEnabled(false);
                            refreshLayout.setRefreshing(true);
                            videoPaths.clear();
                            startScan(file.getPath());
                        }
                    }
                });
                chooserDialog.showDialog();
            }
        });

        return layoutView;
    }

    /**
     * Handles the popup built in onBindViewHolder; the four ids are Menu.FIRST through Menu.FIRST
     * + 3 for delete, share, favorite and details, all about selectedFile. Every path returns
     * false.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case Menu.FIRST:
                // A return of 0 from deleteFile is taken as success; any other value keeps the row
                // and shows a toast.
                if (new CacheRemover().deleteFile(selectedFile.getPath()) == 0) {
                    // Finds the row by path string in the adapter's list, which is the same object
                    // as videoPaths after showVideos, so a single remove updates both.
                    int index = adapter.videoPaths.indexOf(selectedFile.getPath());
                    adapter.videoPaths.remove(index);
                    // notifyItemRemoved animates just that cell; the later notifyDataSetChanged
                    // after the switch then rebinds the rest.
                    adapter.notifyItemRemoved(index);
                    updateStorageInfo();
                    UtilityActivity.videoCount = videoPaths.size();
                    ((UtilityActivity) getActivity()).refreshCounts();
                } else {
                    Toast.makeText(getActivity(), "Can't delete this item.", Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;

            case Menu.FIRST + 1:
                i = new Intent(Intent.ACTION_SEND);
                i.setType("video/*");
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(selectedFile));
                startActivity(Intent.createChooser(i, "share"));
                return false;

            // Toggles selectedFile in the stored favorites, then reloads the list so later
            // contains checks see the change. The break leads to notifyDataSetChanged, which
            // redraws the star icons.
            case Menu.FIRST + 2:
                if (favorites != null) {
                    if (favorites.contains(selectedFile)) {
                        Favorites.removeFavorite(getActivity(), selectedFile);
                        Toast.makeText(getContext(), selectedFile + " Remove from favorite", Toast.LENGTH_SHORT).show();
                    } else {
                        Favorites.addFavorite(getActivity(), selectedFile);
                        Toast.makeText(getContext(), selectedFile.getName() + " Added to favorite", Toast.LENGTH_SHORT).show();
                    }
                    ((UtilityActivity) getActivity()).updateHomeCount();
                }
                favorites.clear();
                favorites = Favorites.getFavorites(getActivity());
                break;

            case Menu.FIRST + 3:
                // Opens DirectoryInfo with the file's path under the "PATH_NAME" extra.
                i = new Intent(getActivity(), DirectoryInfo.class);
                i.putExtra("PATH_NAME", selectedFile.getPath());
                getActivity().startActivity(i);
                return false;

            default:
                return false;
        }

        adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Only the flag is reset; selectedFiles and the button visibility are left as they are, and
        // onResume sets the flag back from them.
        multiSelectMode = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The delete button shows exactly while multi-select is on, so a mode left at onPause
        // resumes.
        multiSelectMode = deleteButton.getVisibility() == View.VISIBLE;
        favorites.clear();
        favorites = Favorites.getFavorites(getActivity());
        Logger.logDebug("VideoFragment", "onResume");
    }

    /**
     * With an adapter already set, it only rebinds rows. With no adapter and an empty list, it
     * shows the loading state and disables the storage buttons without starting a scan. With no
     * adapter but a filled list, it starts a scan of the default roots.
     */
    @Override
    public final void onStart() {
        super.onStart();
        Logger.logDebug("VideoFragment", "onStart");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            return;
        }
        // This state matches the spinner shown by onCreateView; showVideos later replaces it.
        if (videoPaths.size() == 0) {
            Logger.logDebug("VideoFragment", "videoList ZERO");
            progressView.setVisibility(View.VISIBLE);
            noItemsText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            homeButton.setEnabled(false);
            sdCardButton.setEnabled(false);
        } else {
            Logger.logDebug("VideoFragment", "videoList Not ZERO");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                progressView.setVisibility(View.GONE);
                noItemsText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                selectAllButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                homeButton.setEnabled(true);
                sdCardButton.setEnabled(true);
            } else {
                startScan(null);
            }
        }
    }

    /**
     * Deletes the given files off the UI thread, then drops the paths of those deleted from the
     * list and leaves multi-select.
     */
    private final class DeleteTask extends AsyncTask {

        /**
         * Runs on the UI thread with the list doInBackground returned. Paths are removed from
         * videoPaths, which the current adapter shares, before notifyDataSetChanged redraws the
         * grid.
         */
        protected final void onPostExecute(Object result) {
            ArrayList<File> files = (ArrayList<File>) result;
            for (File file : files) {
                // Only the files that File.delete() removed in the background leave the list.
                videoPaths.remove(file.getPath());
            }
            multiSelectMode = false;
            allSelected = false;
            adapter.notifyDataSetChanged();
            selectedFiles.clear();
            if (videoPaths.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                // The edit button keeps its visibility only while videos remain; with an empty
                // list the empty message shows and the button hides.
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
            // Recomputed after the removals, so the used size, percentage and count reflect only
            // the remaining files.
            updateStorageInfo();
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
            // The static count is updated before refreshCounts so the host activity reads the new
            // number.
            UtilityActivity.videoCount = videoPaths.size();
            if (getActivity() != null) {
                ((UtilityActivity) getActivity()).refreshCounts();
            }
        }

        /**
         * Shows the refresh spinner and blocks pull-to-refresh until onPostExecute turns both
         * back.
         */
        protected final void onPreExecute() {
            refreshLayout.setEnabled(false);
            refreshLayout.setRefreshing(true);
        }

        protected final void onProgressUpdate(Object[] values) {
        }

        /**
         * Element 0 of the execute array is the copied selection; each File.delete result decides
         * whether that file goes into the returned list, so a failed delete leaves its row in
         * place.
         */
        protected final Object doInBackground(Object[] param) {
            ArrayList<File> files = ((ArrayList[]) param)[0];
            ArrayList<File> deleted = new ArrayList<File>();
            for (File file : files) {
                if (file.delete()) {
                    deleted.add(file);
                }
            }
            // Returns only the files it deleted, whose paths onPostExecute removes.
            return deleted;
        }

    }

    /**
     * Runs one scan. onPreExecute swaps in a fresh list on the UI thread, doInBackground fills it
     * through scanDirectory, onProgressUpdate shows the running count, and onPostExecute installs
     * the result with showVideos.
     */
    private final class FileScanTask extends AsyncTask {

        /**
         * Lets scanDirectory, which sits outside this class, reach the protected publishProgress;
         * each value arrives later in onProgressUpdate on the UI thread.
         */
        public final void reportProgress(Long... progress) {
            publishProgress(progress);
        }

        protected final Object doInBackground(Object[] params) {
            // Resetting here means the count published in progress starts at zero for every scan,
            // even though the field outlives the task.
            scannedCount = 0;
            String path = ((String[]) params)[0];
            File[] pathNames;
            // A given path scans just that folder; null scans every entry of
            // StoragePaths.sdCardDcimDirs in order, all into the same list.
            if (path != null) {
                pathNames = new File[]{new File(path)};
            } else {
                pathNames = StoragePaths.sdCardDcimDirs;
            }
            for (File pathName : pathNames) {
                scanDirectory(pathName, this);
            }
            // Returns the field, which is the list created in onPreExecute and filled by
            // scanDirectory.
            return videoPaths;
        }

        protected final void onPreExecute() {
            refreshLayout.setEnabled(false);
            // Cleared on the UI thread before doInBackground starts, and the adapter is told, so
            // no stale rows are bound. The scan then fills a new list that no adapter holds.
            videoPaths.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            videoPaths = new ArrayList<String>();
        }

        /**
         * Shows the running number of matched files while scanning; showVideos later sets the
         * final count through updateStorageInfo.
         */
        protected final void onProgressUpdate(Object[] progress) {
            Long[] values = (Long[]) progress;
            fileCountText.setText(values[0] + "");
        }

        /**
         * showVideos stores the list before checking the view, so the results are kept even if the
         * fragment's view is gone.
         */
        protected final void onPostExecute(Object result) {
            ArrayList<String> paths = (ArrayList<String>) result;
            showVideos(paths);
            if (getActivity() != null) {
                ((UtilityActivity) getActivity()).refreshCounts();
            }
        }

    }

    /**
     * Binds one grid cell per path in the list it was built with. Each bind reads the fragment's
     * multiSelectMode, selectedFiles and favorites, so a rebind is needed after any of them
     * change.
     */
    final class VideoAdapter extends RecyclerView.Adapter {

        /**
         * The same list object passed by showVideos, not a copy; removals through this field or
         * the fragment's videoPaths both show here.
         */
        ArrayList<String> videoPaths;

        public VideoAdapter(ArrayList<String> paths) {
            videoPaths = paths;
        }

        @Override
        public final int getItemCount() {
            return videoPaths.size();
        }

        /**
         * Paints the cell's overlay as selected or not; API 16 and later use setBackground, older
         * versions the older setBackgroundDrawable.
         */
        final void applySelectionBackground(boolean selected, VideoAdapter.VideoViewHolder holder) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (selected) {
                    holder.selectLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_selected));
                } else {
                    holder.selectLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_unselect));
                }
            } else {
                if (selected) {
                    holder.selectLayout.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_selected));
                } else {
                    holder.selectLayout.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_unselect));
                }
            }
        }

        /**
         * Inflates one cell; all listeners are set later in onBindViewHolder, because they depend
         * on the bound file and the current mode.
         */
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_videos, parent, false);
            VideoAdapter.VideoViewHolder holder = new VideoAdapter.VideoViewHolder(v);
            return holder;
        }

        /**
         * Fills a recycled cell for position. Every listener is set again on each bind, so a
         * recycled holder never keeps a listener tied to the file it showed before.
         */
        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder hold, final int position) {
            final VideoAdapter.VideoViewHolder holder = (VideoAdapter.VideoViewHolder) hold;
            // The File built here is captured by all the listeners below; it is the value matched
            // against selectedFiles and favorites.
            final File file = new File(videoPaths.get(position));

            holder.nameText.setText(file.getName());

            // The star shows only when the favoriteShown setting is on, filled or outlined
            // according to favorites.
            if (MasterSettingActivity.favoriteShown) {
                holder.favoriteIcon.setVisibility(View.VISIBLE);

                if (favorites != null && favorites.contains(file)) {
                    holder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite);
                } else {
                    holder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite_outline);
                }
            } else {
                holder.favoriteIcon.setVisibility(View.GONE);
            }

            currentImageView = holder.thumbnail;
            currentNameView = holder.nameText;
            // With thumbnails on, the image is requested as scheme + ":" + path, which the request
            // handler added in onCreate serves. If the load fails, onError falls back to the
            // generic movie icon.
            if (MasterSettingActivity.thumbnailFiles) {
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageLoader.load(thumbnailKeyFactory.scheme + ":" + file.getPath())
                        .into(holder.thumbnail, new Callback() {
                            @Override
                            public final void onSuccess() {
                            }

                            @Override
                            public final void onError() {
                                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                holder.thumbnail.setImageResource(R.drawable.ic_action_image_movie_creation);
                            }
                        });
            } else {
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.thumbnail.setImageResource(R.drawable.ic_action_image_movie_creation);
            }
            // In multi-select mode the overlay takes taps to toggle selection and the thumbnail's
            // play listener is removed; outside it the overlay hides and a tap on the thumbnail
            // opens the video.
            if (multiSelectMode) {
                holder.selectLayout.setVisibility(View.VISIBLE);
                holder.selectBox.setVisibility(View.VISIBLE);
                if (selectedFiles.contains(file)) {
                    holder.addedIcon.setVisibility(View.VISIBLE);
                    applySelectionBackground(true, holder);
                } else {
                    holder.addedIcon.setVisibility(View.GONE);
                    applySelectionBackground(false, holder);
                }
                // Toggles this file in selectedFiles and updates only this cell, without a full
                // rebind.
                holder.selectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (selectedFiles.contains(file)) {
                            selectedFiles.remove(file);
                            holder.addedIcon.setVisibility(View.GONE);
                            applySelectionBackground(false, holder);
                        } else {
                            selectedFiles.add(file);
                            holder.addedIcon.setVisibility(View.VISIBLE);
                            applySelectionBackground(true, holder);
                        }
                    }
                });
                holder.thumbnail.setOnClickListener(null);
            } else {
                holder.selectLayout.setOnClickListener(null);
                holder.selectLayout.setVisibility(View.GONE);
                holder.selectBox.setVisibility(View.GONE);
                holder.addedIcon.setVisibility(View.GONE);
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "video/*");
                        getActivity().startActivity(intent);
                    }
                });
            }
            holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    // A long press toggles multi-select; turning it on also toggles the selection
                    // of this file.
                    multiSelectMode = !multiSelectMode;
                    if (multiSelectMode) {
                        deleteButton.setVisibility(View.VISIBLE);
                        selectAllButton.setVisibility(View.VISIBLE);
                        holder.selectBox.setVisibility(View.VISIBLE);
                    } else {
                        deleteButton.setVisibility(View.GONE);
                        selectAllButton.setVisibility(View.GONE);
                        holder.selectBox.setVisibility(View.GONE);
                        selectedFiles.clear();
                    }
                    // Worked cases: with the mode off, a long press on A turns it on and adds A.
                    // With the mode on, a long press turns it off and clears the selection, so
                    // neither branch here runs.
                    if (selectedFiles.contains(file)) {
                        selectedFiles.remove(file);
                        holder.addedIcon.setVisibility(View.GONE);
                        applySelectionBackground(false, holder);
                    } else if (multiSelectMode) {
                        selectedFiles.add(file);
                        holder.addedIcon.setVisibility(View.VISIBLE);
                        applySelectionBackground(true, holder);
                    }
                    // A full rebind moves every cell into or out of the selection overlay to match
                    // the new mode.
                    adapter.notifyDataSetChanged();
                    return false;
                }
            });
            // Records the row's file in selectedFile before showing the popup, since
            // onMenuItemClick reads only that field. The third item's label depends on whether the
            // file is a favorite.
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    String favoriteText = "Add to favorite";
                    if (favorites != null && favorites.contains(file)) {
                        favoriteText = "Remove from favorite";
                    }
                    selectedFile = file;
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.setOnMenuItemClickListener(VideoFragment.this);
                    popup.getMenu().add(Menu.NONE, Menu.FIRST,
                            Menu.NONE, "Delete");
                    popup.getMenu().add(Menu.NONE, Menu.FIRST + 1,
                            Menu.NONE, "Share");
                    popup.getMenu().add(Menu.NONE, Menu.FIRST + 2,
                            Menu.NONE, favoriteText);
                    popup.getMenu().add(Menu.NONE, Menu.FIRST + 3,
                            Menu.NONE, "Details");
                    popup.show();
                }
            });
            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Toggles the stored favorite and updates this cell's star at once. The list
                    // is then reloaded and the host's count refreshed.
                    if (favorites != null) {
                        if (favorites.contains(file)) {
                            Favorites.removeFavorite(getActivity(), file);
                            holder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite_outline);
                            Toast.makeText(getContext(), file.getName() + " Remove from favorite", Toast.LENGTH_SHORT).show();
                        } else {
                            Favorites.addFavorite(getActivity(), file);
                            holder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite);
                            Toast.makeText(getContext(), file.getName() + " Added to favorite", Toast.LENGTH_SHORT).show();
                        }
                    }
                    favorites.clear();
                    favorites = Favorites.getFavorites(getActivity());
                    ((UtilityActivity) getActivity()).updateHomeCount();
                }
            });
        }

        /**
         * Removes from selectedFiles only the files in the fragment's current list; any selected
         * file not in that list stays selected.
         */
        public final void clearSelection() {
            for (String path : VideoFragment.this.videoPaths) {
                File file = new File(path);
                if (selectedFiles.contains(file)) {
                    selectedFiles.remove(file);
                }
            }
        }

        /**
         * Holds one cell's views. The checkbox is looked up but hidden at once; selection is shown
         * with addedIcon, selectBox and selectLayout instead.
         */
        public final class VideoViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            CheckBox checkBox;
            TextView nameText;
            ImageButton menuButton;
            ImageView favoriteIcon;
            ImageView addedIcon;
            ImageView selectBox;
            RelativeLayout selectLayout;

            public VideoViewHolder(View view) {
                super(view);
                thumbnail = (ImageView) view.findViewById(R.id.image);
                checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                checkBox.setVisibility(View.GONE);
                nameText = (TextView) view.findViewById(R.id.tvVideoFileName);
                menuButton = (ImageButton) view.findViewById(R.id.menuBtn);
                favoriteIcon = (ImageView) view.findViewById(R.id.imgFavorite);
                addedIcon = (ImageView) view.findViewById(R.id.addedView);
                selectLayout = (RelativeLayout) view.findViewById(R.id.rlSelectView);
                selectBox = (ImageView) view.findViewById(R.id.imgSelectBox);
            }
        }
    }
}
