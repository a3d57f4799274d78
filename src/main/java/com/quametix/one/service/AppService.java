/*
 * Measures the cache size of every installed app and asks the package manager to free app caches,
 * reporting to a ScanListener. A client binds through LocalBinder, sets scanListener, then
 * executes a ScanTask or calls startCleaning, which runs a CleanTask. Each task blocks its
 * background thread on a CountDownLatch until the package manager's callback answers, for at most
 * ANSWER_SECONDS. The two tasks share totalSize: ScanTask zeroes it and adds each measured cache
 * to it, and CleanTask zeroes it after a successful clean. ScanTask clears scanning when it
 * finishes, and CleanTask clears cleaning.
 */
package com.quametix.one.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.quametix.one.model.AppItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Bound service that measures other apps' caches through the package manager and asks it to free
 * them. Callbacks to the ScanListener run on the main thread.
 */
public class AppService extends Service {

    public interface ScanListener {
        void onScanStarted();

        /**
         * current is the zero-based index of the app being measured and max is the number of
         * installed apps, so ten apps report 0 through 9 and never 10.
         */
        void onScanProgress(int current, int max);

        void onScanFinished(List<AppItem> apps);

        void onCleanStarted();

        /**
         * The context passed is this service.
         */
        void onCleanFinished(Context context, boolean success);
    }

    public class LocalBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    /** How long to wait for the package manager's answer. */
    private static final long ANSWER_SECONDS = 30;

    /**
     * Clients read and write these fields directly.
     */
    public ScanListener scanListener;
    public boolean scanning;
    public boolean cleaning;
    /** Cache bytes of the apps found by the last scan. */
    public long totalSize;
    /** Name of the app being measured. */
    public String scanLabel;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Static and independent of the service's state; true only when WRITE_EXTERNAL_STORAGE has
     * been granted.
     */
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void startCleaning() {
        // cleaning is set before the task is queued, so a caller that reads it right after this
        // call sees true.
        cleaning = true;
        new CleanTask().execute();
    }

    public class ScanTask extends AsyncTask<Void, Integer, List<AppItem>> {
        @Override
        protected void onPreExecute() {
            // totalSize is zeroed on the main thread before doInBackground starts adding to it, so
            // it holds only this scan's apps.
            totalSize = 0;
            if (scanListener != null) {
                scanListener.onScanStarted();
            }
        }

        @Override
        protected List<AppItem> doInBackground(Void... params) {
            PackageManager packageManager = getPackageManager();
            List<ApplicationInfo> installed = packageManager.getInstalledApplications(0);
            List<AppItem> apps = new ArrayList<>();
            for (int i = 0; i < installed.size(); i++) {
                ApplicationInfo info = installed.get(i);
                // scanLabel is written before publishProgress, so a listener that reads it during
                // onScanProgress sees the app just reached, or a later one.
                scanLabel = packageManager.getApplicationLabel(info).toString();
                publishProgress(i, installed.size());
                long cache = cacheSize(packageManager, info.packageName);
                // Apps whose cache is zero are left out, as are apps whose measurement failed or
                // timed out, because cacheSize returns 0 for them.
                if (cache > 0) {
                    apps.add(new AppItem(info.packageName, scanLabel, packageManager.getApplicationIcon(info), cache));
                    totalSize += cache;
                }
            }
            return apps;
        }

        /** The package's cache bytes (internal and external), 0 when the package manager gives none. */
        private long cacheSize(PackageManager packageManager, String packageName) {
            // A one-element array lets the anonymous callback hand back its result. It stays 0
            // when the callback reports failure or gives no stats.
            final long[] size = new long[1];
            final CountDownLatch answered = new CountDownLatch(1);
            // The stats arrive through a callback on another thread, so the latch makes this
            // method wait for the answer before returning.
            packageManager.getPackageSizeInfo(packageName, new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                    if (succeeded && stats != null) {
                        size[0] = stats.cacheSize + stats.externalCacheSize;
                    }
                    answered.countDown();
                }
            });
            try {
                // await returns once the callback counts down or 30 seconds pass. Its boolean
                // result is ignored, so after a timeout the method returns whatever size holds,
                // normally 0.
                answered.await(ANSWER_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so that later code on this thread can see it.
                // The method then returns the size gathered so far.
                Thread.currentThread().interrupt();
            }
            return size[0];
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (scanListener != null) {
                scanListener.onScanProgress(values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(List<AppItem> apps) {
            scanning = false;
            if (scanListener != null) {
                scanListener.onScanFinished(apps);
            }
        }
    }

    private class CleanTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (scanListener != null) {
                scanListener.onCleanStarted();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This uses the same latch-and-array pattern as cacheSize.
            final boolean[] freed = new boolean[1];
            final CountDownLatch answered = new CountDownLatch(1);
            try {
                // Asking for more than the device holds makes the package manager clear every app's cache.
                getPackageManager().freeStorageAndNotify(Long.MAX_VALUE, new IPackageDataObserver.Stub() {
                    @Override
                    public void onRemoveCompleted(String packageName, boolean succeeded) {
                        freed[0] = succeeded;
                        answered.countDown();
                    }
                });
                // The result is true only if the answer came within 30 seconds and reported
                // success. A timeout gives false.
                return answered.await(ANSWER_SECONDS, TimeUnit.SECONDS) && freed[0];
            } catch (SecurityException e) {
                // Only the system may clear other apps' caches on newer Android versions.
                return false;
            } catch (InterruptedException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            cleaning = false;
            // totalSize is reset only on success, so after a failed clean it still holds the last
            // scan's total.
            if (success) {
                totalSize = 0;
            }
            if (scanListener != null) {
                scanListener.onCleanFinished(AppService.this, success);
            }
        }
    }
}
