/*
 * Shows a dialog for browsing folders. entries and listAdapter are filled in step by openDir, so a
 * tapped list position maps straight to its File. showDialog must run before openDir, because
 * openDir writes to listAdapter and pathText, which showDialog creates. Tapping a folder moves
 * into it, and Select passes currentDir, the folder on screen, to the listener.
 */
package com.quametix.one.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quametix.one.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A folder browser in a dialog. It opens at startDir and lists the folder above, the folders in
 * the one shown and the files in it that end with the extension. A tap on a folder opens it;
 * "Select" hands the folder shown to the listener.
 */
public class FileChooserDialog {

    public interface FileSelectListener {
        void fileSelected(File folder);
    }

    private final Activity activity;
    private File currentDir;
    /**
     * When extension is null, every file is listed.
     */
    private String extension;
    private FileSelectListener fileListener;
    /** The entries shown, in list order: the folder above (if any), folders, then files. */
    private final ArrayList<File> entries = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private TextView pathText;

    public FileChooserDialog(Activity activity, File startDir) {
        this.activity = activity;
        this.currentDir = startDir;
    }

    /**
     * Takes effect on the next listing, so it must be set before showDialog to affect the first
     * one.
     */
    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Select calls the listener directly, so it must be set before the dialog is shown.
     */
    public void setFileListener(FileSelectListener fileListener) {
        this.fileListener = fileListener;
    }

    public void showDialog() {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_file_chooser, null);
        pathText = (TextView) view.findViewById(R.id.chooserPath);
        ListView listView = (ListView) view.findViewById(R.id.chooserList);
        listAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions line up with entries because openDir adds to entries and the adapter
                // in the same order.
                File entry = entries.get(position);
                // Tapping a file does nothing. Only folders are opened.
                if (entry.isDirectory()) {
                    openDir(entry);
                }
            }
        });
        // The first listing is built before the dialog is shown, so the dialog opens already
        // filled.
        openDir(currentDir);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.chooser_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.media_select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                fileListener.fileSelected(currentDir);
            }
        });
        // A null listener makes Cancel just dismiss the dialog.
        builder.setNegativeButton(R.string.explorer_cancel, null);
        builder.create().show();
    }

    private void openDir(File dir) {
        currentDir = dir;
        entries.clear();
        listAdapter.clear();
        // getParentFile is null at the root, so no up entry is added there and position 0 is the
        // first child.
        File parent = dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
            listAdapter.add(activity.getString(R.string.chooser_up));
        }
        // listFiles gives null for an unreadable folder, which then shows only the up entry.
        File[] children = dir.listFiles();
        if (children != null) {
            // The children are sorted once by File order. The two passes then list every folder
            // before any file, each group in that order.
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    entries.add(child);
                    listAdapter.add(child.getName() + "/");
                }
            }
            for (File child : children) {
                // The match is a case-insensitive suffix test, so an extension of .TXT matches
                // a.txt.
                if (child.isFile() && (extension == null || child.getName().toLowerCase().endsWith(extension.toLowerCase()))) {
                    entries.add(child);
                    listAdapter.add(child.getName());
                }
            }
        }
        pathText.setText(dir.getPath());
    }
}
