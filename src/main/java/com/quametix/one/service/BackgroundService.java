/*
 * Walks shared storage in one background pass, sorting every file into media categories and junk
 * categories, and also lists the non-system installed packages. Progress is sent through
 * publishProgress in two shapes. A single value is the percent of top-level entries done, which
 * goes to listener. Two values are a category and its running count, which go to scanCallback.
 * onPostExecute runs on the main thread. It stores the task's lists in the service's public
 * fields, builds the media jobs and the non-empty junk jobs, then notifies listener before
 * scanCallback.
 */
package com.quametix.one.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.quametix.one.R;
import com.quametix.one.model.CacheJob;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Bound service that walks the device's storage once per ScanTask. It reports the media
 * categories to a ScanCallback (UtilityActivity) and the junk categories to a ScanListener
 * (AnalyserActivity), to whichever is set; all callbacks run on the main thread.
 */
public class BackgroundService extends Service {

    /** Media scan client. Categories: 1 images, 2 music, 3 videos, 4 documents, 5 downloads, 6 apps. */
    public interface ScanCallback {
        void onScanStarted();

        void onScanProgressUpdated(long type, long count, long storageId);

        /** One CacheJob per category 1..5: count is the category, paths the files found. */
        void onScanCompleted(List<CacheJob> results);

        /** Called after onScanCompleted: the client drops the service's lists. */
        void clearServiceData();
    }

    /** Junk analysis client. Categories: 0 downloads, 1 Bluetooth, 2 obsolete APKs, 3 compressed, 5 thumbnail cache. */
    public interface ScanListener {
        void onScanStarted();

        void onScanProgress(int percent);

        void onCategoryUpdated(long cleanableSize, long category, long totalSize);

        void onScanFinished();

        /** The non-empty junk categories, as an ArrayList. */
        void onAnalysisCompleted(List<CacheJob> items);
    }

    public class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    /**
     * These lists are matched against the lower-cased text after a file name's last dot.
     */
    private static final List<String> IMAGES = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp");
    private static final List<String> MUSIC = Arrays.asList("mp3", "ogg", "mid");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "avi", "mkv", "3gp", "mpeg");
    private static final List<String> DOCUMENTS = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "txt", "java");
    private static final List<String> COMPRESSED = Arrays.asList("zip", "rar", "7z", "gz", "tar");

    public ScanCallback scanCallback;
    public boolean scanStarted;
    public ScanListener listener;
    public boolean isScanning;
    /**
     * These fields are replaced only in onPostExecute, with the lists of the scan that just
     * finished.
     */
    public ArrayList<String> imageList, musicList, videoList, documentList, downloadList, appList, folderList;
    /**
     * scanJobs holds the five media jobs and resultList holds the junk jobs of the last scan.
     */
    public List<CacheJob> scanJobs, resultList;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class ScanTask extends AsyncTask<Void, Long, Void> {
        /**
         * Each task fills its own lists, so the service's fields are not touched from the
         * background thread while a scan runs.
         */
        private final ArrayList<String> images = new ArrayList<>(), music = new ArrayList<>(), videos = new ArrayList<>(),
                documents = new ArrayList<>(), downloads = new ArrayList<>(), apps = new ArrayList<>(), folders = new ArrayList<>();
        private final ArrayList<String> junkDownloads = new ArrayList<>(), bluetooth = new ArrayList<>(), apks = new ArrayList<>(),
                archives = new ArrayList<>(), thumbnails = new ArrayList<>();
        /**
         * cleanableSize sums the selected junk categories and totalSize sums every junk category.
         * Both are built up in category during onPostExecute.
         */
        private long cleanableSize, totalSize;

        @Override
        protected void onPreExecute() {
            if (scanCallback != null) {
                scanCallback.onScanStarted();
            }
            if (listener != null) {
                listener.onScanStarted();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // listFiles gives null for an unreadable directory. The walk is then skipped, but the
            // app list is still built.
            File[] top = Environment.getExternalStorageDirectory().listFiles();
            if (top != null) {
                for (int i = 0; i < top.length; i++) {
                    String name = top[i].getName();
                    // Only a top-level folder whose name equals Environment.DIRECTORY_DOWNLOADS
                    // counts as downloads. The bluetooth match ignores case, and its flag passes
                    // down to every file below that folder.
                    boolean isDownload = name.equals(Environment.DIRECTORY_DOWNLOADS);
                    walk(top[i], isDownload, !isDownload && name.equalsIgnoreCase("bluetooth"), false);
                    // The progress value is computed in long arithmetic. With 3 top-level entries
                    // it gives 33, 66 and 100. A single value routes it to
                    // listener.onScanProgress.
                    publishProgress((long) (i + 1) * 100 / top.length);
                }
            }
            for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
                // Packages with FLAG_SYSTEM set are skipped.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    apps.add(info.packageName);
                }
            }
            // The two values 6 and the package count go to scanCallback as the app category. It is
            // reported once, after the walk.
            publishProgress(6L, (long) apps.size());
            return null;
        }

        /**
         * Recurses depth-first and records every directory in folders. The download and bluetooth
         * flags come from the top-level entry. inThumbnails turns on at any folder named exactly
         * .thumbnails and stays on for everything below it.
         */
        private void walk(File file, boolean inDownloads, boolean inBluetooth, boolean inThumbnails) {
            if (file.isDirectory()) {
                folders.add(file.getPath());
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        walk(child, inDownloads, inBluetooth, inThumbnails || child.getName().equals(".thumbnails"));
                    }
                }
                return;
            }
            String path = file.getPath();
            String name = file.getName().toLowerCase(Locale.ROOT);
            // With no dot, lastIndexOf gives -1, so the substring starts at 0 and the extension is
            // the whole name: README gives readme, and a.tar.gz gives gz.
            String extension = name.substring(name.lastIndexOf('.') + 1);
            // Files under .thumbnails are kept out of the media categories, so cached previews are
            // not listed as images.
            if (!inThumbnails) {
                if (IMAGES.contains(extension)) {
                    found(1, images, path);
                } else if (MUSIC.contains(extension)) {
                    found(2, music, path);
                } else if (VIDEOS.contains(extension)) {
                    found(3, videos, path);
                } else if (DOCUMENTS.contains(extension)) {
                    found(4, documents, path);
                }
            }
            // Every file under the downloads folder also goes to category 5, even when it was
            // already counted as media.
            if (inDownloads) {
                found(5, downloads, path);
            }
            // Each file goes to one junk category at most, so that none is counted twice.
            if (inThumbnails) {
                thumbnails.add(path);
            } else if (extension.equals("apk")) {
                apks.add(path);
            } else if (COMPRESSED.contains(extension)) {
                archives.add(path);
            } else if (inBluetooth) {
                bluetooth.add(path);
            } else if (inDownloads) {
                junkDownloads.add(path);
            }
        }

        /** Adds a non-empty junk category to results and reports the running sizes. */
        private void category(ArrayList<CacheJob> results, long code, ArrayList<String> paths, int name, int icon, boolean selected) {
            // Sizes are read from disk here, on the main thread, at the end of the scan. A file
            // deleted since the walk adds 0.
            long size = 0;
            for (String path : paths) {
                size += new File(path).length();
            }
            // An empty category is left out of results. The listener is still called for it, with
            // the running sizes unchanged.
            if (!paths.isEmpty()) {
                CacheJob job = new CacheJob(icon, getString(name), getString(R.string.junk_files_count, paths.size()), size, selected);
                // The job shares the task's list rather than a copy of it.
                job.paths = paths;
                results.add(job);
            }
            // Worked example: thumbnails of 100 and 60 bytes (selected), no bluetooth files, an
            // APK of 5000 (selected), a download of 3000 and an archive of 400 give a cleanable
            // size of 5160 and a total of 8560.
            cleanableSize += selected ? size : 0;
            totalSize += size;
            if (listener != null) {
                listener.onCategoryUpdated(cleanableSize, code, totalSize);
            }
        }

        /**
         * Runs on the background thread. The two values it publishes route the new count to
         * scanCallback.
         */
        private void found(long type, ArrayList<String> list, String path) {
            list.add(path);
            publishProgress(type, (long) list.size());
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // The number of values separates the percent messages from the category counts.
            if (values.length == 1) {
                if (listener != null) {
                    listener.onScanProgress(values[0].intValue());
                }
            } else if (scanCallback != null) {
                // The storageId is always 0 here.
                scanCallback.onScanProgressUpdated(values[0], values[1], 0);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            imageList = images;
            musicList = music;
            videoList = videos;
            documentList = documents;
            downloadList = downloads;
            appList = apps;
            folderList = folders;
            // The list order gives counts 1 to 5, matching ScanCallback's images, music, videos,
            // documents and downloads. Apps, category 6, get no job.
            List<ArrayList<String>> media = Arrays.asList(images, music, videos, documents, downloads);
            ArrayList<CacheJob> jobs = new ArrayList<>();
            for (int i = 0; i < media.size(); i++) {
                CacheJob job = new CacheJob();
                job.count = i + 1;
                job.paths = media.get(i);
                jobs.add(job);
            }
            scanJobs = jobs;
            ArrayList<CacheJob> results = new ArrayList<>();
            // resultList is assigned before category fills the same list, so it ends up holding
            // every non-empty junk job.
            resultList = results;

            // The screen refreshes its headline on categories 0 and 3 only, so these come last,
            // when cleanableSize holds every selected category.
            category(results, 5, thumbnails, R.string.thumbnail_cache, R.drawable.ic_junk_thumbnail, true);
            category(results, 1, bluetooth, R.string.blutooth, R.drawable.ic_junk_bluetooth, false);
            category(results, 2, apks, R.string.obsolete_apk_files, R.drawable.ic_junk_apk, true);
            category(results, 0, junkDownloads, R.string.downloads, R.drawable.ic_junk_download, false);
            category(results, 3, archives, R.string.compressed_files, R.drawable.ic_junk_compressed, false);
            // Both clients can be set at once, and listener is notified first.
            if (listener != null) {
                listener.onScanFinished();
                listener.onAnalysisCompleted(results);
            }
            // isScanning is cleared after the listener's callbacks and before scanCallback's.
            isScanning = false;
            if (scanCallback != null) {
                scanCallback.onScanCompleted(jobs);
                scanCallback.clearServiceData();
            }
        }
    }
}
