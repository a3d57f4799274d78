/*
 * Lists image files from the folders in StoragePaths.dcimDirs in a three-column grid and shows how
 * much storage they use. It lets the user open, share, favorite, inspect or delete them, one at a
 * time through a popup menu or in bulk through multi-select. A scan starts in startScan, runs
 * ScanTask off the UI thread through the recursive scanDirectory, and ends in showImages, which
 * hands the found paths to a fresh ImageAdapter and re-enables the controls. The home, SD card and
 * folder chooser controls rewrite StoragePaths.dcimDirs and rescan, while the refresh, home, SD
 * card and chooser handlers check isBusy before starting a scan. The imagePaths list,
 * selectedFiles, multiSelectMode and favorites are shared by the adapter's click handlers, the
 * popup handler and DeleteTask.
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
import com.quametix.one.utils.FileChooserDialog;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StoragePaths;
import com.quametix.one.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Grid of image files found under the folders in StoragePaths.dcimDirs, with storage totals,
 * per-item popup actions and a multi-select delete mode. The list imagePaths is shared by the
 * adapter and the delete task; each scan fills a new one that showImages then hands the adapter.
 */
public final class ImageGalleryFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {
  /**
   * Toggles multi-select mode; it is shown only while there are images to select.
   */
  public ImageButton editButton;
  public ImageButton homeButton;
  public ImageButton sdcardButton;
  public SwipeRefreshLayout refreshLayout;
  public ProgressBar progressBar;
  private final String logTag = "ImageGalleryFragment";
  private UtilityActivity activity;
  private ProgressBar usedProgress;
  private ImageView memoryImage;
  private TextView noItemsText;
  private TextView totalSizeText;
  private TextView usedSizeText;
  private TextView fileCountText;
  private TextView memoryTypeView;
  private TextView directoryText;
  private RecyclerView imageRecyclerView;
  private RecyclerView.LayoutManager layoutManager;
  /**
   * Set by startScan and cleared by showImages, so the refresh and storage buttons ignore taps
   * while a scan is running.
   */
  public boolean isBusy = false;
  /**
   * Paths of the found images, newest first. showImages gives this same list object to the
   * adapter, so a removal through adapter.paths or imagePaths changes both until the next scan
   * replaces the field.
   */
  private ArrayList<String> imagePaths = new ArrayList<>();
  /**
   * Reloaded from Favorites after every toggle and on each resume; lookups rely on File.equals,
   * which compares paths.
   */
  ArrayList<File> favorites = new ArrayList<>();

  /**
   * Overwritten on every bind with the views of the row bound most recently.
   */
  private View lastImageView;
  private View lastNameView;
  /**
   * File whose popup menu was opened last; set by the row's menu button and read by
   * onMenuItemClick.
   */
  File selectedFile = null;
  /**
   * Stays null until the first showImages call creates it.
   */
  ImageAdapter adapter;

  /**
   * Files picked in multi-select. Rows check membership with new File(path) instances, which works
   * because File.equals compares paths.
   */
  ArrayList<File> selectedFiles = new ArrayList<>();
  /**
   * When true, rows show a selection overlay, and a tap toggles selection instead of opening the
   * image.
   */
  boolean multiSelectMode = false;
  public ImageButton selectAllButton;
  public ImageButton deleteButton;
  /**
   * Tracks whether select-all was last used to select everything; it drives the select-all icon
   * and the wording of the delete prompt.
   */
  private boolean allSelected = false;

  /**
   * Images found so far in the current scan; reset at the start of ScanTask.doInBackground and
   * published as progress.
   */
  private int scannedCount = 0;
  /**
   * Picks which storage total updateStorageInfo uses for the total label and for the percentage.
   */
  private boolean sdCardSelected = false;
  private String usedSize = "";
  private String totalSize = "";

  public ImageGalleryFragment() {
  }

  // Shows the total storage size and how much of it the listed images use.
  private void updateStorageInfo() {
    // The total comes from the SD card or from internal storage, depending on the last storage
    // button pressed.
    long total = sdCardSelected ? StorageUtils.getSdCardTotal() : StorageUtils.getInternalStorageTotal();
    totalSize = StorageUtils.formatFileSize(total);
    totalSizeText.setText("Total Size: " + totalSize);
    Logger.logDebug("totalSize", "isSDCardSelected:" + sdCardSelected + " totalSize : " + totalSize);

    // The used size is the sum of the listed files' lengths, not the space in use on the whole
    // volume.
    if (imagePaths != null && imagePaths.size() > 0) {
      long usedSizeInByte = 0l;
      for (int i = 0; i < imagePaths.size(); i++) {
        // File.length returns 0 for a file that no longer exists, so images deleted since the scan
        // add nothing.
        usedSizeInByte += new File(imagePaths.get(i)).length();
      }
      usedSize = StorageUtils.formatFileSize(usedSizeInByte);

      // The percentage is computed in long arithmetic and truncated before it becomes a double.
      // For example, 2,000,000,000 used bytes of 64,000,000,000 gives 200,000,000,000 /
      // 64,000,000,000 = 3.
      double percent = (sdCardSelected ? (usedSizeInByte * 100) / StorageUtils.getSdCardTotal() :
          (usedSizeInByte * 100) / StorageUtils.getInternalStorageTotal());
      Logger.logDebug("percent", String.valueOf(percent));
      int value = (int) percent;
      // Any use under 1% truncates to 0, so the bar is set to 1 to stay visible. For example,
      // 300,000,000 bytes of 64,000,000,000 gives 0 and shows as 1.
      if (value == 0) {usedProgress.setProgress(1);} else {usedProgress.setProgress(value);}

      usedSizeText.setText("Used Size: " + usedSize);
      fileCountText.setText(imagePaths.size() + "");
    } else {
      usedSizeText.setText("Used Size: " + StorageUtils.formatFileSize(0));
      fileCountText.setText("0");
      usedProgress.setProgress(0);
    }
  }

  // Recursively collects image files below root, newest first.
  public final ArrayList<String> scanDirectory(File root, ScanTask scanTask) {
    // listFiles returns null when root is not a readable directory; then the loop is skipped and
    // the accumulated list is only re-sorted and returned.
    File[] list = root.listFiles();
    if (list != null && list.length > 0) {
      for (int i = 0; i < list.length; i++) {
        // Subdirectories recurse. Files match only when the name ends in one of five lowercase
        // extensions, so a name like IMG_1.JPG is not listed.
        if (list[i].isDirectory()) {
          // Any directory whose absolute path contains ".thumbnails" or "Sent" anywhere is skipped
          // with its whole subtree, so a folder named "SentItems" is skipped too.
          if (list[i].getAbsolutePath().contains(".thumbnails") || list[i].getAbsolutePath().contains("Sent")) {
          } else {
            scanDirectory(list[i], scanTask);
          }
        } else if (list[i].getName().endsWith(".png") || list[i].getName().endsWith(".jpg")
            || list[i].getName().endsWith(".jpeg") || list[i].getName().endsWith(".gif") || list[i].getName().endsWith(
            ".bmp")) {
          // Results go into the imagePaths field, so several roots accumulate into one list. The
          // caller must start a new scan on an empty list, as ScanTask.onPreExecute does.
          imagePaths.add(list[i].getPath());
          scannedCount++;
          // Forwards to publishProgress, so onProgressUpdate shows the running count on the UI
          // thread.
          scanTask.reportProgress((long) scannedCount);
        }
      }
    }
    // Sorts the whole accumulated list by lastModified, newest first, after each directory level,
    // including inside the recursive calls. Collections.sort is stable, so files with equal times
    // keep the order in which they were found.
    Collections.sort(imagePaths, new Comparator<String>() {
      @Override
      public int compare(String path1, String path2) {
        File file1 = new File(path1);
        File file2 = new File(path2);
        if (file1.lastModified() > file2.lastModified()) {
          return -1;
        } else if (file1.lastModified() < file2.lastModified()) {
          return +1;
        } else {
          return 0;
        }
      }
    });
    // Stores the running total in the static UtilityActivity.imageCount.
    UtilityActivity.imageCount = imagePaths.size();
    return imagePaths;
  }

  /**
   * The swipe layout stays disabled, and isBusy set, until showImages resets both.
   */
  public final void startScan(String path) {
    Logger.logDebug(logTag, "TaskFragmentFileScan From ImageFragment");
    refreshLayout.setRefreshing(true);
    refreshLayout.setEnabled(false);
    isBusy = true;
    // A null path makes the task scan every folder in StoragePaths.dcimDirs; otherwise only the
    // given folder is scanned.
    new ScanTask().execute(path);
  }

  public final void showImages(ArrayList<String> imageList) {
    imagePaths = imageList;
    // The result is stored before this check, so it is kept even when the fragment has no view;
    // onStart later rescans in that case because no adapter was created.
    if (getView() == null) {
      return;
    }

    progressBar.setVisibility(View.GONE);
    noItemsText.setVisibility(View.GONE);

    // The edit button is offered only when the list has something to select.
    if (imagePaths.size() > 0) {
      imageRecyclerView.setVisibility(View.VISIBLE);
      editButton.setVisibility(View.VISIBLE);
      editButton.setEnabled(true);
    } else {
      noItemsText.setVisibility(View.VISIBLE);
      imageRecyclerView.setVisibility(View.GONE);
      editButton.setVisibility(View.GONE);
      editButton.setEnabled(false);
    }

    updateStorageInfo();
    imageRecyclerView.setEnabled(true);
    isBusy = false;
    // A new adapter is built on each call over the same list object, so adapter.paths and
    // imagePaths stay one list until the next scan.
    adapter = new ImageAdapter(imagePaths);
    imageRecyclerView.setAdapter(adapter);

    // Re-enables the controls that startScan and the button handlers disabled before the scan.
    refreshLayout.setEnabled(true);
    homeButton.setEnabled(true);
    sdcardButton.setEnabled(true);
    refreshLayout.setRefreshing(false);
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The host must be a UtilityActivity; any other host makes this cast throw ClassCastException.
    activity = (UtilityActivity) getContext();

    // Loaded once here, then refreshed in onResume and after each favorite toggle.
    favorites = Favorites.getFavorites(getActivity());
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fr_image_grid, container, false);
    progressBar = (ProgressBar) rootView.findViewById(R.id.fr_progress);
    // Tints the loading spinner with the primary color.
    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
    progressBar.setVisibility(View.VISIBLE);
    imageRecyclerView = (RecyclerView) rootView.findViewById(R.id.imageRecycleView);
    memoryTypeView = (TextView) rootView.findViewById(R.id.memoryType);
    memoryTypeView.setText("Internal Storage");

    usedSizeText = (TextView) rootView.findViewById(R.id.progressUsedTxt);
    totalSizeText = (TextView) rootView.findViewById(R.id.progressTotalTxt);
    fileCountText = (TextView) rootView.findViewById(R.id.fileCount);
    homeButton = (ImageButton) rootView.findViewById(R.id.home_button);
    sdcardButton = (ImageButton) rootView.findViewById(R.id.sdcard_button);
    editButton = (ImageButton) rootView.findViewById(R.id.edit_button);
    selectAllButton = (ImageButton) rootView.findViewById(R.id.select_all_button);
    deleteButton = (ImageButton) rootView.findViewById(R.id.delete_button);
    usedProgress = (ProgressBar) rootView.findViewById(R.id.progressBar);
    noItemsText = (TextView) rootView.findViewById(R.id.tvNoItems);
    memoryImage = (ImageView) rootView.findViewById(R.id.memoryImv);
    int colorToUse = getActivity().getResources().getColor(R.color.colorPrimary);
    memoryImage.setColorFilter(colorToUse, PorterDuff.Mode.SRC_ATOP);

    directoryText = (TextView) rootView.findViewById(R.id.changeDir);
    // The folder label starts at the first folder that the default scan covers.
    directoryText.setText(StoragePaths.dcimDirs[0].getPath());
    directoryText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The chooser opens at the external storage root.
        File external = new File(Environment.getExternalStorageDirectory().getPath());
        FileChooserDialog fileChooserDialog = new FileChooserDialog(getActivity(), external);
        fileChooserDialog.setExtension(".png");
        fileChooserDialog.setFileListener(new FileChooserDialog.FileSelectListener() {
          @Override
          public void fileSelected(File file) {
            Logger.logInfo(logTag, "selected file " + file.toString());
            directoryText.setText(file.getPath());
            // dcimDirs is replaced even while a scan is busy, so a later pull-to-refresh with a
            // null path scans the chosen folder.
            StoragePaths.dcimDirs = new File[] {file};
            if (!isBusy) {
              homeButton.setEnabled(false);
              sdcardButton.setEnabled(false);
              editButton.setEnabled(false);

              refreshLayout.setEnabled(false);
              refreshLayout.setRefreshing(true);
              // Empties the shown list before scanning; ScanTask.onPreExecute also clears it and
              // then replaces the field with a new list.
              imagePaths.clear();
              startScan(file.getPath());
            }
          }
        });
        fileChooserDialog.showDialog();
      }
    });

    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.imageRefreshLayout);
    refreshLayout.setColorSchemeResources(R.color.accent, R.color.GREEN, R.color.BLUE_LIGHT);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Pull-to-refresh rescans all of dcimDirs; while busy it only stops the spinner that the
        // gesture started.
        if (!isBusy) {
          homeButton.setEnabled(false);
          sdcardButton.setEnabled(false);
          editButton.setEnabled(false);
          startScan(null);
        } else {
          refreshLayout.setRefreshing(false);
        }
      }
    });

    imageRecyclerView.setHasFixedSize(true);
    // Three columns per row.
    layoutManager = new GridLayoutManager(getActivity(), 3);
    imageRecyclerView.setLayoutManager(layoutManager);

    homeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Home points at the DCIM folder under externalRootPath. The label and dcimDirs change
        // even when busy; the scan starts only when idle.
        directoryText.setText(StoragePaths.externalRootPath + "/" + Environment.DIRECTORY_DCIM);
        File directory = new File(StoragePaths.externalRootPath + "/" + Environment.DIRECTORY_DCIM);
        StoragePaths.dcimDirs = new File[] {directory};
        if (!isBusy) {
          memoryTypeView.setText("Internal Storage");
          sdCardSelected = false;
          homeButton.setEnabled(false);
          editButton.setEnabled(false);
          // Switching storage leaves multi-select the same way the edit button does: overlay
          // controls hidden, icon reset, selection cleared.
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
          imagePaths.clear();
          startScan(directory.getPath());
        }
      }
    });

    sdcardButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // An empty sdCardPath is taken to mean no card is mounted; the button then only shows a
        // message and starts no scan.
        if (StoragePaths.sdCardPath.equals("")) {
          sdCardSelected = false;
          ((UtilityActivity) getActivity()).showSnackbar(getView(), "Sd Card is not mounted in device.");
          return;
        }
        directoryText.setText(StoragePaths.sdCardPath + "/" + Environment.DIRECTORY_DCIM);
        File directory = new File(StoragePaths.sdCardPath + "/" + Environment.DIRECTORY_DCIM);
        StoragePaths.dcimDirs = new File[] {directory};
        if (!isBusy) {
          memoryTypeView.setText("SD Card");
          sdCardSelected = true;
          // Only the tapped storage button is disabled; showImages re-enables both.
          sdcardButton.setEnabled(false);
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
          imagePaths.clear();
          startScan(directory.getPath());
        }
      }
    });

    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Turning the mode off also clears the selection. The rebind at the end redraws every
        // row's overlay and click behavior.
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
        adapter.notifyDataSetChanged();
      }
    });

    selectAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Select-all adds each listed path not already selected, so repeated taps create no
        // duplicates; a second tap deselects through clearSelection.
        if (multiSelectMode) {
          if (!allSelected) {
            //Select All Items
            if (adapter != null) {
              for (String imagePath : imagePaths) {
                File f = new File(imagePath);
                if (!selectedFiles.contains(f)) {
                  selectedFiles.add(f);
                }
              }
              adapter.notifyDataSetChanged();
              allSelected = true;
              selectAllButton.setImageResource(R.drawable.ic_action_communication_clear_all);
            } else {
              return;
            }
          } else {
            //Deselect All Items
            if (adapter != null) {
              adapter.clearSelection();
              adapter.notifyDataSetChanged();
              allSelected = false;
              selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
            } else {
              return;
            }
          }
        } else {
          ((UtilityActivity) getActivity()).showSnackbarAction(
              getView(), "Multi selection is disabled", 0, "Enable Now");
        }
      }
    });

    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (multiSelectMode) {
          // Deleting needs at least one selected file. The prompt counts the selection and uses
          // allSelected for its wording, for example "Are you sure you want to Delete Selected 3
          // Image Files?"
          if (selectedFiles.size() > 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
            String msg = "Are you sure you want to ";
            if (allSelected) {
              msg = msg + "Delete All ";
            } else {
              msg = msg + "Delete Selected ";
            }
            msg = msg + selectedFiles.size() + " Image Files?";
            alert.setTitle("Warning");
            alert.setMessage(msg);
            // The dialog is not cancelable, so only Yes or No closes it.
            alert.setCancelable(false);
            alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                DeleteTask deleteTask = new DeleteTask();
                // A copy of selectedFiles is passed to the task, so taps on the grid while it
                // reads the list in the background leave that list alone.
                deleteTask.execute(new ArrayList<>(selectedFiles));
              }
            });
            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
              }
            });
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
          } else {
            activity.showSnackbar(v, "Please first select any item.");
          }
        }
      }
    });

    return rootView;
  }

  @Override
  public final boolean onMenuItemClick(MenuItem item) {
    // The ids 1 to 4 match the popup built in onBindViewHolder: Delete, Share, the favorite toggle
    // and Details.
    switch (item.getItemId()) {
      case 1:
        CacheRemover cacheRemover = new CacheRemover();
        // A result of 0 counts as success; any other value shows a toast and leaves the grid
        // unchanged.
        int result = cacheRemover.deleteFile(selectedFile.getPath());
        if (result == 0) {
          // adapter.paths is the same list as imagePaths, so this removal also shrinks imagePaths,
          // which the totals and the count read next.
          int position = adapter.paths.indexOf(selectedFile.getPath());
          adapter.paths.remove(position);
          adapter.notifyItemRemoved(position);
          updateStorageInfo();
          UtilityActivity.imageCount = imagePaths.size();
          ((UtilityActivity) getActivity()).refreshCounts();
        } else {
          Toast.makeText(getActivity(), "Can't delete this item.", Toast.LENGTH_SHORT).show();
          return false;
        }
        break;

      case 2:
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        String mimeType = "image/*";
        if (selectedFile.getName().contains("png")) {
          mimeType = "image/png";
        } else if (selectedFile.getName().contains("jpg") || selectedFile.getName().contains("jpeg")) {
          mimeType = "image/jpg";
        } else if (selectedFile.getName().contains("bmp")) {
          mimeType = "image/bmp";
        } else {
          mimeType = "image/*";
        }
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(selectedFile));
        startActivity(Intent.createChooser(shareIntent, "share"));
        // Sharing changes nothing in the grid, so the method returns without a rebind.
        return false;

      case 3:
        // Toggles the file in the stored favorites, then reloads the list and updates the
        // activity's count.
        if (favorites != null) {
          if (favorites.contains(selectedFile)) {
            Favorites.removeFavorite(getActivity(), selectedFile);
            Toast.makeText(getContext(), selectedFile.getName() + " Remove from favorite", Toast.LENGTH_SHORT).show();
          } else {
            Favorites.addFavorite(getActivity(), selectedFile);
            Toast.makeText(getContext(), selectedFile.getName() + " Added to favorite", Toast.LENGTH_SHORT).show();
          }
        }
        favorites.clear();
        favorites = Favorites.getFavorites(getActivity());
        ((UtilityActivity) getActivity()).updateHomeCount();
        break;

      case 4:
        // Details opens DirectoryInfo with the file path under the "PATH_NAME" extra.
        Intent intent = new Intent(getActivity(), DirectoryInfo.class);
        intent.putExtra("PATH_NAME", selectedFile.getPath());
        getActivity().startActivity(intent);
        return false;

      default:
        return false;
    }
    // Delete and favorite fall through to a full rebind so the positions and favorite icons
    // refresh; every branch returns false.
    adapter.notifyDataSetChanged();
    return false;
  }

  @Override
  public final void onPause() {
    super.onPause();
    // Only the flag is reset here. selectedFiles and the button visibility are left as they are,
    // and onResume sets the flag back from them.
    multiSelectMode = false;
  }

  @Override
  public final void onResume() {
    super.onResume();
    // The delete button shows exactly while multi-select is on, so a mode left at onPause resumes.
    multiSelectMode = deleteButton.getVisibility() == View.VISIBLE;
    Logger.logDebug(logTag, "onResume");
    // Reloads the favorites on each resume, so changes made on other screens are used when rows
    // bind next.
    favorites.clear();
    favorites = Favorites.getFavorites(getActivity());
  }

  @Override
  public final void onStart() {
    super.onStart();
    Logger.logDebug(logTag, "onStart" + imagePaths.size());
    // With an adapter already built, returning to the fragment only rebinds and never rescans.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
      return;
    }
    // With no adapter and no paths, it shows the loading spinner, hides the grid and edit
    // controls, and disables the storage buttons; no scan starts in this branch.
    if (imagePaths.size() == 0) {
      Logger.logDebug(logTag, "ImageList ZERO");
      progressBar.setVisibility(View.VISIBLE);
      noItemsText.setVisibility(View.GONE);
      imageRecyclerView.setVisibility(View.GONE);

      editButton.setVisibility(View.GONE);
      selectAllButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.GONE);
      homeButton.setEnabled(false);
      sdcardButton.setEnabled(false);
    } else {
      Logger.logDebug(logTag, "ImageList Not ZERO");
      if (adapter != null) {
          adapter.notifyDataSetChanged();
          progressBar.setVisibility(View.GONE);
          noItemsText.setVisibility(View.GONE);
          imageRecyclerView.setVisibility(View.VISIBLE);

          editButton.setVisibility(View.VISIBLE);
          selectAllButton.setVisibility(View.GONE);
          deleteButton.setVisibility(View.GONE);
          homeButton.setEnabled(true);
          sdcardButton.setEnabled(true);
      } else {
          // Paths without an adapter mean showImages stored a result while there was no view, so
          // the folders are scanned again.
          startScan(null);
      }
    }
  }

  /**
   * Binds one grid row per path. Each row's click behavior depends on multiSelectMode at bind
   * time, which is why every mode change calls notifyDataSetChanged.
   */
  final class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    /**
     * The same list object the constructor received; it is kept without copying.
     */
    ArrayList<String> paths;

    public ImageAdapter(ArrayList<String> mPathList) {
      this.paths = mPathList;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_grid_image, parent, false);
      ImageViewHolder viewHolder = new ImageViewHolder(view);
      return viewHolder;
    }

    /**
     * setBackground exists from API 16; older devices use setBackgroundDrawable, with the same
     * drawables.
     */
    final void updateSelectionStyle(boolean selected, ImageViewHolder holder) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        if (selected) {
          holder.selectView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_selected));
        } else {
          holder.selectView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_unselect));
        }
      } else {
        if (selected) {
          holder.selectView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_selected));
        } else {
          holder.selectView.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.edit_item_unselect));
        }
      }
    }
    @Override
    public final void onBindViewHolder(final ImageViewHolder viewHolder, int position) {
      // A new File is built on every bind; lookups in favorites and selectedFiles still match
      // because File.equals compares paths.
      final File file = new File(paths.get(position));
      viewHolder.fileNameText.setText(file.getName());

      // The favoriteShown setting controls whether the heart icon appears at all; its state
      // follows the favorites list.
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
      lastNameView = viewHolder.fileNameText;

      // With thumbnailFiles on, Picasso loads the image scaled to 200 by 200 pixels; on a load
      // error, or with the setting off, a placeholder icon is shown instead.
      if (MasterSettingActivity.thumbnailFiles) {
        viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Picasso.with(getActivity()).load(file)
            .resize(200, 200)
            .into(viewHolder.thumbnail, new Callback() {
              @Override
              public void onSuccess() {
              }

              @Override
              public void onError() {
                viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                viewHolder.thumbnail.setImageResource(R.drawable.ic_action_image_crop_original);
              }
            });
      } else {
        viewHolder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        viewHolder.thumbnail.setImageResource(R.drawable.ic_action_image_crop_original);
      }

      // Records the row's file when the menu opens, so onMenuItemClick acts on the last file whose
      // menu was tapped.
      viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          String favoriteLabel = "Add to favorite";
          if (favorites != null) {
            if (favorites.contains(file)) {
              favoriteLabel = "Remove from favorite";
            }
          }
          selectedFile = file;
          PopupMenu popupMenu = new PopupMenu(getActivity(), view);
          popupMenu.setOnMenuItemClickListener(ImageGalleryFragment.this);
          popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Delete");
          popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, "Share");
          popupMenu.getMenu().add(Menu.NONE, 3, Menu.NONE, favoriteLabel);
          popupMenu.getMenu().add(Menu.NONE, 4, Menu.NONE, "Details");
          popupMenu.show();
        }
      });

      // In multi-select the overlay and checkbox are shown and the overlay toggles selection; the
      // thumbnail's click listener is removed so a tap does not open a viewer.
      if (multiSelectMode) {
        viewHolder.selectView.setVisibility(View.VISIBLE);
        viewHolder.selectBox.setVisibility(View.VISIBLE);
        if (selectedFiles.contains(file)) {
          viewHolder.selectedIcon.setVisibility(View.VISIBLE);
          updateSelectionStyle(true, viewHolder);
        } else {
          viewHolder.selectedIcon.setVisibility(View.GONE);
          updateSelectionStyle(false, viewHolder);
        }

        viewHolder.selectView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The toggle updates only this row, with no rebind, so other rows keep their state.
            if (selectedFiles.contains(file)) {
              selectedFiles.remove(file);
              viewHolder.selectedIcon.setVisibility(View.GONE);
              updateSelectionStyle(false, viewHolder);
            } else {
              selectedFiles.add(file);
              viewHolder.selectedIcon.setVisibility(View.VISIBLE);
              updateSelectionStyle(true, viewHolder);
            }
          }
        });

        viewHolder.thumbnail.setOnClickListener(null);
      } else {
        viewHolder.selectView.setOnClickListener(null);
        viewHolder.selectView.setVisibility(View.GONE);
        viewHolder.selectBox.setVisibility(View.GONE);
        viewHolder.selectedIcon.setVisibility(View.GONE);
        viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "image/*");
            getActivity().startActivity(intent);
          }
        });
      }

      // A long press toggles multi-select; turning it on also toggles the pressed file's selection.
      // The rebind at the end updates every other row to the new mode.
      viewHolder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          // For example, with the mode off and the file unselected, a long press turns the mode on
          // and selects the file. With the mode on, selectedFiles is cleared first, so the file is
          // found neither selected nor added.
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
            viewHolder.selectedIcon.setVisibility(View.GONE);
            updateSelectionStyle(false, viewHolder);
          } else if (multiSelectMode) {
            selectedFiles.add(file);
            viewHolder.selectedIcon.setVisibility(View.VISIBLE);
            updateSelectionStyle(true, viewHolder);
          }
          adapter.notifyDataSetChanged();
          // Returning false leaves the long press unconsumed.
          return false;
        }
      });

      // Toggling a favorite updates this row's icon directly, then reloads the list and the
      // activity's count.
      viewHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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

    /**
     * Looks up each row's views once so that rebinding reuses them.
     */
    public final class ImageViewHolder extends RecyclerView.ViewHolder {
      ImageView thumbnail;
      TextView fileNameText;
      ImageButton menuButton;
      ImageView favoriteIcon;
      ImageView selectedIcon;

      RelativeLayout selectView;
      ImageView selectBox;

      public ImageViewHolder(View v) {
        super(v);
        thumbnail = (ImageView) v.findViewById(R.id.image);
        fileNameText = (TextView) v.findViewById(R.id.tvImageFileName);
        menuButton = (ImageButton) v.findViewById(R.id.menuBtn);
        favoriteIcon = (ImageView) v.findViewById(R.id.imgFavorite);
        selectedIcon = (ImageView) v.findViewById(R.id.addedView);
        selectView = (RelativeLayout) v.findViewById(R.id.rlSelectView);
        selectBox = (ImageView) v.findViewById(R.id.imgSelectBox);
      }
    }

    @Override
    public final int getItemCount() {
      return paths.size();
    }

    /**
     * Removes only the files in the current imagePaths from the selection, so selected files
     * outside the shown list stay selected.
     */
    public final void clearSelection() {
      for (String imagePath : imagePaths) {
        File f = new File(imagePath);
        if (selectedFiles.contains(f)) {
          selectedFiles.remove(f);
        }
      }
    }
  }

  /**
   * Scans run off the UI thread, but they write into the imagePaths field. onPreExecute clears the
   * shown list on the UI thread, then points the field at a new list that no adapter holds.
   */
  private final class ScanTask extends AsyncTask<String, Long, Object> {
    @Override
    protected Object doInBackground(String... strings) {
      // The count is reset inside the background work so each scan reports from zero.
      scannedCount = 0;
      String path = strings[0];
      final File[] roots;
      // A null path scans every folder in dcimDirs in order, adding them all to one list.
      if (path != null) {
        roots = new File[] {new File(path)};
      } else {
        roots = StoragePaths.dcimDirs;
      }
      for (File root : roots) {
        scanDirectory(root, ScanTask.this);
      }
      // Returns the new list that onPreExecute installed; onPostExecute passes it to showImages.
      return imagePaths;
    }

    @Override
    protected void onPreExecute() {
      refreshLayout.setEnabled(false);
      // Clears the old list and then notifies, so the adapter, which still holds that list, shows
      // an empty grid before the field points at a new list.
      imagePaths.clear();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      imagePaths = new ArrayList<>();
    }

    public void reportProgress(Long... values) {
      this.publishProgress(values);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
      // values[0] is the running count sent by reportProgress.
      fileCountText.setText("" + values[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
      // The result is always the imagePaths list returned by doInBackground.
      ArrayList<String> list = (ArrayList<String>) result;
      showImages(list);
      // Counts are refreshed only while the fragment is attached and its activity is not
      // finishing.
      if (getActivity() != null) {
        if (!((UtilityActivity) getActivity()).isFinishing()) {
          ((UtilityActivity) getActivity()).refreshCounts();
        }
      }
    }
  }

  /**
   * Deletes the passed files in the background, then takes those it deleted out of the shared list
   * and counts on the UI thread.
   */
  private final class DeleteTask extends AsyncTask<ArrayList, Object, Object> {
    @Override
    protected Object doInBackground(ArrayList[] params) {
      // Receives the copy of selectedFiles made when Yes was tapped.
      ArrayList<File> filesList = params[0];
      ArrayList<File> deleted = new ArrayList<>();
      for (File file : filesList) {
        // File.delete returns false on failure; files that fail stay in the grid and in the count.
        if (file.delete()) {
          deleted.add(file);
        }
      }
      return deleted;
    }

    @Override
    protected void onPreExecute() {
      // Shows the refresh spinner and blocks pull-to-refresh until onPostExecute.
      refreshLayout.setEnabled(false);
      refreshLayout.setRefreshing(true);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {}

    @Override
    protected void onPostExecute(Object result) {
      ArrayList<File> filesList = (ArrayList<File>) result;
      for (File f : filesList) {
        // Removes by path string from the list shared with the adapter, so the deleted rows
        // disappear on the rebind below.
        imagePaths.remove(f.getPath());
      }

      // Leaves multi-select and hides its controls; the edit button is shown only if images
      // remain.
      multiSelectMode = false;
      allSelected = false;
      adapter.notifyDataSetChanged();
      if (imagePaths.size() > 0) {
        imageRecyclerView.setVisibility(View.VISIBLE);
        editButton.setImageResource(R.drawable.ic_action_action_done_all);
        editButton.setVisibility(View.VISIBLE);
      } else {
        noItemsText.setVisibility(View.VISIBLE);
        imageRecyclerView.setVisibility(View.GONE);
        editButton.setImageResource(R.drawable.ic_action_action_done_all);
        editButton.setVisibility(View.GONE);
      }
      deleteButton.setVisibility(View.GONE);
      selectAllButton.setVisibility(View.GONE);

      // Totals are recomputed from the reduced list, then the selection is cleared.
      updateStorageInfo();
      selectedFiles.clear();
      refreshLayout.setRefreshing(false);
      refreshLayout.setEnabled(true);
      // The stored count follows the reduced list before the activity refreshes its counts.
      UtilityActivity.imageCount = imagePaths.size();
      if (getActivity() != null) {
        ((UtilityActivity) getActivity()).refreshCounts();
      }
    }
  }
}
