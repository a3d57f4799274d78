/*
 * Lists document files found on device storage in a three-column grid, with a bar showing the
 * space they take, and lets the user open, share, favorite, inspect and delete them, one at a time
 * or through multi-selection. A scan starts in startScan and runs FileScanTask, whose worker walks
 * directories through collectDocuments into the documentPaths field. It ends in showDocuments,
 * which builds a new DocumentAdapter on that same list. The fragment, its adapter and DeleteTask
 * all share that one list, so removing a path through any of them changes what the grid shows. The
 * swipe, home, SD card and folder-chooser handlers check isBusy before scanning, and
 * multiSelectMode with selectedFiles decides how each cell is bound and what its taps do.
 */
package com.quametix.one.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.quametix.one.fileops.CacheRemover;
import com.quametix.one.utils.FileChooserDialog;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StoragePaths;
import com.quametix.one.utils.StorageUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public final class DocumentFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
    private final String tag = "DocumentFragment";
    /**
     * Set by startScan and cleared by showDocuments when the view exists. The swipe, home, SD card
     * and folder-chooser handlers start no scan while it is true.
     */
    public boolean isBusy = false;
    public ProgressBar loadingProgress;
    /**
     * Favorite files as loaded from Favorites, reloaded after each toggle and in onResume.
     * contains relies on File.equals, which compares paths, so a new File built for the same path
     * matches.
     */
    ArrayList<File> favorites = new ArrayList<>();
    /**
     * Filled by collectDocuments on a fresh list each scan, and shared by reference with the
     * adapter that showDocuments builds on it. The delete task changes it.
     */
    private ArrayList<String> documentPaths = new ArrayList<>();
    public ImageButton homeButton;
    public ImageButton sdCardButton;
    public ImageButton editButton;
    private View lastImage;
    private View lastNameView;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Rebuilt by showDocuments after each scan, and null until the first scan has been shown,
     * which the select-all handler checks.
     */
    DocumentAdapter adapter;
    /**
     * The file whose popup menu is open. The item's menu button sets it just before showing the
     * popup, and onMenuItemClick acts on it.
     */
    File selectedFile = null;
    /**
     * Path of the zip archive last tapped. The Extract to... choice hands it to the file
     * explorer's zippedTarget.
     */
    public String zipFilePath;
    /**
     * Files chosen in multi-select mode. Membership is tested with File.equals, so the new File
     * built from a path at each bind matches the entry added earlier for that path.
     */
    ArrayList<File> selectedFiles = new ArrayList<>();
    public ImageButton selectAllButton, deleteButton;
    /**
     * Read by every onBindViewHolder call to decide whether a cell shows the selection overlay or
     * opens on tap. The edit button and a long press toggle it, and the change shows after
     * notifyDataSetChanged.
     */
    boolean multiSelectMode = false;
    /**
     * Records whether the last select-all tap selected everything. It picks the next tap's action
     * and the wording of the delete prompt.
     */
    private boolean allSelected = false;
    private UtilityActivity activity;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TextView noItemsText;
    private TextView dirText;
    private TextView memoryTypeText;
    private TextView usedSizeText;
    private TextView totalSizeText;
    private TextView fileCountText;
    private ProgressBar storageProgress;
    private ImageView memoryImage;
    /**
     * Chooses which total, SD card or internal, updateStorageInfo divides by. The home and SD card
     * buttons set it.
     */
    private boolean sdCardSelected = false;
    private String usedSize = "";
    private String totalSize = "";

    /**
     * Number of matches found so far in the running scan. It is reset and increased on the worker
     * thread and published to the count label.
     */
    private int scannedCount = 0;

    /**
     * Fills the storage bar from the scanned list. The total comes from the chosen volume, while
     * the used figure is the sum of the lengths of the listed files, not of everything on the
     * volume. It reads documentPaths, so showDocuments, the delete menu item and DeleteTask each
     * call it after the list holds its final contents.
     */
    private void updateStorageInfo() {
        Long totalBytes = sdCardSelected ? StorageUtils.getSdCardTotal() : StorageUtils.getInternalStorageTotal();
        totalSize = StorageUtils.formatFileSize(totalBytes);
        totalSizeText.setText(getString(R.string.total_size) + totalSize);
        Logger.logDebug("totalSize", "isSDCardSelected:" + sdCardSelected + " totalSize : " + totalSize);

        // A null or empty list shows zero used, a zero count and an empty bar.
        if (documentPaths != null && documentPaths.size() > 0) {
            long usedBytes = 0;
            for (int i = 0; i < documentPaths.size(); i++) {
                File file = new File(documentPaths.get(i));
                usedBytes = usedBytes + file.length();
            }

            usedSize = StorageUtils.formatFileSize(usedBytes);
            // Long arithmetic truncates the share to a whole percent: 2,000,000,000 listed bytes
            // on a 16,000,000,000-byte volume give 200,000,000,000 / 16,000,000,000 = 12, not
            // 12.5.
            double percentage = 0;
            if (usedBytes > 0) {
                if (sdCardSelected)
                    percentage = (usedBytes * 100) / StorageUtils.getSdCardTotal();
                else
                    percentage = (usedBytes * 100) / StorageUtils.getInternalStorageTotal();
            }
            Logger.logDebug("percent", String.valueOf(percentage));
            int perc = (int) percentage;
            // A non-empty list whose share truncates to 0 still gets a progress of 1 so the bar
            // shows the files exist. For example, 50,000,000 bytes on a 64,000,000,000-byte volume
            // give 0.
            if (perc == 0)
                storageProgress.setProgress(1);
            else
                storageProgress.setProgress(perc);
            usedSizeText.setText(getString(R.string.used_size) + usedSize);
            fileCountText.setText(documentPaths.size() + "");
        } else {
            // The empty case writes the zero size through the same formatter, so it looks like the
            // non-empty labels.
            usedSizeText.setText(getString(R.string.used_size) + StorageUtils.formatFileSize(0L));
            fileCountText.setText("0");
            storageProgress.setProgress(0);
        }
    }

    /**
     * Walks the directory depth-first on the AsyncTask worker thread. It appends to the
     * documentPaths field rather than to a local list, so results pile up over every root of one
     * scan until FileScanTask.onPreExecute replaces the list. A directory that listFiles cannot
     * read gives null and is skipped without error.
     */
    public final ArrayList<String> collectDocuments(File directory, FileScanTask fileScanTask) {

        // listFiles returns entries in no guaranteed order, so the grid order follows the file
        // system.
        File[] files = directory.listFiles();

        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // A directory is skipped with its whole subtree when its absolute path
                    // contains .thumbnails or Sent anywhere. The test is a case-sensitive
                    // substring, so a folder named Sentinel is left out as well as one named Sent.
                    if (!files[i].getAbsolutePath().contains(".thumbnails") && !files[i].getAbsolutePath().contains("Sent"))
                        collectDocuments(files[i], fileScanTask);
                } else {
                    // Matching is by case-sensitive suffix: report.docx and Main.java match, while
                    // REPORT.DOC and slides.pptx do not.
                    if (files[i].getName().endsWith(".doc") || files[i].getName().endsWith(".docx") || files[i].getName()
                            .endsWith(".xls") || files[i].getName().endsWith(".xlsx") || files[i].getName()
                            .endsWith(".ppt") || files[i].getName()
                            .endsWith(".txt") || files[i].getName()
                            .endsWith(".java")) {

                        // The stored string is File.getPath. DeleteTask and the delete menu item
                        // later find entries by comparing against this same form.
                        documentPaths.add(files[i].getPath());

                        // Each match publishes the running total, and onProgressUpdate shows it in
                        // the count label on the UI thread while the walk continues.
                        ++scannedCount;
                        fileScanTask.publishCount((long) scannedCount);
                    }
                }
            }
        }
        // Set after every directory, nested ones included. The static count follows the list
        // during the scan and ends equal to its final size.
        UtilityActivity.documentCount = documentPaths.size();
        return documentPaths;
    }

    /**
     * A null path makes FileScanTask scan every directory in StoragePaths.storageRootDirs, and any
     * other value scans that one directory. This method does not check isBusy; the swipe, home, SD
     * card and folder-chooser handlers do before calling it.
     */
    public final void startScan(String path) {
        Logger.logDebug(tag, "TaskFragmentFileScan From DocumentFragment");
        // The spinner, disabled swipe and busy flag stay until showDocuments turns them back.
        refreshLayout.setRefreshing(true);
        refreshLayout.setEnabled(false);
        isBusy = true;
        new FileScanTask().execute(path);
    }

    /**
     * Takes the list a scan returned, makes it the fragment's documentPaths and turns the UI back
     * from its scanning state. An empty result shows the no-items text and hides the grid and the
     * edit button.
     */
    public final void showDocuments(ArrayList<String> paths) {
        documentPaths = paths;
        Logger.logDebug(tag, documentPaths.size() + "");

        // Without a view the list is still kept, but isBusy, the spinner and the disabled buttons
        // stay as startScan left them.
        if (getView() != null) {
            loadingProgress.setVisibility(View.GONE);
            noItemsText.setVisibility(View.GONE);
            if (documentPaths.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                editButton.setEnabled(true);
            } else {
                noItemsText.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                editButton.setEnabled(false);
            }

            // Runs after documentPaths is set to the new list, so the used size and count describe
            // the fresh results.
            updateStorageInfo();
            recyclerView.setEnabled(true);
            isBusy = false;
            // The new adapter holds the same list object as documentPaths, so later removals
            // through either one change both. The previous adapter is dropped.
            adapter = new DocumentAdapter(documentPaths);
            recyclerView.setAdapter(adapter);
            refreshLayout.setEnabled(true);
            homeButton.setEnabled(true);
            sdCardButton.setEnabled(true);
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is assumed to be UtilityActivity, and the cast throws ClassCastException for
        // any other context.
        activity = (UtilityActivity) getContext();
        // Loaded here and again in onResume. Binds read this list to choose each cell's favorite
        // mark.
        favorites = Favorites.getFavorites(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentDocument = inflater.inflate(R.layout.fr_document_grid, container, false);

        noItemsText = (TextView) fragmentDocument.findViewById(R.id.tvNoItems);
        loadingProgress = (ProgressBar) fragmentDocument.findViewById(R.id.fr_progress);
        // MULTIPLY tints the indeterminate spinner with the primary colour.
        loadingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        loadingProgress.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) fragmentDocument.findViewById(R.id.documentRecycleView);
        memoryTypeText = (TextView) fragmentDocument.findViewById(R.id.memoryType);
        // Starts on internal storage, matching sdCardSelected being false.
        memoryTypeText.setText("Internal Storage");
        usedSizeText = (TextView) fragmentDocument.findViewById(R.id.progressUsedTxt);
        totalSizeText = (TextView) fragmentDocument.findViewById(R.id.progressTotalTxt);
        fileCountText = (TextView) fragmentDocument.findViewById(R.id.fileCount);
        homeButton = (ImageButton) fragmentDocument.findViewById(R.id.home_button);
        sdCardButton = (ImageButton) fragmentDocument.findViewById(R.id.sdcard_button);
        editButton = (ImageButton) fragmentDocument.findViewById(R.id.edit_button);
        selectAllButton = (ImageButton) fragmentDocument.findViewById(R.id.select_all_button);
        deleteButton = (ImageButton) fragmentDocument.findViewById(R.id.delete_button);
        storageProgress = (ProgressBar) fragmentDocument.findViewById(R.id.progressBar);

        memoryImage = (ImageView) fragmentDocument.findViewById(R.id.memoryImv);
        int primaryColor = getActivity().getResources().getColor(R.color.colorPrimary);
        memoryImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);

        refreshLayout = (SwipeRefreshLayout) fragmentDocument.findViewById(R.id.documentRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.accent, R.color.GREEN, R.color.BLUE_LIGHT);
        // A swipe rescans every storage root through startScan(null), not the folder shown in
        // dirText.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (!isBusy) {
                    homeButton.setEnabled(false);
                    sdCardButton.setEnabled(false);
                    editButton.setEnabled(false);
                    startScan(null);
                } else {
                    // The swipe has already started the spinner, so while busy it is turned off
                    // again and no scan starts.
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        recyclerView.setHasFixedSize(true);
        // Three cells per row.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        // Rescans from StoragePaths.externalRootPath and marks internal storage as selected. The
        // label and StoragePaths.dcimDirs change before the isBusy check, so they are updated even
        // when a running scan keeps this tap from starting another.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dirText.setText(StoragePaths.externalRootPath);
                File dirFile = new File(StoragePaths.externalRootPath);
                StoragePaths.dcimDirs = new File[]{dirFile};
                if (!isBusy) {
                    memoryTypeText.setText("Internal Storage");
                    sdCardSelected = false;
                    homeButton.setEnabled(false);
                    editButton.setEnabled(false);
                    // Any open multi-selection is closed and emptied before the rescan, and the
                    // select-all icon is reset for next time.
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
                    // The list is cleared here and again in FileScanTask.onPreExecute, which also
                    // replaces it with a fresh one.
                    documentPaths.clear();
                    startScan(dirFile.getPath());
                }

            }
        });
        sdCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty SD card path, only a snackbar appears: sdCardSelected is set false
                // and nothing is rescanned.
                if (StoragePaths.sdCardPath.equals("")) {
                    sdCardSelected = false;
                    ((UtilityActivity) getActivity()).showSnackbar(getView(), "Sd Card is not mounted in device.");
                } else {
                    dirText.setText(StoragePaths.sdCardPath);
                    File dirFile = new File(StoragePaths.sdCardPath);
                    StoragePaths.dcimDirs = new File[]{dirFile};
                    if (!isBusy) {
                        memoryTypeText.setText(getString(R.string.sd_card));
                        sdCardSelected = true;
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
                        documentPaths.clear();
                        startScan(dirFile.getPath());
                    }

                }
            }
        });
        // Toggles multi-select by hand. Turning it off clears the selection and resets the
        // select-all state and icon.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                multiSelectMode = !multiSelectMode;
                if (multiSelectMode) {
                    selectAllButton.setVisibility(View.VISIBLE);
                    selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    deleteButton.setVisibility(View.VISIBLE);
                    ((UtilityActivity) getActivity()).showSnackbar(getView(), getString(R.string.multiselection_enabled));
                } else {
                    selectAllButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    selectedFiles.clear();
                    allSelected = false;
                    ((UtilityActivity) getActivity()).showSnackbar(getView(), getString(R.string.multiselection_disabled));
                }
                // Rebinding every cell applies the new mode: overlays appear or disappear, and the
                // thumbnail tap switches between opening the file and doing nothing.
                adapter.notifyDataSetChanged();
            }
        });
        // In multi-select, each tap alternates between selecting every listed file and clearing
        // them. Outside the mode it shows a snackbar through showSnackbarAction instead.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (multiSelectMode) {
                    if (!allSelected) {
                        // Before the first scan is shown there is no adapter, and the tap does
                        // nothing.
                        if (adapter == null) {
                            return;
                        }

                        // Every path in the list becomes a File in selectedFiles, and ones already
                        // there are skipped, so a repeat adds no duplicates.
                        for (String path : documentPaths) {
                            File file = new File(path);
                            if (!selectedFiles.contains(file)) {
                                selectedFiles.add(file);
                            }
                        }
                        allSelected = true;
                        selectAllButton.setImageResource(R.drawable.ic_action_communication_clear_all);
                    } else {
                        if (adapter == null) {
                            return;
                        }

                        // clearSelection removes only files in the current list, and then the icon
                        // returns to select-all.
                        adapter.clearSelection();
                        allSelected = false;
                        selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                    }
                    adapter.notifyDataSetChanged();


                } else {
                    ((UtilityActivity) getActivity()).showSnackbarAction(getView(), getString(R.string.multi_selection_is_disabled), 0, getString(R.string.enable_now));
                }
            }
        });

        // Asks for confirmation before deleting the selected files. Nothing happens outside
        // multi-select, and an empty selection only gets a snackbar.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (multiSelectMode) {
                    if (selectedFiles.size() > 0) {

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                        builder.setTitle("Warning");
                        String str;
                        // The prompt counts the selection, as in Are you sure you want to Delete
                        // Selected 3 Document Files?, and says All only after select-all.
                        if (allSelected) {
                            str = "Are you sure you want to Delete All ";
                        } else {
                            str = "Are you sure you want to Delete Selected ";
                        }
                        builder.setMessage(str + selectedFiles.size() + " Document Files?");
                        // Not cancelable, so the back key or a tap outside does not close it; only
                        // Yes or No does.
                        builder.setCancelable(false);
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The snapshot of the selection is taken when Yes is pressed, not
                                // when the dialog opened.
                                new DeleteTask().execute(new ArrayList<>(selectedFiles));
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        android.support.v7.app.AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        activity.showSnackbar(view, "Please first select any item.");
                    }
                }
            }
        });

        // Shows the folder being listed. Tapping it opens a folder chooser rooted at external
        // storage, and the chosen folder is scanned on its own.
        dirText = (TextView) fragmentDocument.findViewById(R.id.changeDocumentDir);
        dirText.setText(StoragePaths.externalRootPath);
        dirText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(Environment.getExternalStorageDirectory().getPath());
                FileChooserDialog fileChooserDialog = new FileChooserDialog(getActivity(), file);
                fileChooserDialog.setExtension(".png");
                fileChooserDialog.setFileListener(new FileChooserDialog.FileSelectListener() {
                    @Override
                    public void fileSelected(File selectedDir) {
                        // The label and dcimDirs change even while busy. The scan, with the
                        // buttons it disables, starts only when no scan is running.
                        Logger.logInfo("DocumentFragment", "selected file " + selectedDir.toString());
                        dirText.setText(selectedDir.getPath());
                        File dirFile = new File(selectedDir.getPath());
                        StoragePaths.dcimDirs = new File[]{dirFile};
                        if (!isBusy) {
                            homeButton.setEnabled(false);
                            sdCardButton.setEnabled(false);
                            editButton.setEnabled(false);
                            refreshLayout.setEnabled(false);
                            refreshLayout.setRefreshing(true);
                            documentPaths.clear();
                            startScan(dirFile.getPath());
                        }

                    }
                });
                fileChooserDialog.showDialog();
            }
        });
        return fragmentDocument;

    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Handles the per-item popup. Delete and the favorite toggle fall through to the
        // notifyDataSetChanged below, and the other items return at once.
        switch (menuItem.getItemId()) {
            case 1:
                // Ids 1 to 4 are the items added to the popup in the item's menu button listener,
                // which set selectedFile before the popup opened. A deleteFile result of 0 is
                // taken as success.
                int result = new CacheRemover().deleteFile(selectedFile.getPath());
                if (result == 0) {
                    String path = selectedFile.getPath();
                    // showDocuments built the adapter on documentPaths, so removing from
                    // adapter.items also shortens documentPaths, which updateStorageInfo and the
                    // count below then read. notifyItemRemoved animates just that cell.
                    int index = adapter.items.indexOf(path);
                    adapter.items.remove(index);
                    adapter.notifyItemRemoved(index);
                    updateStorageInfo();
                    UtilityActivity.documentCount = documentPaths.size();
                    ((UtilityActivity) getActivity()).refreshCounts();
                } else {
                    Toast.makeText(getActivity(), "Can't delete this item.", Toast.LENGTH_SHORT).show();
                    return false;
                }
                break;
            case 2:
                // Shares the file as a stream with a text/plain type and a file Uri, through a
                // chooser titled share.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(selectedFile));
                startActivity(Intent.createChooser(shareIntent, "share"));
                return false;

            case 3:
                // Toggles the file in the stored favorites and shows a toast naming the file and
                // the change.
                if (favorites != null) {
                    if (favorites.contains(selectedFile)) {
                        Favorites.removeFavorite(getActivity(), selectedFile);
                        Toast.makeText(getContext(), selectedFile.getName() + " Remove from favorite", Toast.LENGTH_SHORT).show();
                    } else {
                        Favorites.addFavorite(getActivity(), selectedFile);
                        Toast.makeText(getContext(), selectedFile.getName() + " Added to favorite", Toast.LENGTH_SHORT).show();
                    }
                }
                // Reloading keeps later contains checks, and the redraw below, in step with the
                // stored favorites.
                favorites.clear();
                favorites = Favorites.getFavorites(getActivity());
                ((UtilityActivity) getActivity()).updateHomeCount();
                break;
            case 4:
                // Opens DirectoryInfo with the file's path under the PATH_NAME extra.
                Intent detailIntent = new Intent(getActivity(), DirectoryInfo.class);
                detailIntent.putExtra("PATH_NAME", selectedFile.getPath());
                getActivity().startActivity(detailIntent);
                return false;
            default:
                return false;
        }
        // Redraws every cell so favorite marks show the new state.
        adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Only the flag is cleared here. selectedFiles and the delete and select-all buttons are
        // left as they are, and onResume sets the flag back from them.
        multiSelectMode = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The delete button shows exactly while multi-select is on, so a mode left at onPause
        // resumes.
        multiSelectMode = deleteButton.getVisibility() == View.VISIBLE;
        // Favorites are reloaded, so changes made while paused show at the next bind.
        favorites.clear();
        favorites = Favorites.getFavorites(getActivity());
        Logger.logDebug(tag, "onResume");
    }

    @Override
    public final void onStart() {
        super.onStart();
        Logger.logDebug(tag, "onStart");

        // An existing adapter is just refreshed, for example to pick up favorites changed
        // elsewhere.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else if (documentPaths.size() != 0) {
            Logger.logDebug(tag, "documentList Not ZERO");
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                loadingProgress.setVisibility(View.GONE);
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
        } else {
            // This branch starts no scan. The spinner shows and the storage buttons stay disabled
            // until showDocuments runs.
            Logger.logDebug(tag, "documentList ZERO");
            loadingProgress.setVisibility(View.VISIBLE);
            noItemsText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            homeButton.setEnabled(false);
            sdCardButton.setEnabled(false);
        }
    }

    /**
     * Deletes files off the UI thread, then drops their paths from the shared list and ends
     * multi-select. The spinner runs from onPreExecute until onPostExecute.
     */
    private final class DeleteTask extends AsyncTask<ArrayList<File>, Void, Object> {
        private DeleteTask() {
        }

        @Override
        protected final void onPreExecute() {
            // The swipe is disabled, so a swipe cannot start a rescan while files are being
            // deleted.
            refreshLayout.setEnabled(false);
            refreshLayout.setRefreshing(true);
        }

        @SafeVarargs
        @Override
        protected final Object doInBackground(ArrayList<File>... arrayLists) {
            // arrayLists[0] is a copy of selectedFiles, so taps during the delete do not change it.
            // selectedFiles is cleared in onPostExecute. Only the files whose delete succeeded
            // are returned, so a file that could not be deleted stays listed.
            ArrayList<File> deleteList = new ArrayList<>();
            for (File deletedFile : arrayLists[0]) {
                if (deletedFile.delete())
                    deleteList.add(deletedFile);
            }

            return deleteList;
        }

        @Override
        protected final void onProgressUpdate(Void... progress) {
        }

        @Override
        protected final void onPostExecute(Object deletedList) {
            // Paths are removed by string, so each deleted File's getPath must equal the string in
            // the list. The selection is built from those same strings, which makes them match.
            for (File deletedFile : (ArrayList<File>) deletedList) {
                documentPaths.remove(deletedFile.getPath());
            }
            // Only the flags are reset here. The buttons are hidden below, and the next bind hides
            // the per-item overlays.
            multiSelectMode = false;
            allSelected = false;
            adapter.notifyDataSetChanged();
            if (documentPaths.size() > 0) {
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
            // Recomputed after removal, so the used size and count cover only the files that
            // remain.
            updateStorageInfo();
            selectedFiles.clear();
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
            // The static count and the host's counters follow the list, and the host call is
            // skipped once the fragment is detached.
            UtilityActivity.documentCount = documentPaths.size();
            if (getActivity() != null)
                ((UtilityActivity) getActivity()).refreshCounts();
        }
    }

    /**
     * Runs collectDocuments for one directory or for every storage root on a worker thread. It
     * reports the running match count and hands the finished list to showDocuments on the UI
     * thread.
     */
    private final class FileScanTask extends AsyncTask<String, Long, Object> {
        private FileScanTask() {
        }

        @Override
        protected final void onPreExecute() {
            // Clears on the UI thread before the worker starts, so a rescan never mixes with
            // earlier results. The adapter is notified because it still holds this same list. The
            // field then points at a fresh list that no adapter holds, which the worker fills.
            refreshLayout.setEnabled(false);
            documentPaths.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            documentPaths = new ArrayList<>();
        }

        @Override
        protected final Object doInBackground(String... args) {
            // Reset on the worker before the walk, so the published counts start at 1 for each
            // scan.
            scannedCount = 0;
            File[] scanDir;
            // A null argument, as from startScan(null), scans each entry of
            // StoragePaths.storageRootDirs in turn and appends every match to one list.
            if (args[0] != null) {
                scanDir = new File[]{new File(args[0])};
            } else {
                scanDir = StoragePaths.storageRootDirs;
            }

            for (File aScanDir : scanDir) {
                collectDocuments(aScanDir, this);
            }

            // The list returned is the one onPreExecute created and the walk filled.
            return documentPaths;
        }

        /**
         * publishProgress is protected in AsyncTask, so this public wrapper lets collectDocuments,
         * which lives outside the task, report counts.
         */
        public final void publishCount(Long... progress) {
            publishProgress(progress);
        }

        @Override
        protected final void onProgressUpdate(Long... progress) {
            // Shows the latest count while scanning. showDocuments later writes the final count
            // through updateStorageInfo.
            fileCountText.setText(progress[0] +"");
        }

        @Override
        protected final void onPostExecute(Object paths) {
            // The cast matches what doInBackground returns, an ArrayList of path strings.
            showDocuments((ArrayList<String>) paths);
            if (getActivity() != null)
                ((UtilityActivity) getActivity()).refreshCounts();
        }
    }

    /**
     * Binds each listed path to a grid cell and wires the cell's taps, choosing its icon, favorite
     * mark and selection overlay from fragment state. It reads multiSelectMode, selectedFiles and
     * favorites on every bind, so changes to them show after notifyDataSetChanged.
     */
    final class DocumentAdapter extends RecyclerView.Adapter {
        ArrayList<String> items;

        public DocumentAdapter(ArrayList<String> items) {
            this.items = items;
        }



        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_doc, parent, false);
            return new DocumentViewHolder(itemView);
        }

        /**
         * Swaps the overlay background between the selected and unselected drawables.
         * setBackground exists from API 16 (JELLY_BEAN), and older devices use
         * setBackgroundDrawable.
         */
        final void setItemSelected(boolean select, DocumentViewHolder holder) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                if (select)
                    holder.selectLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_selected));
                else
                    holder.selectLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_unselect));

            } else {
                if (select)
                    holder.selectLayout.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_selected));
                else
                    holder.selectLayout.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_unselect));
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) { //For Each Item
            final DocumentViewHolder viewHolder = (DocumentViewHolder) holder;
            // items shares its list with documentPaths, so position indexes the fragment's current
            // list.
            final File file = new File(items.get(position));

            viewHolder.nameText.setText(file.getName());

            // The mark is shown only when MasterSettingActivity.favoriteShown is set. It is filled
            // for a favorite and an outline otherwise.
            if (MasterSettingActivity.favoriteShown) {
                viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
                if (favorites != null && favorites.contains(file)) {
                    viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite);
                } else {
                    viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite_outline);
                }
            } else {
                viewHolder.favoriteIcon.setVisibility(View.GONE);
            }
            final ImageView thumbView = viewHolder.thumbnail;
            final String fileName = file.getName();

            thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The icon comes from the first match in this chain, tested with contains rather than
            // as a suffix, so order matters. notes.docx hits the .doc test, slides.pptx the .ppt
            // test, and old.gz.txt gets the zip icon because .gz is tested before .txt. Main.java
            // matches none and gets the generic file icon.
            if (fileName.contains(".zip") || fileName.contains(".gzip") || fileName.contains(".gz") || fileName
                    .contains(".rar"))
                thumbView.setImageResource(R.drawable.ic_action_zip);
            else if (fileName.contains(".m4v") || fileName.contains(".wmv") || fileName.contains(".3gp") || fileName
                    .contains(".mp4"))
                thumbView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND));
            else if (fileName.contains(".png") || fileName.contains(".jpg") || fileName
                    .contains(".jpeg") || fileName.contains(".bmp") || fileName
                    .contains(".gif")) {
                // With thumbnailFiles set, Picasso loads the image scaled to 300 by 300 pixels and
                // centre-cropped, and an error puts back the placeholder with centre-inside
                // scaling. With it unset, the placeholder is shown directly.
                if (MasterSettingActivity.thumbnailFiles) {
                    thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Picasso.with(activity).load(file).resize(300, 300).into(thumbView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            thumbView.setImageResource(R.drawable.ic_action_image_crop_original);
                        }
                    });
                } else {
                    thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    thumbView.setImageResource(R.drawable.ic_action_image_crop_original);
                }
            } else if (fileName.contains(".doc") || fileName.contains(".docx"))
                thumbView.setImageResource(R.drawable.ic_action_doc);
            else if (fileName.contains(".xls") || fileName.contains(".xlsx"))
                thumbView.setImageResource(R.drawable.ic_action_xlsx);
            else if (fileName.contains(".ppt") || fileName.contains(".pptx"))
                thumbView.setImageResource(R.drawable.ic_action_ppt);
            else if (fileName.contains(".html"))
                thumbView.setImageResource(R.drawable.ic_action_html);
            else if (fileName.contains(".xml")) {
                thumbView.setImageResource(R.drawable.ic_action_xml);
            } else if (fileName.contains(".conf")) {
                thumbView.setImageResource(R.drawable.ic_action_file);
            } else if (fileName.contains(".apk")) {
                // The package manager reads the archive's info. Setting sourceDir and
                // publicSourceDir to the archive path lets loadIcon read the icon from that file,
                // and if no icon results the adb icon is shown.
                final String APKFilePath = file.getAbsolutePath();
                Logger.logDebug("APKFilePath", APKFilePath);
                PackageManager pm = activity.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(APKFilePath, 0);
                if (packageInfo != null && packageInfo.applicationInfo != null && APKFilePath != null) {
                    packageInfo.applicationInfo.sourceDir = APKFilePath;
                    packageInfo.applicationInfo.publicSourceDir = APKFilePath;
                }
                Drawable icon = null;
                if (pm != null && packageInfo != null) {
                    if (packageInfo.applicationInfo != null)
                        icon = packageInfo.applicationInfo.loadIcon(pm);
                }
                if (icon != null) {
                    thumbView.setImageDrawable(icon);
                } else {
                    thumbView.setImageResource(R.drawable.ic_action_notification_adb);
                }

            } else if (fileName.contains(".jar")) {
                thumbView.setImageResource(R.drawable.ic_action_file);
            } else if (fileName.contains(".pdf")) {
                thumbView.setImageResource(R.drawable.ic_action_pdf);
            } else if (fileName.contains(".txt")) {
                thumbView.setImageResource(R.drawable.ic_action_text);
            } else
                thumbView.setImageResource(R.drawable.ic_action_file);

            lastImage = viewHolder.thumbnail;
            lastNameView = viewHolder.nameText;

            // The popup is built on each tap with fixed ids 1 to 4, which onMenuItemClick switches
            // on. The favorite item's label follows the current favorites.
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String title = "Add to favorite";
                    if (favorites != null && favorites.contains(file))
                        title = "Remove from favorite";

                    selectedFile = file;
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    popup.setOnMenuItemClickListener(DocumentFragment.this);
                    popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "Delete");
                    popup.getMenu().add(Menu.NONE, 2, Menu.NONE, "Share");
                    popup.getMenu().add(Menu.NONE, 3, Menu.NONE, title);
                    popup.getMenu().add(Menu.NONE, 4, Menu.NONE, "Details");
                    popup.show();
                }
            });
            // In multi-select, the checkbox and overlay show and reflect selectedFiles. A tap on
            // the overlay toggles this file and repaints only this cell, and the thumbnail's
            // open-on-tap listener is removed.
            if (multiSelectMode) {
                viewHolder.selectBox.setVisibility(View.VISIBLE); // selection Type ImageView
                viewHolder.selectLayout.setVisibility(View.VISIBLE);
                if (selectedFiles.contains(file)) {
                    viewHolder.addedIcon.setVisibility(View.VISIBLE);
                    setItemSelected(true, viewHolder); // selection background  Change Method
                } else {
                    viewHolder.addedIcon.setVisibility(View.GONE);
                    setItemSelected(false, viewHolder);// selection background  Change Method
                }

                viewHolder.selectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean enabled = true;
                        if (selectedFiles.contains(file)) {
                            selectedFiles.remove(file);
                            enabled = false;
                            viewHolder.addedIcon.setVisibility(View.GONE);
                        } else {
                            selectedFiles.add(file);
                            viewHolder.addedIcon.setVisibility(View.VISIBLE);
                        }
                        setItemSelected(enabled, viewHolder);// selection background  Change Method
                    }
                });
                viewHolder.thumbnail.setOnClickListener(null);
            } else {
                viewHolder.selectLayout.setOnClickListener(null);
                viewHolder.selectLayout.setVisibility(View.GONE);
                viewHolder.selectBox.setVisibility(View.GONE);
                viewHolder.addedIcon.setVisibility(View.GONE);
                // Outside multi-select, the overlay is hidden and a thumbnail tap opens the file
                // with an app chosen by its extension.
                viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {/// after Click on item
                        String extension = "";
                        // The extension runs from the last dot, so a.tar.gz gives .gz. Without a
                        // dot, lastIndexOf returns -1 and substring throws
                        // StringIndexOutOfBoundsException, a kind of IndexOutOfBoundsException.
                        // The extension stays empty and the last branch opens the file as
                        // text/plain. The tests below ignore case, unlike the scan's suffix test.
                        try {
                            extension = fileName.substring(fileName.lastIndexOf("."), fileName
                                    .length());
                        } catch (IndexOutOfBoundsException e) {
                        }
                        if (extension.equalsIgnoreCase(".mp3") || extension.equalsIgnoreCase(".m4a")) {
                            Intent audioIntent = new Intent();
                            audioIntent.setAction(Intent.ACTION_VIEW);
                            audioIntent.setDataAndType(Uri.fromFile(file), "audio/*");
                            startActivity(audioIntent);
                        } else if (extension.equalsIgnoreCase(".jpeg") || extension
                                .equalsIgnoreCase(".jpg") || extension
                                .equalsIgnoreCase(".png") || extension
                                .equalsIgnoreCase(".gif") || extension
                                .equalsIgnoreCase(".tiff")) {
                            if (file.exists()) {
                                Intent picIntent = new Intent();

                                picIntent.setAction(Intent.ACTION_VIEW);
                                picIntent.setDataAndType(Uri.fromFile(file), "image/*");
                                startActivity(picIntent);
                            }
                        } else if (extension.equalsIgnoreCase(".m4v") || extension
                                .equalsIgnoreCase(".3gp") || extension
                                .equalsIgnoreCase(".wmv") || extension
                                .equalsIgnoreCase(".mp4") || extension
                                .equalsIgnoreCase(".ogg") || extension
                                .equalsIgnoreCase(".wav")) {
                            if (file.exists()) {
                                Intent videoIntent = new Intent();
                                videoIntent.setAction(Intent.ACTION_VIEW);
                                videoIntent.setDataAndType(Uri.fromFile(file), "video/*");
                                startActivity(videoIntent);
                            }
                        } else if (extension.equalsIgnoreCase(".zip")) {
                            // A zip tap asks whether to extract beside the archive or to hand it
                            // to the explorer.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Stored on the fragment so the dialog's second choice can pass it to
                            // the explorer.
                            zipFilePath = file.getAbsolutePath();
                            CharSequence[] listOfUnzipType = new CharSequence[]{"Extract here", "Extract to..."};
                            builder.setTitle("Extract");
                            builder.setItems(listOfUnzipType, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        default:
                                            return;
                                        // "Extract here" extracts into the folder that holds the
                                        // archive. "Extract to..." hands the archive to the file
                                        // explorer (label, highlight, busy flag and zippedTarget),
                                        // whose unzip extracts it into the folder chosen there.
                                        case 0:
                                            String zipPath = file.getAbsolutePath();
                                            ((UtilityActivity) getActivity()).fileExplorerFragment.explorer.extract(zipPath, file.getParent() + "/");
                                            return;
                                        case 1:
                                            ((UtilityActivity) getActivity()).fileExplorerFragment.detailLabel.setText(getString(R.string.Copied) + file.getName() + getString(R.string.to_extract));
                                            ((UtilityActivity) getActivity()).fileExplorerFragment.setDetailHighlight(true);
                                            ((UtilityActivity) getActivity()).fileExplorerFragment.busy = true;
                                            ((UtilityActivity) getActivity()).fileExplorerFragment.zippedTarget = zipFilePath;
                                    }
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else if (extension.equalsIgnoreCase(".gzip") || extension.equalsIgnoreCase(".gz")) {
                            // gzip archives are not opened
                        } else if (extension.equalsIgnoreCase(".pdf")) {
                            if (file.exists()) {
                                Intent pdfIntent = new Intent();
                                pdfIntent.setAction(Intent.ACTION_VIEW);
                                pdfIntent.setDataAndType(android.net.Uri.fromFile(file), "application/pdf");
                                try {
                                    startActivity(pdfIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), "Sorry, couldn't find a pdf viewer", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (extension.equalsIgnoreCase(".apk")) {

                            if (file.exists()) {
                                Intent apkIntent = new Intent();
                                apkIntent.setAction(Intent.ACTION_VIEW);
                                apkIntent.setDataAndType(android.net.Uri.fromFile(file), "application/vnd.android.package-archive");
                                startActivity(apkIntent);
                            }
                        } else if (extension.equalsIgnoreCase(".html")) {
                            if (file.exists()) {
                                Intent htmlIntent = new Intent();
                                htmlIntent.setAction(Intent.ACTION_VIEW);
                                htmlIntent.setDataAndType(android.net.Uri.fromFile(file), "text/html");
                                try {
                                    startActivity(htmlIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), "Sorry, couldn't find a HTML viewer", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (extension.equalsIgnoreCase(".txt")) {
                            if (file.exists()) {
                                Intent txtIntent = new Intent();
                                txtIntent.setAction(Intent.ACTION_VIEW);
                                txtIntent.setDataAndType(Uri.fromFile(file), "text/plain");
                                try {
                                    startActivity(txtIntent);
                                } catch (ActivityNotFoundException e) {
                                    // setType alone would clear the data, so the file is set
                                    // again with the wider type.
                                    txtIntent.setDataAndType(Uri.fromFile(file), "text/*");
                                    try {
                                        startActivity(txtIntent);
                                    } catch (ActivityNotFoundException e2) {
                                        Toast.makeText(getActivity(), "Sorry, couldn't find anything to open " + file.getName(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } else if (extension.equalsIgnoreCase(".doc") || extension
                                .equalsIgnoreCase(".docx") || extension
                                .equalsIgnoreCase(".xls") || extension
                                .equalsIgnoreCase(".xlsx") || extension
                                .equalsIgnoreCase(".ppt")) {
                            // Word, Excel and PowerPoint files are offered with their own type,
                            // which MimeTypeMap gives for the extension without its dot.
                            if (file.exists()) {
                                Intent officeIntent = new Intent();
                                officeIntent.setAction(Intent.ACTION_VIEW);
                                // For example, Budget.XLSX gives .XLSX and then the lookup key
                                // xlsx, and the type found is set along with the file Uri.
                                officeIntent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase()));
                                try {
                                    startActivity(officeIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), "Sorry, couldn't find anything to open " + file.getName(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // Any other extension, or none, is tried once as plain text, with a
                            // toast if no app accepts it.
                            if (file.exists()) {
                                Intent txtIntent = new Intent();
                                txtIntent.setAction(Intent.ACTION_VIEW);
                                txtIntent.setDataAndType(Uri.fromFile(file), "text/plain");
                                try {
                                    startActivity(txtIntent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(getActivity(), "Sorry, couldn't find anything to open " + file.getName(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                });
            }
            viewHolder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press toggles multi-select and, in the same gesture, toggles this
                    // file's selection. Entering the mode makes the pressed file the first
                    // selected item, and leaving it leaves nothing selected.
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

                    boolean selected = true;
                    if (selectedFiles.contains(file)) {
                        selectedFiles.remove(file);
                        viewHolder.addedIcon.setVisibility(View.GONE);
                        selected = false;
                    } else if (multiSelectMode) {
                        selectedFiles.add(file);
                        viewHolder.addedIcon.setVisibility(View.VISIBLE);
                    }

                    setItemSelected(selected, viewHolder);
                    // The rebind repaints every cell from multiSelectMode and selectedFiles,
                    // replacing the direct view changes made above.
                    adapter.notifyDataSetChanged();
                    // Returning false leaves the long-press event unconsumed.
                    return false;
                }
            });
            // Toggles this file's favorite from the cell. The icon changes at once, then the list
            // is reloaded and the host's home count is refreshed.
            viewHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (favorites != null) {
                        if (favorites.contains(file)) {
                            Favorites.removeFavorite(getActivity(), file);
                            viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite_outline);
                            Toast.makeText(getContext(), file.getName() + " Remove from favorite", Toast.LENGTH_SHORT).show();
                        } else {
                            Favorites.addFavorite(getActivity(), file);
                            viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_action_favorite);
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
            // Counts the shared list, so removals made through documentPaths show here once the
            // adapter is notified.
            return items.size();
        }

        /**
         * Removes from selectedFiles each file whose path is in the current list. Entries for
         * other paths stay.
         */
        public final void clearSelection() {
            for (String filePath : documentPaths) {
                File file = new File(filePath);
                if (selectedFiles.contains(file))
                    selectedFiles.remove(file);
            }
        }

        /**
         * Holds the views of one grid cell, looked up once when the cell is created and reused
         * across binds.
         */
        public final class DocumentViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            ImageButton menuButton;
            TextView nameText;
            ImageView favoriteIcon;
            ImageView addedIcon;
            ImageView selectBox; // checkbox
            RelativeLayout selectLayout;
            boolean initialized = false;

            public DocumentViewHolder(View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.image);
                menuButton = (ImageButton) itemView.findViewById(R.id.menuBtn);
                nameText = (TextView) itemView.findViewById(R.id.documentName);
                favoriteIcon = (ImageView) itemView.findViewById(R.id.imgFavorite);
                addedIcon = (ImageView) itemView.findViewById(R.id.addedView);
                selectLayout = (RelativeLayout) itemView.findViewById(R.id.rlSelectView);
                selectBox = (ImageView) itemView.findViewById(R.id.imgSelectBox);
                initialized = false;
            }
        }
    }
}
