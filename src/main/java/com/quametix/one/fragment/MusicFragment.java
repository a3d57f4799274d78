/*
 * Finds .mp3, .ogg and .mid files under a storage root, shows them in a three-column grid with
 * usage figures, and lets the user open, share, favorite, inspect or delete them. A scan runs
 * startScan, then ScanTask, whose background step walks folders through scanDirectory into
 * musicPaths, then updateMusicList, which wraps that same list in a new MusicAdapter and refreshes
 * the storage figures. musicPaths, selectedFiles, multiSelectMode and isLoading are shared by the
 * buttons, the adapter's listeners and both background tasks. The chosen root is also written to
 * StoragePaths.dcimDirs, and the file count to UtilityActivity.musicCount.
 */
package com.quametix.one.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.quametix.one.thumbnail.MusicKeyFactory;
import com.quametix.one.utils.FileChooserDialog;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StoragePaths;
import com.quametix.one.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment class for getting music files from folder
 */
public final class MusicFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
    /**
     * Pull-to-refresh container. It is disabled while a scan or delete runs and turned back on
     * when the results are applied.
     */
    public SwipeRefreshLayout mSwipeRefreshLayout;
    private final String logTag = "MusicFragment";
    private RecyclerView musicRecyclerView;
    private TextView noItemsText;
    public ProgressBar loadingProgress;
    /**
     * Paths found by the last scan. After updateMusicList the adapter holds this very list, so
     * removing a path here or through adapter.paths changes both. ScanTask.onPreExecute replaces
     * it with a fresh list.
     */
    private ArrayList<String> musicPaths = new ArrayList<>();
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    MusicAdapter adapter;
    private UtilityActivity activity;
    private TextView totalSizeText;
    private TextView usedSizeText;
    private TextView memoryTypeText;
    private TextView fileCountText;
    private Picasso imageLoader;
    public ImageButton homeButton;
    public ImageButton sdCardButton;
    public ImageButton editButton;
    public ImageButton selectAllButton;
    public ImageButton deleteButton;
    private ProgressBar progressBar;
    private View lastImageView;
    private View lastNameView;
    private TextView directoryText;

    /**
     * True from startScan until updateMusicList applies results while a view is present. The
     * refresh gesture, the home and SD buttons and the folder chooser start no scan while it is
     * set.
     */
    public boolean isLoading = false;
    private RecyclerView.LayoutManager layoutManager;
    private ImageView memoryImage;

    /**
     * Snapshot of the stored favorites, reloaded after each toggle and on resume so that contains
     * checks against File objects reflect what Favorites holds.
     */
    ArrayList<File> favorites = new ArrayList<>();
    /**
     * File whose popup menu was opened last. onMenuItemClick acts on it.
     */
    File selectedFile = null;
    /**
     * Files picked in multi-select mode. Membership uses File equality, which compares pathnames,
     * so a File built afresh from a musicPaths entry matches one added earlier.
     */
    ArrayList<File> selectedFiles = new ArrayList<>();
    boolean multiSelectMode = false;
    /**
     * Whether the select-all button last selected everything. It decides between select and clear
     * on the next tap, and it picks the wording of the delete prompt.
     */
    private boolean allSelected = false;

    /**
     * Request handler registered with imageLoader. Thumbnail requests are strings made of its
     * scheme, a colon and the file path.
     */
    private MusicKeyFactory thumbnailKeyer;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a UtilityActivity, or this cast throws a ClassCastException.
        activity = (UtilityActivity) getContext();
        favorites = Favorites.getFavorites(getActivity());
        thumbnailKeyer = new MusicKeyFactory();
        // A private Picasso instance is built so that requests in thumbnailKeyer's scheme reach
        // that handler. It must exist before any row is bound.
        imageLoader = new Picasso.Builder(getActivity().getApplicationContext())
                .addRequestHandler(thumbnailKeyer).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_music_fragment, container, false);
        noItemsText = (TextView) rootView.findViewById(R.id.tvNoItems);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.fr_progress);

        // Tints the indeterminate spinner with the primary color. MULTIPLY keeps the drawable's
        // own shading.
        loadingProgress.getIndeterminateDrawable()
                .setColorFilter(
                        getResources().getColor(R.color.colorPrimary),
                        PorterDuff.Mode.MULTIPLY
                );
        loadingProgress.setVisibility(View.VISIBLE);
        musicRecyclerView = (RecyclerView) rootView.findViewById(R.id.musicRecycleView);
        memoryTypeText = (TextView) rootView.findViewById(R.id.memoryType);
        memoryTypeText.setText("Internal Storage");
        usedSizeText = (TextView) rootView.findViewById(R.id.progressUsedTxt);
        totalSizeText = (TextView) rootView.findViewById(R.id.progressTotalTxt);
        fileCountText = (TextView) rootView.findViewById(R.id.fileCount);
        homeButton = (ImageButton) rootView.findViewById(R.id.home_button);
        sdCardButton = (ImageButton) rootView.findViewById(R.id.sdcard_button);
        editButton = (ImageButton) rootView.findViewById(R.id.edit_button);
        selectAllButton = (ImageButton) rootView.findViewById(R.id.select_all_button);
        deleteButton = (ImageButton) rootView.findViewById(R.id.delete_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        memoryImage = (ImageView) rootView.findViewById(R.id.memoryImv);

        int colorPrimary = getActivity().getResources().getColor(R.color.colorPrimary);
        memoryImage.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.musicRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent,
                R.color.GREEN,
                R.color.BLUE_LIGHT);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during a scan only stops the spinner. Otherwise navigation and edit are
                // disabled and every external root is scanned, which is what the null path means.
                if (!isLoading) {
                    homeButton.setEnabled(false);
                    sdCardButton.setEnabled(false);
                    editButton.setEnabled(false);
                    startScan(null);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        musicRecyclerView.setHasFixedSize(true);
        // Three cells per row.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        musicRecyclerView.setLayoutManager(layoutManager);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label and StoragePaths.dcimDirs change even while a scan runs. Only the new
                // scan waits on isLoading.
                directoryText.setText(StoragePaths.externalRootPath);
                File dir = new File(StoragePaths.externalRootPath);
                StoragePaths.dcimDirs = new File[] {dir};
                if (!isLoading) {
                    memoryTypeText.setText("Internal Storage");
                    isSdCardSelected = false;
                    homeButton.setEnabled(false);
                    editButton.setEnabled(false);
                    // Leaving multi-select here mirrors the edit button's off branch, so no stale
                    // selection survives a change of root.
                    if (multiSelectMode) {
                        selectAllButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                        selectedFiles.clear();
                        allSelected = false;
                        ((UtilityActivity)getActivity()).showSnackbar(getView(), "Multi Selection Disabled.");
                        multiSelectMode = false;
                    }
                    mSwipeRefreshLayout.setEnabled(false);
                    mSwipeRefreshLayout.setRefreshing(true);
                    // Cleared before the scan so the grid sees no old paths. ScanTask.onPreExecute
                    // clears the list again and replaces it.
                    musicPaths.clear();
                    startScan(dir.getPath());
                }
            }
        });
        sdCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty sdCardPath is taken to mean no card. Only the snackbar and the flag
                // change, and no scan starts.
                if(StoragePaths.sdCardPath.equals("")){
                    isSdCardSelected = false;
                    ((UtilityActivity)getActivity()).showSnackbar(getView(),
                            "Sd Card is not mounted in device.");
                }else{
                    directoryText.setText(StoragePaths.sdCardPath);
                    File dir = new File(StoragePaths.sdCardPath);
                    StoragePaths.dcimDirs = new File[] {dir};
                    if (!isLoading) {
                        memoryTypeText.setText("SD Card");
                        // Makes updateStorageInfo measure against the card's total instead of
                        // internal storage.
                        isSdCardSelected = true;
                        sdCardButton.setEnabled(false);
                        editButton.setEnabled(false);
                        if (multiSelectMode) {
                            selectAllButton.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.GONE);
                            selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                            selectedFiles.clear();
                            allSelected = false;
                            ((UtilityActivity)getActivity()).showSnackbar(getView(), "Multi Selection Disabled.");
                            multiSelectMode = false;
                        }
                        mSwipeRefreshLayout.setEnabled(false);
                        mSwipeRefreshLayout.setRefreshing(true);
                        musicPaths.clear();
                        startScan(dir.getPath());
                    }
                }
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the mode. Turning it off drops the selection and resets the select-all
                // icon, and the rebind below shows or hides each cell's select overlay.
                multiSelectMode = !multiSelectMode;
                if (multiSelectMode){
                    selectAllButton.setVisibility(View.VISIBLE);
                    selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    deleteButton.setVisibility(View.VISIBLE);
                    ((UtilityActivity)getActivity()).showSnackbar(getView(), "Multi Selection Enabled.");
                } else {
                    selectAllButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    selectedFiles.clear();
                    allSelected = false;
                    ((UtilityActivity)getActivity()).showSnackbar(getView(), "Multi Selection Disabled.");
                }
                adapter.notifyDataSetChanged();
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(multiSelectMode) {
                    if (!allSelected) {
                        if (adapter == null) return;
                        // Adds every listed file that is not already selected, so repeated taps
                        // add no duplicates.
                        for(String path : musicPaths) {
                            File file = new File(path);
                            if (!selectedFiles.contains(file)) selectedFiles.add(file);
                        }
                        allSelected = true;
                        selectAllButton.setImageResource(R.drawable.ic_action_communication_clear_all);
                    } else {
                        if (adapter == null) return;
                        // Clearing removes from the selection only the files that are in the
                        // current list.
                        adapter.removeAllSelected();
                        allSelected = false;
                        selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    ((UtilityActivity) getActivity()).showSnackbarAction(getView(), "Multi selection is disabled", 0, "Enable Now");
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(multiSelectMode){
                    // With nothing selected, a snackbar asks for a selection. When multi-select is
                    // off, the tap does nothing.
                    if (selectedFiles.size() > 0) {
                        final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
                                getActivity(), R.style.MyAlertDialogStyle);
                        alertDialogBuilder.setTitle("Warning");
                        String msg = allSelected ? "Are you sure you want to Delete All ":
                                "Are you sure you want to Delete Selected ";
                        // For example, three chosen files without select-all read "Are you sure
                        // you want to Delete Selected 3 Music Files?".
                        alertDialogBuilder.setMessage(msg + selectedFiles.size() + " Music Files?");
                        // Not cancelable, so only Yes or No closes the dialog.
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                DeleteTask deleteTask = new DeleteTask();
                                // A copy, so taps on the grid during the delete leave its list alone.
                                //noinspection unchecked
                                deleteTask.execute(new ArrayList<>(selectedFiles));
                            }
                        });
                        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else {
                        activity.showSnackbar(v, "Please first select any item.");
                    }
                }
            }
        });


        directoryText = (TextView) rootView.findViewById(R.id.changeMusicDir);
        directoryText.setText(StoragePaths.externalRootPath);
        directoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser opens at the external storage root, whatever folder is currently
                // shown.
                File selectedDir = new File(Environment.getExternalStorageDirectory().getPath());
                FileChooserDialog fileChooserDialog = new FileChooserDialog(getActivity(), selectedDir);
                fileChooserDialog.setExtension(".png");
                fileChooserDialog.setFileListener(new FileChooserDialog.FileSelectListener() {
                    @Override
                    public void fileSelected(File file) {
                        Logger.logInfo(logTag, "selected file " + file.toString());
                        directoryText.setText(file.getPath());
                        // The chosen folder becomes the only entry in dcimDirs and, if no scan is
                        // running, is scanned on its own.
                        StoragePaths.dcimDirs = new File[] {file};
                        if (!isLoading) {
                            homeButton.setEnabled(false);
                            sdCardButton.setEnabled(false);
                            editButton.setEnabled(false);
                            mSwipeRefreshLayout.setEnabled(false);
                            mSwipeRefreshLayout.setRefreshing(true);
                            musicPaths.clear();
                            startScan(file.getPath());
                        }
                    }
                });
                fileChooserDialog.showDialog();

            }
        });

        return rootView;
    }

    /**
     * A null path means all external roots. The disabled swipe layout and isLoading keep a pull,
     * the buttons and the folder chooser from starting a second scan on top of this one.
     */
    public void startScan(String path) {
        Logger.logDebug(logTag, "TaskFragmentFileScan From MusicFragment");
        // The spinner and the lock are set here on the UI thread, before ScanTask's own
        // onPreExecute runs.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setEnabled(false);
        isLoading = true;
        ScanTask scanTask = new ScanTask();
        scanTask.execute(path);

    }

    private int scannedCount = 0;

    /**
     * Recursively walks the directory, appending to musicPaths each file whose name ends in .mp3,
     * .ogg or .mid, and reports the running total through scanTask. Folders whose absolute path
     * contains .thumbnails are skipped along with their subtrees. Matching is case-sensitive, so
     * SONG.MP3 is not listed. A folder that cannot be listed gives null and adds nothing. The
     * return value is the shared list, not a per-folder result.
     */
    public ArrayList<String> scanDirectory(File directory, ScanTask scanTask) {
        File[] listFiles = directory.listFiles();
        if (listFiles != null && listFiles.length > 0) {
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isDirectory()) {
                    if (!listFiles[i].getAbsolutePath().contains(".thumbnails"))
                        scanDirectory(listFiles[i], scanTask);
                } else {
                    if (listFiles[i].getName().endsWith(".mp3")
                            || listFiles[i].getName().endsWith(".ogg")
                            || listFiles[i].getName().endsWith(".mid")) {
                        musicPaths.add(listFiles[i].getPath());
                        // The count spans all roots of one scan, because doInBackground zeroes it
                        // only once. For example, 4 files in the first root and 2 in the second
                        // end at 6.
                        scannedCount++;
                        scanTask.reportProgress((long) scannedCount);
                    }
                }
            }
        }
        // Written after every folder, so the static count stays current while the recursion
        // unwinds.
        UtilityActivity.musicCount = musicPaths.size();
        return musicPaths;
    }

    /**
     * Takes the scan result as the shown list. When the fragment has no view, only the field is
     * set, and the spinner, buttons, adapter and isLoading are left as they were. Otherwise a new
     * MusicAdapter on the same list replaces the old one, and for an empty result the empty text
     * shows instead of the grid.
     */
    public void updateMusicList(ArrayList<String> musicList) {
        musicPaths = musicList;
        if (getView() != null) {
            loadingProgress.setVisibility(View.GONE);
            noItemsText.setVisibility(View.GONE);
            if (musicPaths.size() > 0) {
                musicRecyclerView.setVisibility(View.VISIBLE);
                Logger.logDebug(logTag, "updateMusicFragment VISIBLE");
                editButton.setVisibility(View.VISIBLE);
                editButton.setEnabled(true);
            } else {
                noItemsText.setVisibility(View.VISIBLE);
                musicRecyclerView.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                editButton.setEnabled(false);
            }

            updateStorageInfo();
            musicRecyclerView.setEnabled(true);
            isLoading = false;
            // A new adapter rather than a notify, because ScanTask replaced the list object that
            // the old adapter held.
            adapter = new MusicAdapter(musicPaths);
            musicRecyclerView.setAdapter(adapter);
            mSwipeRefreshLayout.setEnabled(true);
            homeButton.setEnabled(true);
            sdCardButton.setEnabled(true);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private String usedSizeLabel = "";
    private String totalSizeLabel = "";
    private boolean isSdCardSelected;

    /**
     * Sums the on-disk length of each listed file, shows it beside the total of the selected
     * storage, and sets the bar to the whole percentage. A path whose file is gone adds 0, since
     * File.length returns 0 for a missing file.
     */
    private void updateStorageInfo() {
        totalSizeLabel = StorageUtils.formatFileSize(isSdCardSelected ? StorageUtils
                .getSdCardTotal() : StorageUtils.getInternalStorageTotal());
        totalSizeText.setText("Total Size: " + totalSizeLabel);

        Logger.logDebug("totalSize","isSDCardSelected:"+isSdCardSelected + " totalSize : "+totalSizeLabel);
        if (musicPaths != null && musicPaths.size() > 0) {
            long usedSizeInByte = 0L;
            for (int i = 0; i < musicPaths.size(); i++) {
                File file = new File(musicPaths.get(i));
                long length = file.length();
                usedSizeInByte = usedSizeInByte + length;
            }

            usedSizeLabel = StorageUtils.formatFileSize(usedSizeInByte);

            // whole-number percentage of the selected storage
            double percent = isSdCardSelected ? usedSizeInByte * 100L / StorageUtils
                    .getSdCardTotal() : usedSizeInByte * 100L / StorageUtils
                    .getInternalStorageTotal();

            Logger.logDebug("percent", String.valueOf(percent));

            int percentNew = (int) percent;

            // Long integer division truncates before the value reaches the double. For example, 50
            // MB of 1000 MB gives 5000/1000 = 5. A list under 1%, such as 3 MB of 1000 MB, gives 0
            // but still draws 1, so the bar is not empty while files are listed.
            if (percentNew == 0) {
                progressBar.setProgress(1);
            } else {
                progressBar.setProgress(percentNew);
            }

            usedSizeText.setText("Used Size: " + usedSizeLabel);
            fileCountText.setText("" + musicPaths.size());
        } else {
            // Empty list: zero used, a zero count and an empty bar.
            usedSizeText.setText("Used Size: " + StorageUtils.formatFileSize(0L));
            fileCountText.setText("0");
            progressBar.setProgress(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logDebug(logTag, "onStart");
        // With an adapter, the cells are only rebound, which re-reads the favoriteShown and
        // thumbnailFiles settings. With no adapter and an empty list, the loading look is shown
        // and the home and SD buttons are disabled. That branch starts no scan itself.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else if (musicPaths.size() == 0) {
            Logger.logDebug(logTag, "musicList ZERO");
            loadingProgress.setVisibility(View.VISIBLE);
            noItemsText.setVisibility(View.GONE);
            musicRecyclerView.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            homeButton.setEnabled(false);
            sdCardButton.setEnabled(false);
        } else if (adapter != null) {
            Logger.logDebug(logTag, "musicList Not ZERO");
            adapter.notifyDataSetChanged();
            loadingProgress.setVisibility(View.GONE);
            noItemsText.setVisibility(View.GONE);
            musicRecyclerView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            homeButton.setEnabled(true);
            sdCardButton.setEnabled(true);
        } else {
            // Reached with no adapter but with paths present. A rescan of every external root
            // builds the adapter.
            startScan(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the flag is reset here. selectedFiles and the button visibility are left as they
        // were, and onResume sets the flag back from them.
        multiSelectMode = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delete button shows exactly while multi-select is on, so a mode left at onPause
        // resumes.
        multiSelectMode = deleteButton.getVisibility() == View.VISIBLE;
        favorites.clear();
        favorites = Favorites.getFavorites(getActivity());
        Logger.logDebug(logTag, "onResume");
    }

    /**
     * Handles the popup opened by a cell's menu button. Ids 1 to 4 are Delete, Share, the favorite
     * toggle and Details, and each acts on selectedFile. Every branch returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                CacheRemover cacheRemover = new CacheRemover();
                int result = cacheRemover.deleteFile(selectedFile.getPath());
                // Only a result of 0 from deleteFile removes the row. Any other value shows a
                // toast and leaves the list untouched.
                if (result == 0) {
                    String path = selectedFile.getPath();
                    // After a scan, adapter.paths is the same list as musicPaths, so this removal
                    // also shrinks the count written below. notifyItemRemoved animates just that
                    // cell.
                    int index = adapter.paths.indexOf(path);
                    adapter.paths.remove(index);
                    adapter.notifyItemRemoved(index);
                    updateStorageInfo();
                    UtilityActivity.musicCount = musicPaths.size();
                    ((UtilityActivity) getActivity()).refreshCounts();
                } else {
                    Toast.makeText(getActivity(), "Can't delete this item.",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 2:
                // Sends a file URI with an audio MIME type through the system chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.fromFile(new File(selectedFile.getPath())));
                startActivity(Intent.createChooser(shareIntent, "share"));
                return false;
            case 3:
                File file = new File(selectedFile.getPath());
                // The favorite test uses the snapshot, which is then reloaded so the next menu
                // reads the new state.
                if (favorites != null) {
                    if (favorites.contains(selectedFile)) {
                        Favorites.removeFavorite(getActivity(), file);
                        Toast.makeText(getContext(), file.getName() + " Remove from favorite",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Favorites.addFavorite(getActivity(), file);
                        Toast.makeText(getContext(), file.getName() + " Added to favorite",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                favorites.clear();
                favorites = Favorites.getFavorites(getActivity());
                ((UtilityActivity) getActivity()).updateHomeCount();
                break;

            case 4:
                // DirectoryInfo receives the path under the PATH_NAME extra.
                Intent intent = new Intent(getActivity(), DirectoryInfo.class);
                intent.putExtra("PATH_NAME", selectedFile.getPath());
                getActivity().startActivity(intent);
                return false;

            default:
                return false;
        }
        // Reached only after a delete or a favorite toggle, to redraw the cells' favorite icons
        // and positions.
        adapter.notifyDataSetChanged();
        return false;
    }

    /**
     * Binds each path to a grid cell and wires its listeners. Selection, favorites and mode are
     * read from the fragment's fields at bind time, so any change to them needs a notify to reach
     * cells already on screen.
     */
    final class MusicAdapter extends RecyclerView.Adapter {
        ArrayList<String> paths;

        /**
         * Keeps the given list without copying it, so the fragment's edits to musicPaths are the
         * adapter's data.
         */
        public MusicAdapter(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_grid_music, parent, false);
            MusicViewHolder musicViewHolder = new MusicViewHolder(view);
            return musicViewHolder;
        }

        /**
         * Every part of a recycled cell is set on each bind, including text, favorite icon, scale
         * type, image, overlay visibility and listeners, because the holder may still carry
         * another file's state.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final MusicViewHolder viewHolder = (MusicViewHolder) holder;
            final File file = new File(paths.get(position));
            viewHolder.nameText.setText(file.getName());

            // Favorite icons show only when the setting allows them. A null snapshot draws the
            // outline.
            if (MasterSettingActivity.favoriteShown) {
                viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
                if (favorites != null) {
                    if (favorites.contains(file)) {
                        viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite);
                    } else {
                        viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite_outline);
                    }
                } else {
                    viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite_outline);
                }
            } else {
                viewHolder.favoriteIcon.setVisibility(View.GONE);
            }

            lastImageView = viewHolder.thumbnail;
            lastNameView = viewHolder.nameText;

            if(MasterSettingActivity.thumbnailFiles) {
                // CENTER_CROP is used for loaded art. The error callback and the no-thumbnail
                // branch switch to CENTER_INSIDE so that the fallback icon is not cropped.
                viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The scheme-prefixed string routes the request to thumbnailKeyer inside the
                // custom Picasso instance.
                imageLoader.load(thumbnailKeyer.scheme + ":" + file.getPath())
                        .into(viewHolder.thumbnail, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                viewHolder.thumbnail.setImageResource(R.drawable.ic_music_file);
                            }
                        });
            } else {
                viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                viewHolder.thumbnail.setImageResource(R.drawable.ic_music_file);
            }

            // In multi-select the overlay takes taps and the thumbnail's click listener is
            // removed, so a tap toggles selection instead of opening the file.
            if (multiSelectMode) {
                viewHolder.selectView.setVisibility(View.VISIBLE);
                viewHolder.selectBox.setVisibility(View.VISIBLE);
                if (selectedFiles.contains(file)) {
                    viewHolder.addedIcon.setVisibility(View.VISIBLE);
                    setItemBackground(true, viewHolder);
                } else {
                    viewHolder.addedIcon.setVisibility(View.GONE);
                    setItemBackground(false, viewHolder);
                }
                viewHolder.selectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectedFiles.contains(file)) {
                            selectedFiles.remove(file);
                            viewHolder.addedIcon.setVisibility(View.GONE);
                            setItemBackground(false, viewHolder);
                        } else {
                            selectedFiles.add(file);
                            viewHolder.addedIcon.setVisibility(View.VISIBLE);
                            setItemBackground(true, viewHolder);
                        }
                    }
                });
                viewHolder.thumbnail.setOnClickListener(null);
            } else {
                viewHolder.selectView.setOnClickListener(null);
                viewHolder.selectView.setVisibility(View.GONE);
                viewHolder.selectBox.setVisibility(View.GONE);
                viewHolder.addedIcon.setVisibility(View.GONE);
                // Outside multi-select, a tap asks the system to view the file as audio.
                viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        Uri uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "audio/*");
                        getActivity().startActivity(intent);
                    }
                });
            }

            // A long press toggles multi-select. Entering the mode selects the pressed file.
            // Leaving it clears the whole selection, so the contains check after it finds nothing.
            // The full notify then redraws every cell in the new mode.
            viewHolder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    multiSelectMode = !multiSelectMode;

                    if (multiSelectMode) {
                        deleteButton.setVisibility(View.VISIBLE);
                        selectAllButton.setVisibility(View.VISIBLE);
                        viewHolder.selectBox.setVisibility(View.VISIBLE);
                    } else {
                        deleteButton.setVisibility(View.GONE);
                        selectAllButton.setVisibility(View.GONE);
                        viewHolder.selectBox.setVisibility(View.GONE);
                        selectedFiles.clear();
                    }

                    if (selectedFiles.contains(file)) {
                        selectedFiles.remove(file);
                        viewHolder.addedIcon.setVisibility(View.GONE);
                        setItemBackground(false, viewHolder);
                    } else if (multiSelectMode) {
                        selectedFiles.add(file);
                        viewHolder.addedIcon.setVisibility(View.VISIBLE);
                        setItemBackground(true, viewHolder);
                    }

                    adapter.notifyDataSetChanged();
                    return false;
                }
            });

            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String favoriteString = "Add to favorite";
                    if (favorites != null) {
                        if (favorites.contains(file)) favoriteString = "Remove from favorite";
                    }
                    // Stored before the menu shows, so that onMenuItemClick knows which file to
                    // act on.
                    selectedFile = file;
                    android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(
                            getActivity(), v);
                    popup.setOnMenuItemClickListener(MusicFragment.this);
                    popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "Delete");
                    popup.getMenu().add(Menu.NONE, 2, Menu.NONE, "Share");
                    // The label depends on the favorites snapshot at the time of the tap.
                    popup.getMenu().add(Menu.NONE, 3, Menu.NONE, favoriteString);
                    popup.getMenu().add(Menu.NONE, 4, Menu.NONE, "Details");
                    popup.show();
                }
            });

            // The same toggle as menu item 3, but it updates this cell's icon directly instead of
            // rebinding.
            viewHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (favorites != null) {
                        if (favorites.contains(file)) {
                            Favorites.removeFavorite(getActivity(), file);
                            viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite_outline);
                            Toast.makeText(getContext(), file.getName() +
                                    " Remove from favorite", Toast.LENGTH_SHORT).show();
                        } else {
                            Favorites.addFavorite(getActivity(), file);
                            viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite);
                            Toast.makeText(getContext(), file.getName() + " Added to favorite",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    favorites.clear();
                    favorites = Favorites.getFavorites(getActivity());
                    ((UtilityActivity) getActivity()).updateHomeCount();
                }
            });

        }

        /**
         * setBackground exists from API 16 (JELLY_BEAN). Earlier versions use
         * setBackgroundDrawable, which it replaces.
         */
        void setItemBackground(boolean selected, MusicViewHolder viewHolder) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (selected) {
                    viewHolder.selectView.setBackground(ContextCompat.getDrawable(getActivity(),
                            R.drawable.edit_item_selected));
                } else {
                    viewHolder.selectView.setBackground(ContextCompat.getDrawable(getActivity(),
                            R.drawable.edit_item_unselect));
                }
            } else {
                if (selected) {
                    viewHolder.selectView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),
                            R.drawable.edit_item_selected));
                } else {
                    viewHolder.selectView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(),
                            R.drawable.edit_item_unselect));
                }
            }
        }

        /**
         * Removes from selectedFiles every file that is in musicPaths. Selected files that are not
         * in the list stay selected.
         */
        public void removeAllSelected() {
            for(String path : musicPaths) {
                File file = new File(path);
                if (selectedFiles.contains(file)) selectedFiles.remove(file);
            }
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }

        /**
         * Looks up a cell's views once. The checkbox is hidden here, and selection is shown
         * through selectBox and addedIcon instead.
         */
        public final class MusicViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            ImageView addedIcon;
            RelativeLayout selectView;
            TextView nameText;
            ImageButton menuButton;
            ImageView favoriteIcon;
            ImageView selectBox;
            CheckBox checkBox;

            public MusicViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.image);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
                checkBox.setVisibility(View.GONE);
                nameText = (TextView) itemView.findViewById(R.id.tvMusicFileName);
                addedIcon = (ImageView) itemView.findViewById(R.id.addedView);
                selectView = (RelativeLayout) itemView.findViewById(R.id.rlSelectView);
                menuButton = (ImageButton) itemView.findViewById(R.id.menuBtn);
                favoriteIcon = (ImageView) itemView.findViewById(R.id.imgFavorite);
                selectBox = (ImageView) itemView.findViewById(R.id.imgSelectBox);
            }
        }

    }


    /**
     * The shown list is cleared on the UI thread, and musicPaths pointed at a new list that no
     * adapter holds, before the background walk starts. The result handed to onPostExecute is the
     * musicPaths field itself.
     */
    private final class ScanTask extends AsyncTask<String, Long, Object> {
        /**
         * Clearing the old list and notifying before the swap means the old adapter shows nothing
         * while the walk fills the new list.
         */
        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setEnabled(false);
            musicPaths.clear();
            if(adapter != null) adapter.notifyDataSetChanged();
            musicPaths = new ArrayList<>();
        }

        /**
         * A public wrapper, because publishProgress is protected and scanDirectory calls it from
         * outside this class.
         */
        public void reportProgress(Long... values) {
            publishProgress(values);
        }

        @Override
        protected Object doInBackground(String... params) {
            // Zeroed once per scan, so the progress count runs across all roots.
            scannedCount = 0;
            File[] directories;
            // A given path scans that folder only. A null path scans every entry of
            // StoragePaths.externalRootDirs.
            if (params[0] != null) {
                directories = new File[] {new File(params[0])};
            } else {
                directories = StoragePaths.externalRootDirs;
            }
            for(int k = 0; k < directories.length; k++) {
               scanDirectory(directories[k], this);
            }
            return musicPaths;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            // Shows the running count while the walk is still going. updateStorageInfo writes the
            // final figures afterwards.
            fileCountText.setText("" + progress[0]);

        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. refreshCounts is skipped when the fragment is detached.
            updateMusicList((ArrayList<String>) result);
            if(getActivity() != null)
                ((UtilityActivity) getActivity()).refreshCounts();
        }
    }

    /**
     * Deletes the given files off the UI thread, then drops the paths of those deleted from the
     * list and leaves multi-select.
     */
    private final class DeleteTask extends AsyncTask<ArrayList<File>, Object, Object> {
        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setEnabled(false);
            mSwipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Object doInBackground(ArrayList<File>... params) {
            // Works on the copy passed from the dialog. Any file whose delete call returns false
            // is left out of the result.
            ArrayList<File> files = params[0];
            ArrayList<File> deleted = new ArrayList<>();
            for(File file : files){
                if (file.delete()) deleted.add(file);
            }
            return deleted;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only files that were actually deleted lose their paths, so a failed delete keeps its
            // cell.
            ArrayList<File> fileList = (ArrayList<File>) result;
            for (File file : fileList) {
                musicPaths.remove(file.getPath());
            }
            // The mode is left and the selection cleared even when some deletes failed.
            multiSelectMode = false;
            allSelected = false;
            adapter.notifyDataSetChanged();
            if (musicPaths.size() > 0) {
                musicRecyclerView.setVisibility(View.VISIBLE);
                editButton.setImageResource(R.drawable.ic_action_action_done_all);
                editButton.setVisibility(View.VISIBLE);
            } else {
                noItemsText.setVisibility(View.VISIBLE);
                musicRecyclerView.setVisibility(View.GONE);
                editButton.setImageResource(R.drawable.ic_action_action_done_all);
                editButton.setVisibility(View.GONE);
            }
            deleteButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
            updateStorageInfo();
            selectedFiles.clear();
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(true);
            // musicCount follows the shortened list before the activity refreshes its counts.
            UtilityActivity.musicCount = musicPaths.size();
            if (getActivity() != null)
                ((UtilityActivity) getActivity()).refreshCounts();
        }
    }
}
