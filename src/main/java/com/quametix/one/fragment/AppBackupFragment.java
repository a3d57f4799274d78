/*
 * Lists the device's user-installed apps and copies the APK of each entry marked enabled into
 * backupPath on external storage, optionally sending the copies with an ACTION_SEND_MULTIPLE
 * intent. loadApps fills installedApps, the sorted appItems and the backupFiles list of APKs
 * already saved; onCreate calls it so that onCreateView can read those lists. A backup button
 * click shows a progress dialog and starts BackupRunnable on a new thread. That thread reports
 * back through handler messages (0 for progress text, 1 for completion), which run on the thread
 * that built the handler, and it sets the backedUp and copyFailed flags that the completion branch
 * reads. shareAfterBackup is set on the UI thread before the thread starts.
 */
package com.quametix.one.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.adapter.AppBackupAdapter;
import com.quametix.one.model.PackageEntry;
import com.quametix.one.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class AppBackupFragment extends Fragment implements View.OnClickListener {
    /**
     * Built once, when the class loads, from the external storage root; it ends with a slash so
     * file names are appended directly, as in the copy loop and the snackbar text.
     */
    public static final String backupPath = Environment.getExternalStorageDirectory() + "/QuameTix/AppBackup/";
    private final String logTag = "AppFragment";
    private final int actionBackup = 0;
    private final int actionBackupShare = 1;
    private final int flagMask = 0x00000080;
    /**
     * Sorted wrappers of installedApps; the adapter and each BackupRunnable receive this list
     * object, and the runnable copies only entries whose enabled flag is set.
     */
    private ArrayList<PackageEntry> appItems;
    private ArrayList<ApplicationInfo> installedApps;
    private AppBackupAdapter adapter;
    private PackageManager packageManager;
    private RecyclerView recyclerView;
    private TextView installAppsText;
    private TextView fileCountText;
    private TextView backupLabel;
    private ImageButton backupAllButton;
    private ImageButton backupShareButton;
    private ImageButton selectAllButton;
    private boolean allSelected = false;
    private boolean backedUp = false;
    private boolean copyFailed = false;
    private boolean shareAfterBackup = false;
    private ProgressDialog progressDialog;
    /**
     * Paths of .apk files found under backupPath; collectApkFiles adds to it and scanBackupFiles
     * clears it, and its size feeds the backup count label.
     */
    private ArrayList<String> backupFiles = new ArrayList<>();
    private SwipeRefreshLayout refreshLayout;

    /**
     * Handler that updates the progress dialog and UI elements during backup
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper the handler bound to when it was constructed, so the worker
            // thread never touches views itself; message 0 carries the progress text in obj, and
            // message 1 is sent once at the end of each run.
            switch (msg.what) {
                case 0: // progress dialog update
                    progressDialog.setMessage((String) msg.obj);
                    break;
                case 1: // completed
                    progressDialog.cancel();
                    if (backedUp) {
                        // A run with a failed copy says so instead of reporting success.
                        ((UtilityActivity) getActivity()).showSnackbarAction(recyclerView, getResources().getString(copyFailed ? R.string.app_backup_failed : R.string.app_backedup_here) + backupPath, 1, "Show");
                        // Rescans so the label counts the APKs just written.
                        scanBackupFiles();
                        backupLabel.setText(getResources().getString(R.string.backup_apps) + backupFiles.size());
                    } else {
                        ((UtilityActivity) getActivity()).showSnackbar(recyclerView, getResources().getString(R.string.please_select_any_item));
                    }
                    break;
            }
        }
    };

    /**
     * Walks the folder depth first, adding every path that ends in .apk to the backupFiles field.
     * The recursive call's return value is ignored because it adds to that same list, and the list
     * is never cleared here, so scanBackupFiles clears it first. A missing or unreadable folder
     * makes listFiles return null, and nothing is added.
     */
    private ArrayList<String> collectApkFiles(File folder) {
        File[] items = folder.listFiles();
        if (((items != null) && (items.length > 0))) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].isDirectory()) {
                    collectApkFiles(items[i]);
                } else {
                    if (items[i].getName().endsWith(".apk")) {
                        backupFiles.add(items[i].getPath());
                    }
                }
            }
        }

        return backupFiles;
    }

    /**
     * Load apps from device
     */
    private void loadApps() {
        installedApps = new ArrayList<>();
        packageManager = getActivity().getPackageManager();
        // filterInstalledApps appends to installedApps, so the fresh list above must exist before
        // this call.
        filterInstalledApps();

        this.appItems = new ArrayList<>();
        for (ApplicationInfo ai : installedApps) {
            PackageEntry item = new PackageEntry();
            item.appInfo = ai;
            appItems.add(item);
        }

        // Orders rows by displayed label, ignoring case, so "alpha" sorts before "Beta"; each
        // comparison asks the package manager for both labels.
        Collections.sort(this.appItems, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                PackageEntry a1 = (PackageEntry) o1;
                PackageEntry a2 = (PackageEntry) o2;

                String name1 = packageManager.getApplicationLabel(a1.appInfo).toString();
                String name2 = packageManager.getApplicationLabel(a2.appInfo).toString();

                return name1.compareToIgnoreCase(name2);
            }
        });

        // Stored as a static on UtilityActivity, which onCreateView shows in fileCountText; the
        // guard skips the activity call while the fragment is detached.
        UtilityActivity.appCount = appItems.size();
        if (getActivity() != null)
            ((UtilityActivity)getActivity()).refreshCounts();

        scanBackupFiles();
    }

    /**
     * Recursively scan for backup files
     */
    private void scanBackupFiles() {
        this.backupFiles.clear();
        collectApkFiles(new File(AppBackupFragment.backupPath));
    }

    /**
     * Filter out system apps.
     */
    private void filterInstalledApps() {
        // GET_UNINSTALLED_PACKAGES also returns packages that were removed with their data kept.
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ApplicationInfo app : apps) {
            // Keeps an app only if it is neither a system app nor an updated system app and its
            // flags are not all zero; an ordinary user app with FLAG_HAS_CODE set passes.
            if ((((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) && ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) && (app.flags != 0))) {
                installedApps.add(app);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        switch (id) {
            case R.id.backup_button_all:
                // Set on the UI thread before the worker starts, which then reads it.
                shareAfterBackup = false;
                // Indeterminate and not cancelable, so it stays up until message 1 cancels it.
                progressDialog = ProgressDialog.show(getActivity(),
                        getResources().getString(R.string.backing_up_app), "", true, false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                new Thread(new BackupRunnable(this.appItems)).start();
                break;
            case R.id.btnBackupShare:
                shareAfterBackup = true;
                progressDialog = ProgressDialog.show(getActivity(),
                        getResources().getString(R.string.backing_and_sharing),
                        "", true, false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                new Thread(new BackupRunnable(this.appItems)).start();

                break;
            case R.id.select_all_button:
                // Each press flips between selecting and clearing all rows, and the icon then
                // shows the action the next press will take.
                this.allSelected = !this.allSelected;
                adapter.selectAll(this.allSelected);
                if (this.allSelected) {
                    selectAllButton.setImageResource(R.drawable.ic_action_communication_clear_all);
                } else {
                    selectAllButton.setImageResource(R.drawable.ic_action_content_select_all);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here, before onCreateView, which reads installedApps, backupFiles, appItems and
        // packageManager.
        loadApps();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_app_backup, container, false);

        installAppsText = (TextView) v.findViewById(R.id.install_apps);
        backupLabel = (TextView) v.findViewById(R.id.backup_label);

        backupAllButton = (ImageButton) v.findViewById(R.id.backup_button_all);
        backupShareButton = (ImageButton) v.findViewById(R.id.btnBackupShare);
        selectAllButton = (ImageButton) v.findViewById(R.id.select_all_button);
        fileCountText = (TextView) v.findViewById(R.id.fileCount);

        backupAllButton.setOnClickListener(this);
        backupShareButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);

        recyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);

        installAppsText.setText(getResources().getString(R.string.install_apps) + this.installedApps.size());
        backupLabel.setText(getResources().getString(R.string.backup_apps) + this.backupFiles.size());
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.appRefreshLayout);

        // Setting swipe refresh
        refreshLayout.setColorSchemeResources(R.color.accent, R.color.GREEN, R.color.BLUE_LIGHT);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh is disabled while loadApps runs synchronously on the UI thread. The
                // adapter is then pointed at the new appItems, because loadApps replaces that list
                // instead of refilling it.
                refreshLayout.setEnabled(false);
                loadApps();
                adapter.apps = appItems;
                adapter.notifyDataSetChanged();

                installAppsText.setText(getResources().getString(R.string.install_apps) + installedApps.size());
                backupLabel.setText(getResources().getString(R.string.backup_apps) + backupFiles.size());

                refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(false);
            }
        });

        // Setting up recycler view
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        this.adapter = new AppBackupAdapter(getActivity(), this.appItems, packageManager);
        recyclerView.setAdapter(adapter);

        // Shows the static count that loadApps set.
        fileCountText.setText("" + UtilityActivity.appCount);

        return v;
    }

    /**
     * Copies the APKs of enabled entries on a worker thread; it is constructed on the UI thread in
     * onClick, where the constructor creates the target folders.
     */
    private final class BackupRunnable implements Runnable {
        private File backupDir;
        private ArrayList<PackageEntry> apps;
        private byte[] buffer;

        public BackupRunnable(ArrayList<PackageEntry> apps) {
            // mkdir creates only one level, so the QuameTix folder is made before the AppBackup
            // folder inside it.
            this.backupDir = new File(backupPath);
            this.apps = apps;
            // The copy moves 256 bytes per read, so a 10,000-byte APK takes 40 reads that return
            // data before read returns -1.
            this.buffer = new byte[256];
            File dir = new File(Environment.getExternalStorageDirectory() + "/QuameTix/");
            if (!dir.exists()) {
                dir.mkdir();
                backupDir.mkdir();
            } else {
                if (!backupDir.exists()) {
                    backupDir.mkdir();
                }
            }
        }

        /**
         * Read source dir of selected apps and send progress information
         */
        @Override
        public void run() {
            // Reset on each run so that a previous run's result does not carry into this run's
            // completion message.
            AppBackupFragment.this.backedUp = false;
            AppBackupFragment.this.copyFailed = false;
            final int count = this.apps.size();
            // Counted up front so the progress text can show the total before all copies are done.
            int selected = 0;
            for (PackageEntry entry : this.apps) {
                if (entry.enabled) {
                    selected++;
                }
            }
            int copied = 0;
            ArrayList<Uri> files = new ArrayList<>();
            for (int i = 0; i < count; i++) {

                String resoucePath;
                // Any selected entry sets backedUp, even if its copy then fails; a failed copy sets
                // copyFailed and is left out of the share.
                if (apps.get(i).enabled) {
                    AppBackupFragment.this.backedUp = true;
                    resoucePath = apps.get(i).appInfo.sourceDir;

                    String appName = apps.get(i).appInfo.packageName;
                    Logger.log(logTag, "source_dir:" + resoucePath + " out_file:"
                            + appName);

                    // Named by package name, so backing up the same app again overwrites the
                    // earlier file, because FileOutputStream truncates an existing file.
                    String targetPath = backupPath + appName + ".apk";

                    // Both streams are closed by the try, also when the copy fails partway.
                    try (FileOutputStream out = new FileOutputStream(targetPath);
                         BufferedInputStream in = new BufferedInputStream(
                                 new FileInputStream(resoucePath))) {
                        // out1 wraps out, so closing out1 flushes and closes the underlying stream
                        // as well.
                        BufferedOutputStream out1 = new BufferedOutputStream(out);
                        int len = 0;
                        while ((len = in.read(buffer, 0,
                                buffer.length)) != -1) {
                            out1.write(buffer, 0, len);
                        }

                        out1.flush();
                        in.close();
                        out1.close();

                        Message msg = new Message();
                        msg.what = 0;
                        // Counts the copies made against the selected entries; with 2 of 5 entries
                        // selected the first copy reports "1 out of 2".
                        msg.obj = ++copied + " out of " + selected + " apps backed up";
                        handler.sendMessage(msg);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        AppBackupFragment.this.copyFailed = true;
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                        AppBackupFragment.this.copyFailed = true;
                        continue;
                    }

                    // Reached only after a successful copy, because each catch skips ahead with
                    // continue.
                    if (AppBackupFragment.this.shareAfterBackup) {
                        files.add(Uri.fromFile(new File(targetPath)));
                    }
                }
            }
            // Nothing is shared when no APK was copied.
            if (AppBackupFragment.this.shareAfterBackup && !files.isEmpty()) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                sharingIntent.setType("*/*");
                sharingIntent.putParcelableArrayListExtra(
                        android.content.Intent.EXTRA_STREAM, files);

                // startActivity is called from this worker thread, before message 1 is sent.
                AppBackupFragment.this.getActivity().startActivity(sharingIntent);
            }
            // Sent on every run, even when nothing is selected, so the dialog always closes; the
            // handler then chooses its message by backedUp.
            handler.sendEmptyMessage(1);
        }
    }
}
