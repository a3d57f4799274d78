/*
 * Shows a browsable directory listing in a RecyclerView, driven by a FileTask (explorer) over a
 * CacheRemover (fileModel) that holds the current directory. onCreate builds the model and
 * explorer, copying hidden-file and sort settings from static fields of MasterSettingActivity;
 * onCreateView needs those objects and wires the swipe refresh, the new-folder dialog and the
 * toolbar buttons. onStart, swipe refresh and breadcrumb taps each reload a listing by passing
 * fileModel.getNextDir(path, true) to explorer.updateDirectory. addPath builds the breadcrumb bar;
 * a tap stores a targetPath that refreshHandler then loads. Its public fields are read by other
 * classes, such as ExtractClickListener using fileModel, rootView and explorer.
 */
package com.quametix.one.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.activity.MasterSettingActivity;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.fileops.CacheRemover;
import com.quametix.one.fileops.FileTask;
import com.quametix.one.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FileExplorerFragment extends Fragment {
    private final String tag = "FileExplorerFragment";
    /**
     * Built in onCreate; loads directories into the adapter and receives clicks from every toolbar
     * and hidden-menu button.
     */
    public FileTask explorer;
    /**
     * Holds the current directory; its hiddenFiles and sortType are re-read from
     * MasterSettingActivity in onCreate, onStart and on each swipe refresh.
     */
    public CacheRemover fileModel;
    /**
     * Created with explorer.new Adapter(), so it is bound to that explorer instance.
     */
    public FileTask.Adapter adapter;
    public String rootPath;
    public String currentPath;
    public String selectedListItem;
    public boolean resultSet = false;
    public boolean holdingFile = false;
    public boolean busy = false;
    public boolean useBackKey = true;
    public String copiedTarget = "";
    public String zippedTarget = "";
    public TextView detailLabel;
    public LinearLayout pathLayout;
    public RelativeLayout hiddenMenu;
    RecyclerView fileRecycler;
    SwipeRefreshLayout refreshLayout;
    HorizontalScrollView pathScroller;
    FloatingActionButton addFolderButton;
    UtilityActivity utilityActivity;
    public View rootView;
    /**
     * Written by a breadcrumb tap and read by refreshHandler, which loads whatever value it holds
     * when the message runs.
     */
    String targetPath = "";
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there and can touch views. Message contents are ignored; every message
     * clears the breadcrumbs and the listing, then loads targetPath.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // The breadcrumb views are removed here; this handler does not rebuild them.
            pathLayout.removeAllViews();
            explorer.clear();
            explorer.updateDirectory(fileModel.getNextDir(targetPath, true));
            pathScroller.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // The 100 ms delay lets the new path views lay out before scrolling.
                    pathScroller.fullScroll(View.FOCUS_RIGHT);
                }
            }, 100L);
        }
    };

    public FileExplorerFragment() {
    }

    /**
     * Hands the file back to the caller as a file URI with RESULT_OK, then finishes the host
     * activity.
     */
    public final void returnSelectedFile(File file) {
        this.resultSet = false;
        Intent intent = new Intent();
        intent.setData(Uri.fromFile(file));
        this.getActivity().setResult(Activity.RESULT_OK, intent);
        this.getActivity().finish();
    }

    /**
     * Builds one TextView per path segment. For an absolute path such as "/storage/emulated/0",
     * split gives "", "storage", "emulated", "0", so the first view has empty text. String.split
     * also drops trailing empty segments, so a trailing slash adds no view.
     */
    public final void addPath(String path) {
        Logger.logDebug("addPath", path + " : 0");
        pathLayout.removeAllViews();
        final List<String> pathSteps = new ArrayList<>(Arrays.asList(path.split("/")));

        for(int step = 0; step < pathSteps.size(); ++step) {
            final TextView textView = new TextView(getActivity());
            // The id equals the segment index; the click handler compares it against the index in
            // the current directory.
            textView.setId(step);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setTextSize(14.0F);
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            // Every segment except the first gets an arrow on its right side.
            if (step != 0) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_hardware_keyboard_arrow_right, 0);
            }

            textView.setText(pathSteps.get(step));
            textView.setTextColor(getResources().getColor(R.color.WHITE));
            pathLayout.addView(textView);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Marks the tapped segment in the primary colour until the bar is cleared.
                    textView.setTextColor(utilityActivity.getResources().getColor(R.color.colorPrimary));
                    (new Thread() {
                        public final void run() {
                            refreshHandler.sendEmptyMessage(0);
                        }
                    }).start();
                    // Segments come from fileModel's current directory, not from the string given
                    // to addPath, so a match needs both to list the same segments at the same
                    // positions.
                    String currentDir = fileModel.getCurrentDir();
                    List<String> dirSegments = new ArrayList<>(Arrays.asList(currentDir.split("/")));
                    String clickedName = textView.getText().toString();
                    // If no segment matches, index 0 is kept and targetPath becomes the first
                    // segment, which is "" for an absolute path. The match must also sit at the
                    // clicked view's index (its id), so with a name repeated in the path the
                    // clicked occurrence wins.
                    int index = 0;
                    // Remains 0 when no segment matches, which selects the first segment.
                    int clickedIndex = 0;

                    // Find the clicked path element; falls back to the first element
                    for(; index < dirSegments.size(); ++index) {
                        if (index == textView.getId() && dirSegments.get(index).equals(clickedName)) {
                            clickedIndex = index;
                            break;
                        }
                    }

                    // Reset so the join below does not append to the previous tap's path.
                    targetPath = "";

                    // Joins segments 0..clickedIndex with "/". For example, clicking "emulated" in
                    // "/storage/emulated/0" gives "" + "/" + "storage/" + "emulated" =
                    // "/storage/emulated".
                    for(int part = 0; part <= clickedIndex; ++part) {
                        targetPath = targetPath + (part == clickedIndex ? dirSegments.get(part) : dirSegments.get(part) + "/");
                    }

                    Logger.logDebug("addPath", "target: " + targetPath);
                    // Asks refreshHandler to load the directory just computed.
                    refreshHandler.sendEmptyMessage(0);
                }
            });
        }

    }

    /**
     * GONE removes the menu from the layout instead of only hiding it.
     */
    public final void updateHiddenMenu(boolean show) {
        hiddenMenu.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * True shows the label on green; false hides it and puts back a white background.
     */
    public final void setDetailHighlight(boolean highlight) {
        if (highlight) {
            detailLabel.setVisibility(View.VISIBLE);
            detailLabel.setBackgroundColor(getResources().getColor(R.color.GREEN));
        } else {
            detailLabel.setVisibility(View.GONE);
            detailLabel.setBackgroundColor(getResources().getColor(R.color.white));
        }

    }

    /**
     * Runs before onCreateView, which uses explorer, adapter and utilityActivity. The host must be
     * a UtilityActivity or the cast below throws.
     */
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fileModel = new CacheRemover();
        this.fileModel.hiddenFiles = MasterSettingActivity.hiddenFiles;
        this.fileModel.sortType = MasterSettingActivity.sortType;
        // explorer and this fragment share one fileModel, so directory changes made by either are
        // seen by both.
        this.explorer = new FileTask(this.getActivity(), this.fileModel);
        // The explorer starts with selectedPosition -1 and multi-select off.
        this.explorer.selectedPosition = -1;
        this.explorer.multiSelect = false;
        this.adapter = this.explorer.new Adapter();
        this.utilityActivity = (UtilityActivity) getActivity();
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fr_filefolder, container, false);
        fileRecycler = this.rootView.findViewById(R.id.fileFolderRecycleView);
        fileRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = this.rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.accent, R.color.GREEN, R.color.BLUE_LIGHT);
        // Re-reads the settings so changes in MasterSettingActivity apply, reloads the current
        // directory and then stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public final void onRefresh() {
                fileModel.hiddenFiles = MasterSettingActivity.hiddenFiles;
                fileModel.sortType = MasterSettingActivity.sortType;
                explorer.clear();
                explorer.updateDirectory(fileModel.getNextDir(fileModel.getCurrentDir(), true));
                refreshLayout.setRefreshing(false);
            }
        });
        pathScroller = this.rootView.findViewById(R.id.pathFinderView);
        addFolderButton = this.rootView.findViewById(R.id.fab);
        addFolderButton.setOnClickListener(new View.OnClickListener() {
            // The dialog is not cancelable, so only its two buttons close it.
            public final void onClick(final View fabView) {
                final AppCompatDialog builder = new AppCompatDialog(utilityActivity, R.style.MyAlertDialogStyle);
                builder.setContentView(R.layout.input_layout);
                builder.setTitle("Create New Folder");
                builder.setCancelable(false);
                ((ImageView) builder.findViewById(R.id.input_icon)).setImageResource(R.drawable.ic_action_file_folder);
                final TextView label = builder.findViewById(R.id.input_label);
                final EditText input = builder.findViewById(R.id.input_inputText);
                Button cancelButton = builder.findViewById(R.id.input_cancel_b);
                Button createButton = builder.findViewById(R.id.input_create_b);
                createButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        // A name needs at least one character; an empty one gets the blank-name
                        // message.
                        if (input.getText().length() > 0) {
                            // A name that already exists is refused before createDir is tried, and
                            // the dialog stays open with a message.
                            File folder = new File(fileModel.getCurrentDir(), input.getText().toString());
                            if (folder.exists()) {
                                label.setText("This Folder already exists with this name.");
                                label.setVisibility(View.VISIBLE);
                                return;
                            }

                            // A result of 0 is taken as success; any other value keeps the dialog
                            // open with an error label.
                            int result = CacheRemover.createDir(fileModel.getCurrentDir() + "/", input.getText().toString());
                            if (result == 0) {
                                builder.dismiss();
                                String current = fileModel.getCurrentDir();
                                // Reloads the current directory so the new folder appears in the
                                // list.
                                explorer.updateDirectory(fileModel.getNextDir(current, true));
                                // The snackbar is anchored to the floating button that opened the
                                // dialog.
                                utilityActivity.showSnackbar(fabView, "Folder " + input.getText().toString() + " created");
                            } else {
                                label.setText("New folder was not created.");
                                label.setVisibility(View.VISIBLE);
                            }
                        } else {
                            label.setText("Folder Name can not be blank..");
                            label.setVisibility(View.VISIBLE);
                        }

                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        builder.dismiss();
                    }
                });
                builder.show();
            }
        });
        pathLayout = this.rootView.findViewById(R.id.pathViewLayout);
        pathLayout.setVisibility(LinearLayout.VISIBLE);
        hiddenMenu = this.rootView.findViewById(R.id.hidden_menu_buttons);
        detailLabel = rootView.findViewById(R.id.detail_label);
        // "NO_SHORT_CUT" means no shortcut was given. Otherwise the model moves to the shortcut
        // path; the listing itself loads later in onStart.
        if (!((UtilityActivity) this.getActivity()).shortCutPath.equals("NO_SHORT_CUT")) {
            this.fileModel.getNextDir(((UtilityActivity) this.getActivity()).shortCutPath, true);
        }

        // Long presses on the list open a context menu handled by the fragment.
        this.registerForContextMenu(this.fileRecycler);
        this.fileRecycler.setAdapter(adapter);
        // Gives explorer the adapter and the detail label so it can update both.
        this.explorer.adapter = adapter;
        this.explorer.detailLabel = this.detailLabel;
        // Six toolbar buttons and four hidden-menu buttons, all with explorer as their click
        // listener, so explorer must tell them apart by view id.
        int[] toolbarIds = new int[]{R.id.home_button, R.id.sdcard_button, R.id.refresh_button, R.id.back_button, R.id.multiselect_button, R.id.hidden_paste};
        int[] hiddenIds = new int[]{R.id.hidden_copy, R.id.hidden_attach, R.id.hidden_delete, R.id.hidden_move};
        ImageButton[] toolbarButtons = new ImageButton[toolbarIds.length];
        ImageButton[] hiddenButtons = new ImageButton[hiddenIds.length];

        // A single loop fills both arrays; hidden buttons are bound only while index is below 4.
        for(int index = 0; index < toolbarIds.length; ++index) {
            toolbarButtons[index] = this.rootView.findViewById(toolbarIds[index]);
            toolbarButtons[index].setOnClickListener(this.explorer);
            if (index < hiddenIds.length) {
                hiddenButtons[index] = this.rootView.findViewById(hiddenIds[index]);
                hiddenButtons[index].setOnClickListener(this.explorer);
            }
        }

        return this.rootView;
    }

    public final void onResume() {
        super.onResume();
    }

    /**
     * Runs after onCreateView each time the fragment becomes visible, re-reading settings and
     * reloading the current directory, which is the shortcut path when one was set. The null
     * checks skip this if onCreate has not built the objects.
     */
    public final void onStart() {
        super.onStart();
        if (this.fileModel != null) {
            this.fileModel.hiddenFiles = MasterSettingActivity.hiddenFiles;
            this.fileModel.sortType = MasterSettingActivity.sortType;
        }

        if (this.explorer != null && this.fileModel != null) {
            this.explorer.clear();
            this.explorer.updateDirectory(this.fileModel.getNextDir(this.fileModel.getCurrentDir(), true));
        }
    }
}
