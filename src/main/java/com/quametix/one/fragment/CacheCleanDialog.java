/*
 * Shows the entries of one CacheJob as checkable rows in a dialog and, after a confirmation,
 * deletes the checked files in a background task. newInstance stores the job in the arguments, and
 * onCreateView reads it back and builds a CleanAdapter, whose constructor expands the job into the
 * shared items list with one CacheJob per path or per AppItem. Row checkboxes write the selected
 * flag into those entries, and the clean button checks that at least one entry is selected before
 * asking for confirmation. CleanTask deletes the selected files and adds their sizes to
 * cleanedBytes, and onPostExecute passes that total to the host, which must be an AnalyserActivity
 * because CleanTask casts getActivity() to it.
 */
package com.quametix.one.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quametix.one.R;
import com.quametix.one.activity.AnalyserActivity;
import com.quametix.one.fileops.CacheRemover;
import com.quametix.one.model.AppItem;
import com.quametix.one.model.CacheJob;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public final class CacheCleanDialog extends AppCompatDialogFragment {
    /**
     * Flat list of rows built by CleanAdapter; each entry holds either a file or an AppItem plus
     * its own selected flag, which the checkbox listeners set and CleanTask reads.
     */
    ArrayList<CacheJob> items = new ArrayList<>();
    private Button cancelButton;
    private Button cleanButton;
    private RecyclerView recyclerView;
    private CleanAdapter adapter;
    private CacheJob item;
    private CacheRemover cacheCleaner = new CacheRemover();
    /**
     * Total bytes of the files deleted in the current clean; written on the worker thread and read
     * in onPostExecute.
     */
    long cleanedBytes = 0;

    /**
     * The job rides in the arguments under "job", so a dialog the system recreates gets it back;
     * "count" is always 0.
     */
    public static CacheCleanDialog newInstance(CacheJob job) {
        CacheCleanDialog dialogFrag = new CacheCleanDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("count", 0);
        bundle.putSerializable("job", job);
        dialogFrag.setArguments(bundle);
        return dialogFrag;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        View v = inflater
                .inflate(R.layout.dialogfragment, container, false);
        // Read back from the arguments set in newInstance.
        this.item = (CacheJob) getArguments().getSerializable("job");

        getDialog().setTitle(this.item.packageName);
        // getIdentifier returns 0 when the platform has no such id; the null checks below skip the
        // styling whenever a lookup finds no view.
        int divierId = getActivity().getResources().getIdentifier(
                "titleDivider", "id", "android");
        int titleId = getActivity().getResources().getIdentifier(
                "title", "id", "android");
        TextView textView = (TextView) getDialog()
                .findViewById(titleId);

        if (null != textView) {
            textView.setTextColor(getActivity().getResources().getColor(
                    R.color.accent));
            textView.setText(this.item.packageName);
        }
        View divider = getDialog().findViewById(
                divierId);

        if (null != divider)
            divider.setBackgroundColor(getActivity().getResources().getColor(
                    R.color.accent));

        cancelButton = (Button) v.findViewById(R.id.btnAnalyzeCancel);
        cleanButton = (Button) v.findViewById(R.id.btnAnalyzeClean);

        this.recyclerView = (RecyclerView) v.findViewById(R.id.dialogRecyclerView);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        // Building the adapter also fills items from this job.
        this.adapter = new CleanAdapter(this.item);
        this.recyclerView.setAdapter(adapter);

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One checked row is enough to offer the confirmation; with none checked, a toast
                // is shown and nothing is deleted.
                boolean cleanable = false;

                for (CacheJob item : items) {
                    if (item.selected) {
                        cleanable = true;
                        break;
                    }
                }

                if (cleanable) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                    adb.setTitle("Warning");
                    adb.setMessage("Are you sure you want to clean this files?");
                    adb.setCancelable(false);
                    adb.setPositiveButton("Clean", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A new task is made for each confirmation, because an AsyncTask
                            // instance can run only once.
                            new CleanTask().execute();
                        }
                    });
                    adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = adb.create();
                    alertDialog.show();
                } else {
                    Toast.makeText(getContext(), "Please select any item to clean.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CacheCleanDialog.this.dismiss();
            }
        });

        return v;
    }

    /**
     * Rows are drawn from the outer items list, not from item, which only keeps the job that was
     * passed in.
     */
    final class CleanAdapter extends RecyclerView.Adapter {

        private CacheJob item;

        public CleanAdapter(CacheJob item) {
            this.item = item;

            // A job with paths gives one file row per path, and its items are then ignored; only a
            // job with null paths uses its AppItems, one row each. When both are null, items is
            // left unchanged.
            if (item.paths != null) {
                for (String path : item.paths) {
                    items.add(new CacheJob(new File(path), null));
                }
            } else if (item.items != null) {
                for (AppItem ai : item.items) {
                    items.add(new CacheJob(null, ai));
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CleanViewHolder viewHolder = (CleanViewHolder) holder;

            // A row with a file shows that file's name, length and path; any other row is an
            // AppItem row.
            if (items.get(position).file != null) {
                File item = items.get(position).file;
                viewHolder.nameText.setText(item.getName());
                viewHolder.sizeText.setText("App Size: " + StorageUtils.formatFileSize(item.length()));
                viewHolder.packageText.setText(item.getPath());

                viewHolder.checkBox.setChecked(items.get(position).selected);
                // The tag is this same list entry, so job.selected and
                // items.get(position).selected below set one and the same flag; position is the
                // value captured at bind time.
                viewHolder.checkBox.setTag(items.get(position));
                Logger.log("onBindViewHolder", "position:" + position + "isSelected:" + items.get(position).selected);
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cb = (CheckBox) view;
                        CacheJob job = (CacheJob) cb.getTag();

                        job.selected = cb.isChecked();
                        items.get(position).selected = cb.isChecked();
                        Logger.log("onBindViewHolder", "onCheckedChanged position:" + position + "isSelected:" + cb.isChecked());
                    }
                });

                // An empty listener, so tapping the row itself does nothing and only the checkbox
                // changes selection.
                viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // do nothing
                    }
                });
            } else {
                AppItem item = items.get(position).item;

                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageDrawable(item.icon);
                viewHolder.nameText.setText(item.name);
                // The size shown is the AppItem's timestamp field, formatted as a file size.
                viewHolder.sizeText.setText("Cache Size: " + StorageUtils.formatFileSize(item.timestamp));
                viewHolder.packageText.setText(item.path);

                viewHolder.checkBox.setChecked(items.get(position).selected);
                viewHolder.checkBox.setTag(items.get(position));
                Logger.log("onBindViewHolder", "position:" + position + "isSelected:" + items.get(position).selected);
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox cb = (CheckBox) view;
                        CacheJob job = (CacheJob) cb.getTag();

                        job.selected = cb.isChecked();
                        items.get(position).selected = cb.isChecked();
                        Logger.log("onBindViewHolder", "onCheckedChanged position:" + position + "isSelected:" + cb.isChecked());
                    }
                });

                viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // do nothing
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated without a parent, so the root's layout_ attributes in the XML are not
            // applied and the layout manager supplies the row's layout params.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dialog_clean_item, null);
            RecyclerView.ViewHolder viewHolder = new CleanViewHolder(v);
            return viewHolder;
        }

        public final class CleanViewHolder extends RecyclerView.ViewHolder {

            FrameLayout rowLayout;
            public TextView nameText;
            public TextView sizeText;
            public TextView packageText;
            public ImageView icon;
            public CheckBox checkBox;

            public CleanViewHolder(View itemView) {
                super(itemView);
                this.rowLayout = (FrameLayout) itemView.findViewById(R.id.app_row);
                this.icon = (ImageView) itemView.findViewById(R.id.imvAppIcon);
                this.nameText = (TextView) itemView.findViewById(R.id.tvAppName);
                this.sizeText = (TextView) itemView.findViewById(R.id.tvPackageSize);
                this.packageText = (TextView) itemView.findViewById(R.id.tvPackageName);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.chkSelected);
            }
        }
    }

    /**
     * The deletion runs in doInBackground on a worker thread, while onPreExecute and onPostExecute
     * run on the UI thread before and after it.
     */
    private final class CleanTask extends AsyncTask {

        private CleanTask() {
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // Reset before each run so the total counts only this clean.
            cleanedBytes = 0;
            ((AnalyserActivity) getActivity()).startWaveAnimation();
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {

        }

        @Override
        protected final void onPostExecute(Object o) {
            // Clears all rows, checked or not, since the dialog is dismissed right after.
            items.clear();
            adapter.notifyDataSetChanged();
            ((AnalyserActivity) getActivity()).onCleanCompleted(cleanedBytes);

            CacheCleanDialog.this.dismiss();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            ArrayList remove = new ArrayList();

            for (CacheJob job : items) {
                // App rows have no file, so only checked file rows are measured and deleted.
                if (job.selected && job.file != null) {
                    remove.add(job);
                    // The length is read before deleteFile is called, because File.length returns
                    // 0 for a file that no longer exists; checked files of 1,000 and 500 bytes add
                    // 1,500.
                    cleanedBytes += job.file.length();
                    cacheCleaner.deleteFile(job.file.getPath());
                }
            }
            return remove;
        }
    }
}
