/*
 * Drives AppService through one scan and two cleaning rounds inside Robolectric and checks what it
 * reports to its scan listener. A shadow package manager answers storage-freeing requests using a
 * static flag. The Listener records each callback. addApp registers fake packages whose cache
 * sizes the scan adds up per app. The test sets the flag before each startCleaning call, then
 * waits with runUntil on listener fields that stay null until the matching callback arrives.
 */
package com.quametix.one.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quametix.one.home.HomeTestSupport.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import com.quametix.one.model.AppItem;
import com.quametix.one.service.AppService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppServiceTest.AnsweringPackageManager.class)
public class AppServiceTest {

    /** The host's part: Robolectric's package manager never answers freeStorageAndNotify; this one answers `freed`. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class AnsweringPackageManager extends ShadowApplicationPackageManager {
        /**
         * Static so the test can reach the shadow that Robolectric creates; set it before each
         * startCleaning call.
         */
        public static boolean freed;

        @Implementation
        protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
            try {
                // Answers at once, on the calling thread, with the flag as the success value and a
                // null package name.
                observer.onRemoveCompleted(null, freed);
            } catch (RemoteException e) {
                // The shadowed method declares no checked exception, so a RemoteException is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /** CleanerFragment's part. */
    static class Listener implements AppService.ScanListener {
        final List<String> events = new ArrayList<>();
        /**
         * These stay null until the scan or the clean finishes, which is what runUntil polls for.
         */
        List<AppItem> apps;
        Boolean cleaned;

        public void onScanStarted() { events.add("started"); }
        public void onScanProgress(int current, int max) { events.add(current + "/" + max); }
        public void onScanFinished(List<AppItem> apps) { this.apps = apps; }
        public void onCleanStarted() { events.add("clean"); }
        public void onCleanFinished(Context context, boolean success) { cleaned = success; }
    }

    /**
     * Registers an installed package whose stats carry internal and external cache sizes, which
     * the scan adds together per app.
     */
    private static void addApp(AppService service, String packageName, long cache, long externalCache) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(packageName);
        stats.cacheSize = cache;
        stats.externalCacheSize = externalCache;
        shadowOf(service.getPackageManager()).addPackage(info, stats);
    }

    @Test
    public void scanListsAppsWithCacheAndCleanReportsThePackageManagersAnswer() throws Exception {
        AppService service = ((AppService.LocalBinder) Robolectric.buildService(AppService.class)
                .create().get().onBind(new Intent())).getService();
        // Cache sizes are 1000+24=1024, 0+2000=2000 and 0+0. The last app has nothing to free and
        // is left out of the scan result.
        addApp(service, "com.example.cached", 1000, 24);
        addApp(service, "com.example.other", 0, 2000);
        addApp(service, "com.example.empty", 0, 0);
        final Listener listener = new Listener();
        service.scanListener = listener;
        // Set before the task runs; the assertion after the wait shows the task clears it when
        // done.
        service.scanning = true;
        service.new ScanTask().execute();
        runUntil(() -> listener.apps != null);

        assertFalse(service.scanning);
        assertEquals("started", listener.events.get(0));
        assertTrue(listener.events.get(1).startsWith("0/"));
        assertEquals(2, listener.apps.size());
        long total = 0;
        for (AppItem app : listener.apps) {
            // Each AppItem carries its package name in path and its summed cache in timestamp, so
            // the expected values are 1024 and 2000, totalling 3024.
            assertEquals(app.path.equals("com.example.cached") ? 1024 : 2000, app.timestamp);
            total += app.timestamp;
        }
        assertEquals(3024, total);
        assertEquals(3024, service.totalSize);

        AnsweringPackageManager.freed = false;
        // Cleaning runs asynchronously: the flag is up right after the call and down once the
        // listener hears the answer.
        service.startCleaning();
        assertTrue(service.cleaning);
        runUntil(() -> listener.cleaned != null);
        assertFalse(listener.cleaned);
        assertFalse(service.cleaning);
        // A refused clean leaves the stored total unchanged.
        assertEquals(3024, service.totalSize);

        // Reset so the wait below sees the second answer rather than the first.
        listener.cleaned = null;
        AnsweringPackageManager.freed = true;
        service.startCleaning();
        runUntil(() -> listener.cleaned != null);
        assertTrue(listener.cleaned);
        // A successful clean drops the total to zero, and each of the two rounds logged one clean
        // start.
        assertEquals(0, service.totalSize);
        assertEquals(2, listener.events.stream().filter("clean"::equals).count());
    }
}
