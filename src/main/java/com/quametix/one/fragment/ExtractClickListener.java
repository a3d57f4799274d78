/*
 * Handles a choice in an archive dialog. Only the item at position 0 acts: it shows a snackbar
 * naming the fragment's current directory, hides the fragment's detail label and extracts the
 * archive into that directory.
 */
package com.quametix.one.fragment;

import android.content.DialogInterface;

import com.quametix.one.activity.UtilityActivity;

public final class ExtractClickListener implements DialogInterface.OnClickListener {
    final FileExplorerFragment fragment;
    final String archivePath;

    public ExtractClickListener(FileExplorerFragment fragment, String archivePath) {
        this.fragment = fragment;
        this.archivePath = archivePath;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (which != 0) {
            return;
        }
        String destination = this.fragment.fileModel.getCurrentDir();
        ((UtilityActivity) this.fragment.getActivity()).showSnackbar(this.fragment.rootView, "Extracted Here: " + destination);
        this.fragment.setDetailHighlight(false);
        // The destination always gets a trailing slash appended before it reaches extract.
        this.fragment.explorer.extract(this.archivePath, destination + "/");
    }
}
