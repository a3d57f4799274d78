/*
 * Mirrors fileModel's current folder as a list of entry names that the Adapter draws as rows, and
 * routes row taps to open, long-presses and row menu buttons to showMenu, and the explorer's
 * buttons to onClick. Copy, move, delete, zip, unzip and search each run as a SearchTask that
 * registers itself in tasks when built; its onPostExecute unregisters it and, except for a search,
 * relists the current folder. State is shared with the hosting FileExplorerFragment (holdingFile,
 * copiedTarget, busy, zippedTarget, selectedListItem), reached through the activity. The context
 * must be a UtilityActivity, and adapter and detailLabel must be assigned before any listing,
 * selection or paste code runs.
 */
package com.quametix.one.fileops;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quametix.one.R;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.fragment.ExtractClickListener;
import com.quametix.one.fragment.FileExplorerFragment;
import com.quametix.one.utils.StoragePaths;
import com.quametix.one.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The file explorer's controller: the rows of the folder shown (fileModel's current folder), taps
 * on them and on the explorer's buttons, the row popup (handled by UtilityActivity), the
 * multi-select, and the file operations, each run as a SearchTask off the UI thread.
 */
public class FileTask implements View.OnClickListener {
    /** SearchTask kinds: 0 is the search UtilityActivity starts. */
    private static final int SEARCH = 0;
    /**
     * Kinds chosen by the public wrappers below and switched on in SearchTask.doInBackground; each
     * fixes how the params array is read.
     */
    private static final int COPY = 1;
    private static final int DELETE = 2;
    private static final int ZIP = 3;
    private static final int UNZIP = 4;

    /**
     * Cast to UtilityActivity by fragment() and showMenu, so any other Context fails with a
     * ClassCastException.
     */
    private final Context context;
    /**
     * Owns the current folder; listings, relists and every delete, including those from background
     * tasks, go through it.
     */
    private final CacheRemover fileModel;
    /** Names of the entries of the folder shown. */
    private final ArrayList<String> dataSource = new ArrayList<>();
    /** Full paths held by the multi-select copy/move buttons for the next paste. */
    private final ArrayList<String> multiSelectData = new ArrayList<>();
    /**
     * SearchTasks still running: the constructor adds each one, and onPostExecute or onCancelled
     * removes it on the main thread.
     */
    private final ArrayList<SearchTask> tasks = new ArrayList<>();
    /**
     * -1 means no row; showMenu records the row it opened on, and updateDirectory resets it
     * because positions from the old listing no longer match.
     */
    public int selectedPosition = -1;
    /**
     * While true, row taps toggle the row's selection instead of opening it.
     */
    public boolean multiSelect;
    /** Set by a move: the next paste deletes its sources once copied. */
    public boolean deleteAfterCopy;
    /**
     * Needed by clear, updateDirectory and Selection, which all call notifyDataSetChanged on it.
     */
    public Adapter adapter;
    public TextView detailLabel;
    public final Selection selectionMode = new Selection();

    public FileTask(Context context, CacheRemover fileModel) {
        this.context = context;
        this.fileModel = fileModel;
    }

    /**
     * Looked up on every call, so it always reflects the activity's current fileExplorerFragment.
     */
    private FileExplorerFragment fragment() {
        return ((UtilityActivity) context).fileExplorerFragment;
    }

    public void clear() {
        dataSource.clear();
        adapter.notifyDataSetChanged();
    }

    /** Shows a listing of fileModel's current folder and rebuilds the breadcrumb for it. */
    public void updateDirectory(ArrayList<String> content) {
        dataSource.clear();
        dataSource.addAll(content);
        selectedPosition = -1;
        adapter.notifyDataSetChanged();
        // The breadcrumb is rebuilt from fileModel's folder, so getNextDir or getPreviousDir must
        // have run first.
        fragment().addPath(fileModel.getCurrentDir());
    }

    private void relist() {
        // Passes the current folder back as a full path, so it is not appended to itself; this
        // re-reads the disk and shows changes.
        updateDirectory(fileModel.getNextDir(fileModel.getCurrentDir(), true));
    }

    private void toast(int resId, Object... args) {
        Toast.makeText(context, context.getString(resId, args), Toast.LENGTH_SHORT).show();
    }

    private void setPasteShown(boolean shown) {
        // INVISIBLE rather than GONE keeps the button's layout space when hidden.
        fragment().rootView.findViewById(R.id.hidden_paste).setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        FileExplorerFragment fragment = fragment();
        switch (view.getId()) {
            case R.id.home_button:
                updateDirectory(fileModel.getNextDir(StoragePaths.externalRootPath, true));
                break;
            case R.id.sdcard_button:
                if (StorageUtils.isSdCardAvailable()) {
                    updateDirectory(fileModel.getNextDir(StorageUtils.findMicroSdPath(), true));
                } else {
                    toast(R.string.explorer_no_sdcard);
                }
                break;
            case R.id.refresh_button:
                relist();
                break;
            case R.id.back_button:
                // Cancelling first means a running task ends in onCancelled, which does not
                // relist, instead of onPostExecute relisting after the folder has changed.
                cancelTasks();
                updateDirectory(fileModel.getPreviousDir());
                break;
            case R.id.multiselect_button:
                // The same button enters multi-select and, on a second press, drops the picks and
                // leaves the mode.
                if (multiSelect) {
                    selectionMode.clear(true);
                } else {
                    multiSelect = true;
                    fragment.updateHiddenMenu(true);
                }
                break;
            case R.id.hidden_paste:
                // Items held by multi-select copy or move take priority over a single held file;
                // holdingFile is cleared in both cases.
                if (hasMultiSelectData()) {
                    pasteMultiSelected(fileModel.getCurrentDir());
                } else if (fragment.holdingFile) {
                    copyFile(fragment.copiedTarget, fileModel.getCurrentDir());
                }
                fragment.holdingFile = false;
                break;
            case R.id.hidden_copy:
            case R.id.hidden_move:
                if (selectionMode.paths.isEmpty()) {
                    toast(R.string.explorer_select_first);
                    break;
                }
                // Copy and move share this path; the move button differs only in setting
                // deleteAfterCopy, which the next COPY task consumes. For example, with 3 rows
                // picked, the label reports 3 held items and the paste button appears.
                multiSelectData.clear();
                multiSelectData.addAll(selectionMode.paths);
                deleteAfterCopy = view.getId() == R.id.hidden_move;
                detailLabel.setText(context.getString(R.string.explorer_held_items, multiSelectData.size()));
                fragment.setDetailHighlight(true);
                // Ends multi-select; the held paths survive because they were copied into
                // multiSelectData above.
                selectionMode.clear(true);
                setPasteShown(true);
                break;
            case R.id.hidden_delete:
                deleteSelected();
                break;
            case R.id.hidden_attach:
                sendSelected();
                break;
            default:
        }
    }

    /**
     * Asks for confirmation first; cancelling the dialog leaves the selection as it is.
     */
    private void deleteSelected() {
        if (selectionMode.paths.isEmpty()) {
            toast(R.string.explorer_select_first);
            return;
        }
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(R.string.warning)
                .setMessage(context.getString(R.string.explorer_delete_items, selectionMode.paths.size()))
                .setCancelable(false)
                .setNegativeButton(R.string.explorer_cancel, null)
                .setPositiveButton(R.string.explorer_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copied to an array before clear, because clear empties the same list.
                        String[] paths = selectionMode.paths.toArray(new String[0]);
                        selectionMode.clear(true);
                        start(DELETE, paths);
                    }
                })
                .show();
    }

    private void sendSelected() {
        // Only regular files are sent; picked folders are skipped, and if only folders were picked
        // the user is told to select first.
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : selectionMode.paths) {
            File file = new File(path);
            if (file.isFile()) {
                uris.add(FileProvider.getUriForFile(context, "com.quametix.one.fileprovider", file));
            }
        }
        if (uris.isEmpty()) {
            toast(R.string.explorer_select_first);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Lets the receiving app read the content URIs without any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.explorer_send)));
    }

    /** A row tap: picks the row in multi-select, else opens the folder, the archive dialog or a viewer. */
    private void open(int position) {
        String name = dataSource.get(position);
        final File file = new File(fileModel.getCurrentDir(), name);
        // In multi-select a tap only toggles the row's full path, whether it is a file or a
        // folder.
        if (multiSelect) {
            selectionMode.toggle(file.getPath());
            return;
        }
        final FileExplorerFragment fragment = fragment();
        if (file.isDirectory()) {
            // Unreadable folders are not entered, since their listing would come back empty.
            if (!file.canRead()) {
                toast(R.string.explorer_cannot_read, name);
                return;
            }
            fragment.useBackKey = true;
            updateDirectory(fileModel.getNextDir(file.getPath(), true));
        } else if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            final ExtractClickListener extractHere = new ExtractClickListener(fragment, file.getPath());
            new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.explorer_extract)
                    .setItems(new CharSequence[]{context.getString(R.string.explorer_extract_here), context.getString(R.string.explorer_extract_to)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Item 0 is "extract here", done by ExtractClickListener; item
                                    // 1 only holds the archive until a folder is chosen.
                                    if (which == 0) {
                                        extractHere.onClick(dialog, which);
                                        return;
                                    }
                                    // Held for the popup's "unzip here" (UtilityActivity, id 15).
                                    fragment.busy = true;
                                    fragment.zippedTarget = file.getPath();
                                    detailLabel.setText(context.getString(R.string.explorer_held_archive, file.getName()));
                                    fragment.setDetailHighlight(true);
                                }
                            })
                    .show();
        } else {
            int dot = name.lastIndexOf('.');
            String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                intent.setDataAndType(FileProvider.getUriForFile(context, "com.quametix.one.fileprovider", file), type == null ? "*/*" : type);
                context.startActivity(intent);
            } catch (IllegalArgumentException | ActivityNotFoundException e) {
                toast(R.string.explorer_no_viewer, name);
            }
        }
    }

    /** A long-press or the row's menu button: the popup whose ids UtilityActivity.onMenuItemClick handles. */
    private void showMenu(View anchor, int position) {
        FileExplorerFragment fragment = fragment();
        String name = dataSource.get(position);
        // Both values record the row for UtilityActivity, which reads them when an item of this
        // popup is picked.
        selectedPosition = position;
        fragment.selectedListItem = name;
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.setOnMenuItemClickListener((UtilityActivity) context);
        Menu menu = popup.getMenu();
        // Folders and files use different item ids, so the handler can tell the target's kind by
        // id alone; 14 is shared by both.
        if (new File(fileModel.getCurrentDir(), name).isDirectory()) {
            menu.add(0, 6, 0, R.string.explorer_rename);
            menu.add(0, 7, 0, R.string.explorer_copy);
            menu.add(0, 32, 0, R.string.explorer_move);
            menu.add(0, 5, 0, R.string.explorer_delete);
            menu.add(0, 14, 0, R.string.explorer_zip);
            // "Paste into" is offered only while something is held, by a single copy or a
            // multi-select copy or move.
            if (fragment.holdingFile || hasMultiSelectData()) {
                menu.add(0, 8, 0, R.string.explorer_paste_into);
            }
            // Offered only while an archive is held by the "extract to" choice in open.
            if (fragment.busy) {
                menu.add(0, 15, 0, R.string.explorer_unzip_here);
            }
            menu.add(0, 84, 0, R.string.explorer_shortcut);
        } else {
            menu.add(0, 11, 0, R.string.explorer_rename);
            menu.add(0, 13, 0, R.string.explorer_copy);
            menu.add(0, 48, 0, R.string.explorer_move);
            menu.add(0, 10, 0, R.string.explorer_delete);
            menu.add(0, 12, 0, R.string.explorer_mail);
            menu.add(0, 14, 0, R.string.explorer_zip);
        }
        popup.show();
    }

    private void start(int type, String... params) {
        // Built on the UI thread, so the constructor reads and resets deleteAfterCopy before any
        // background work starts.
        SearchTask task = new SearchTask(type);
        task.execute(params);
    }

    public void deleteFile(String path) {
        start(DELETE, path);
    }

    /** Zips a file or folder into path + ".zip" next to it. */
    public void zipFile(String path) {
        start(ZIP, path);
    }

    /** Extracts srcDir/zipName into the folder destWithSlash. */
    public void unzipFile(String zipName, String destWithSlash, String srcDir) {
        // Joins the folder and the archive name with "/", e.g. "/sdcard/Download" and "a.zip" give
        // "/sdcard/Download/a.zip".
        extract(srcDir + "/" + zipName, destWithSlash);
    }

    public void extract(String archive, String destWithSlash) {
        start(UNZIP, archive, destWithSlash);
    }

    /** Copies src into the folder destDir; a move (deleteAfterCopy) then deletes src. */
    public void copyFile(String src, String destDir) {
        // destDir goes first because COPY reads params[0] as the destination and every later
        // element as a source.
        start(COPY, destDir, src);
    }

    public boolean hasMultiSelectData() {
        return !multiSelectData.isEmpty();
    }

    public void pasteMultiSelected(String destDir) {
        ArrayList<String> params = new ArrayList<>();
        params.add(destDir);
        params.addAll(multiSelectData);
        // Emptied before the task starts, so pressing paste again does not copy the same items
        // twice.
        multiSelectData.clear();
        start(COPY, params.toArray(new String[0]));
    }

    public void cancelTasks() {
        // Loops over a copy so the list is not changed while it is walked; it is cleared
        // afterwards, and each later onCancelled removal is then a no-op.
        for (SearchTask task : new ArrayList<>(tasks)) {
            task.cancel(true);
        }
        tasks.clear();
    }

    /** The rows picked in multi-select (full paths). */
    public final class Selection {
        public final ArrayList<String> paths = new ArrayList<>();

        /**
         * remove returns false when the path was not picked, so a tap adds it; each path is held
         * at most once.
         */
        void toggle(String path) {
            if (!paths.remove(path)) {
                paths.add(path);
            }
            // Redraws rows so the selected background follows the change.
            adapter.notifyDataSetChanged();
        }

        /** Drops the picked rows; with endMode also leaves multi-select and hides the hidden menu. */
        public void clear(boolean endMode) {
            // With endMode false the mode stays on and only the picks are dropped.
            paths.clear();
            if (endMode) {
                multiSelect = false;
                fragment().updateHiddenMenu(false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView detail;
        final View menu;

        RowHolder(View row) {
            super(row);
            icon = row.findViewById(R.id.explorer_row_icon);
            name = row.findViewById(R.id.explorer_row_name);
            detail = row.findViewById(R.id.explorer_row_detail);
            menu = row.findViewById(R.id.explorer_row_menu);
        }
    }

    public final class Adapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final RowHolder holder = new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.explorer_row, parent, false));
            // Listeners are set once per holder; getAdapterPosition looks up the row at tap time,
            // so a recycled holder acts on its current row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    open(holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showMenu(view, holder.getAdapterPosition());
                    return true;
                }
            });
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMenu(view, holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            String name = dataSource.get(position);
            File file = new File(fileModel.getCurrentDir(), name);
            holder.name.setText(name);
            if (file.isDirectory()) {
                // list() is null for unreadable folders, which then show 0 items.
                String[] children = file.list();
                holder.icon.setImageResource(R.drawable.ic_action_file_folder);
                holder.detail.setText(context.getString(R.string.explorer_items, children == null ? 0 : children.length));
            } else {
                holder.icon.setImageResource(name.toLowerCase(Locale.ROOT).endsWith(".zip") ? R.drawable.ic_action_zip : R.drawable.ic_action_file);
                holder.detail.setText(Formatter.formatShortFileSize(context, file.length()));
            }
            // Compared by full path, built the same way toggle's paths are built in open, so
            // picked rows stay highlighted as they are redrawn.
            holder.itemView.setBackgroundColor(context.getResources().getColor(
                    selectionMode.paths.contains(file.getPath()) ? R.color.explorer_selected : android.R.color.transparent));
        }

        @Override
        public int getItemCount() {
            return dataSource.size();
        }
    }

    /**
     * One background operation of the given kind: SEARCH (term, from the current folder down),
     * COPY (destDir, sources...; moves when deleteAfterCopy was set), DELETE (paths...),
     * ZIP (path), UNZIP (archive, destDir).
     */
    public final class SearchTask extends AsyncTask<String, Void, ArrayList<String>> {
        private final int type;
        /**
         * Captured once: a COPY task takes the move flag and resets it, so only the paste after a
         * move deletes its sources.
         */
        private final boolean move;
        /**
         * The folder current when the task was built; search starts here and showHits trims hit
         * paths against it, even if the user has navigated since.
         */
        private final File searchRoot;
        /**
         * Set on the background thread and read later in onPostExecute for the result dialog.
         */
        private String term;
        /** What could not be done (names), for COPY/DELETE/ZIP/UNZIP. */
        private final ArrayList<String> failed = new ArrayList<>();

        public SearchTask(int type) {
            this.type = type;
            this.move = type == COPY && deleteAfterCopy;
            this.searchRoot = new File(fileModel.getCurrentDir());
            if (type == COPY) {
                deleteAfterCopy = false;
            }
            tasks.add(this);
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            // Only SEARCH fills this list; the other kinds report through failed and return it
            // empty.
            ArrayList<String> hits = new ArrayList<>();
            switch (type) {
                case SEARCH:
                    term = params[0];
                    search(searchRoot, term.toLowerCase(Locale.ROOT), hits);
                    break;
                case COPY:
                    File destDir = new File(params[0]);
                    // Stops early on cancel; sources not reached are then not added to failed.
                    for (int i = 1; i < params.length && !isCancelled(); i++) {
                        File src = new File(params[i]);
                        File target = new File(destDir, src.getName());
                        // Fails when the target name already exists or when a folder would be
                        // copied into itself. The added "/" makes the check exact: src "/sdcard/A"
                        // and dest "/sdcard/A/B" fail, while dest "/sdcard/AB" passes.
                        // Short-circuiting means a move deletes the source only after its copy
                        // succeeded.
                        boolean done = !target.exists() && !(destDir.getPath() + "/").startsWith(src.getPath() + "/")
                                && copy(src, target) && (!move || fileModel.deleteFile(src.getPath()) == 0);
                        if (!done) {
                            failed.add(src.getName());
                        }
                    }
                    break;
                case DELETE:
                    // Each path is deleted independently; one failure does not stop the rest.
                    for (String path : params) {
                        if (fileModel.deleteFile(path) != 0) {
                            failed.add(new File(path).getName());
                        }
                    }
                    break;
                case ZIP:
                    // The archive goes next to the source: "/sdcard/Docs" becomes
                    // "/sdcard/Docs.zip".
                    if (!zip(new File(params[0]), new File(params[0] + ".zip"))) {
                        failed.add(new File(params[0]).getName());
                    }
                    break;
                case UNZIP:
                    if (!unzip(new File(params[0]), new File(params[1]))) {
                        failed.add(new File(params[0]).getName());
                    }
                    break;
                default:
            }
            return hits;
        }

        @Override
        protected void onCancelled(ArrayList<String> hits) {
            // A cancelled task only unregisters: no relist, no label reset and no failure toast.
            tasks.remove(this);
        }

        @Override
        protected void onPostExecute(final ArrayList<String> hits) {
            tasks.remove(this);
            if (type == SEARCH) {
                showHits(hits);
                return;
            }
            // After any paste, even a partly failed one, the held label and the paste button are
            // cleared.
            if (type == COPY) {
                detailLabel.setText("");
                fragment().setDetailHighlight(false);
                setPasteShown(false);
            }
            if (!failed.isEmpty()) {
                // The names print in list form, e.g. "[a.txt, b]".
                toast(R.string.explorer_failed, failed.toString());
            }
            relist();
        }

        private void showHits(final ArrayList<String> hits) {
            if (hits.isEmpty()) {
                toast(R.string.explorer_search_none, term);
                return;
            }
            CharSequence[] names = new CharSequence[hits.size()];
            for (int i = 0; i < names.length; i++) {
                // Drops the root and its separator: root "/sdcard" and hit "/sdcard/Docs/a.txt"
                // show as "Docs/a.txt".
                names[i] = hits.get(i).substring(searchRoot.getPath().length() + 1);
            }
            new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                    .setTitle(context.getString(R.string.explorer_search_title, hits.size(), term))
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the folder that holds the hit.
                            updateDirectory(fileModel.getNextDir(new File(hits.get(which)).getParent(), true));
                        }
                    })
                    .show();
        }

        /**
         * Depth-first: a matching folder is listed and also searched, while hidden entries, when
         * hidden files are off, are neither listed nor entered. Unreadable folders give null and
         * are skipped.
         */
        private void search(File dir, String lowerTerm, ArrayList<String> hits) {
            File[] children = dir.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (isCancelled()) {
                    return;
                }
                if (!fileModel.hiddenFiles && child.getName().startsWith(".")) {
                    continue;
                }
                if (child.getName().toLowerCase(Locale.ROOT).contains(lowerTerm)) {
                    hits.add(child.getPath());
                }
                if (child.isDirectory()) {
                    search(child, lowerTerm, hits);
                }
            }
        }

        /** Copies a file, or a folder with its contents, to target (which must not exist). */
        private boolean copy(File src, File target) {
            // For a folder, mkdir fails if the target exists, and the children are copied one by
            // one; a failure or cancel returns false and leaves the partial copy in place.
            if (src.isDirectory()) {
                File[] children = src.listFiles();
                if (children == null || !target.mkdir()) {
                    return false;
                }
                for (File child : children) {
                    if (isCancelled() || !copy(child, new File(target, child.getName()))) {
                        return false;
                    }
                }
                return true;
            }
            try {
                InputStream in = new FileInputStream(src);
                try {
                    // pipe closes the output stream; the finally closes the input even if the copy
                    // throws.
                    pipe(in, new FileOutputStream(target), true);
                } finally {
                    in.close();
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        private boolean zip(File src, File target) {
            // Refuses a missing source or an existing archive, so an archive is never overwritten.
            if (!src.exists() || target.exists()) {
                return false;
            }
            try {
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target));
                try {
                    addToZip(out, src, src.getName());
                } finally {
                    out.close();
                }
                return true;
            } catch (IOException e) {
                // Removes the partly written archive so a failed zip leaves nothing behind.
                target.delete();
                return false;
            }
        }

        /**
         * Entry names start with the source's own name, e.g. "Docs/" then "Docs/a.txt"; folders
         * become "/"-ended entries with no data.
         */
        private void addToZip(ZipOutputStream out, File file, String entryName) throws IOException {
            if (file.isDirectory()) {
                out.putNextEntry(new ZipEntry(entryName + "/"));
                out.closeEntry();
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        addToZip(out, child, entryName + "/" + child.getName());
                    }
                }
                return;
            }
            out.putNextEntry(new ZipEntry(entryName));
            InputStream in = new FileInputStream(file);
            try {
                // closeOut is false because the zip stream must stay open for the following
                // entries; only the current entry is closed.
                pipe(in, out, false);
            } finally {
                in.close();
            }
            out.closeEntry();
        }

        /** Extracts every entry under destDir as named. */
        private boolean unzip(File archive, File destDir) {
            try {
                ZipInputStream in = new ZipInputStream(new FileInputStream(archive));
                try {
                    // A cancel stops before the next entry, keeping the files already written.
                    for (ZipEntry entry = in.getNextEntry(); entry != null && !isCancelled(); entry = in.getNextEntry()) {
                        // Each entry is placed under destDir by its stored name, and file entries
                        // get their parent folders created first.
                        File target = new File(destDir, entry.getName());
                        if (entry.isDirectory()) {
                            target.mkdirs();
                        } else {
                            target.getParentFile().mkdirs();
                            // ZipInputStream reads return -1 at the end of the current entry, so
                            // this copies one entry; closeOut closes only the file stream.
                            pipe(in, new FileOutputStream(target), true);
                        }
                    }
                } finally {
                    in.close();
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Copies in 8192-byte chunks until read returns -1; with closeOut the output is closed
         * even when a read or write throws.
         */
        private void pipe(InputStream in, OutputStream out, boolean closeOut) throws IOException {
            try {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            } finally {
                if (closeOut) {
                    out.close();
                }
            }
        }
    }
}
