/*
 * Tests the cache cleaner screen against a fake package list. setUp registers three apps with
 * 3000, 1024 and 0 bytes of cache and binds a real AppService instance, so the activity and the
 * test share one service. Each test starts CleanerActivity, waits until the scan shows the clean
 * button, then reads the list, texts, toasts and preferences. The cases cover the listing and its
 * size formatting, cleaning all, both sort orders, a cache too large for an int, cleaning on
 * startup, and cleaning once storage permission is granted.
 */
package com.quametix.one.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quametix.one.home.HomeTestSupport.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.activity.CleanerActivity;
import com.quametix.one.service.AppService;
import com.quametix.one.services.AppServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppServiceTest.AnsweringPackageManager.class)
public class CleanerFragmentTest {

    private Application app;
    private AppService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppServiceTest.AnsweringPackageManager.freed = true;
        addApp("com.example.zulu", "Zulu", 3000);
        addApp("com.example.alpha", "Alpha", 1024);
        addApp("com.example.empty", "Empty", 0);
        Intent intent = new Intent(app, AppService.class);
        // The service is created and bound by hand to capture its instance. Registering the same
        // binder with the shadow application makes the activity's bindService receive it, so
        // service.totalSize and service.scanning reflect what the screen did.
        android.os.IBinder binder = Robolectric.buildService(AppService.class, intent).create().get().onBind(intent);
        service = ((AppService.LocalBinder) binder).getService();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class), binder);
    }

    private void addApp(String packageName, String label, long cache) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        // The cache size goes on PackageStats, which addPackage stores together with the package.
        // nonLocalizedLabel gives the visible name without a resource lookup.
        PackageStats stats = new PackageStats(packageName);
        stats.cacheSize = cache;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
    }

    /** Started as the home tile starts it; returns once the scan has finished. */
    private CleanerActivity startAndScan() throws InterruptedException {
        final CleanerActivity activity = Robolectric.buildActivity(CleanerActivity.class,
                new Intent(app, CleanerActivity.class)).setup().get();
        // The clean button turns visible only after the scan ends, so waiting for it marks
        // completion; the extra 100 ms lets UI updates posted after that point run.
        runUntil(() -> activity.findViewById(R.id.cleanCacheBtn).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static String text(CleanerActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The header's total and the app names of the rows, in order. */
    private static List<String> rows(CleanerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows with a title view are read as app rows. A row without one is read as the
            // header, which yields its total, unit and status texts, as in "3.93 KB Scan
            // completed".
            rows.add(row.findViewById(R.id.title) != null ? text(row, R.id.title) + " " + text(row, R.id.tvSubTitle)
                    : text(row, R.id.tvTotalFileScanCache) + " " + text(row, R.id.tvTotalFileScanCacheSize) + " " + text(row, R.id.progressAppName));
        }
        return rows;
    }

    private static void waitForToast(String text) throws InterruptedException {
        runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scanListsAppCachesUnderTheTotalAndCleanAllFreesThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CleanerActivity activity = startAndScan();

        int apps = app.getPackageManager().getInstalledApplications(0).size();
        // The progress text ends one below the total: with 4 installed apps it reads "Scanning 3
        // of 4", and the percentage uses integer division, 3 * 100 / 4 = 75.
        assertEquals("Scanning " + (apps - 1) + " of " + apps, text(activity, R.id.progressBarText));
        assertEquals("Scanning " + (apps - 1) * 100 / apps + "%", text(activity, R.id.progressCachePercent));
        // Sizes are shown in units of 1024 bytes with up to two decimals: 3000 / 1024 gives 2.93,
        // 1024 gives 1, and the total of 4024 gives 3.93. Empty has no cache and gets no row, and
        // the default order puts the largest cache first.
        assertEquals(List.of("3.93 KB Scan completed", "Zulu 2.93 KB cache to clean", "Alpha 1 KB cache to clean"), rows(activity));
        Button clean = activity.findViewById(R.id.cleanCacheBtn);
        assertEquals("Clean all (3.93 KB)", clean.getText().toString());

        clean.performClick();
        waitForToast("Cache cleaned");
        // The freed amount shown after cleaning equals the scanned total; the service total drops
        // to 0 and the list is emptied.
        assertEquals("3.93", text(activity, R.id.tvReleaseMemorySize));
        assertEquals("KB", text(activity, R.id.tvReleaseMemoryUnit));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(0, service.totalSize);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sortMenuSavesTheOrderAndShowsTheOtherChoice() throws Exception {
        CleanerActivity activity = startAndScan();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The sort item for the order already in use is hidden, so at start the cache-size item is
        // hidden.
        assertFalse(toolbar.getMenu().findItem(R.id.action_sort_by_cache_size).isVisible());

        // performIdentifierAction returns true when the toolbar menu handled the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_sort_by_app_name, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(List.of("3.93 KB Scan completed", "Alpha 1 KB cache to clean", "Zulu 2.93 KB cache to clean"), rows(activity));
        // The chosen order persists as the string APP_NAME under sort_by_key in the default
        // preferences.
        assertEquals("APP_NAME", PreferenceManager.getDefaultSharedPreferences(app).getString("sort_by_key", null));
        assertFalse(toolbar.getMenu().findItem(R.id.action_sort_by_app_name).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_sort_by_cache_size).isVisible());
    }

    @Test
    public void cacheSizeOrderPutsACacheOver2GbFirst() throws Exception {
        // 3L << 30 is 3,221,225,472 bytes, more than Integer.MAX_VALUE, so this checks that
        // cache-size order still ranks such a value first. Index 1 is the first app row after the
        // header, shown as 3 GB.
        addApp("com.example.big", "Big", 3L << 30);
        assertEquals("Big 3 GB cache to clean", rows(startAndScan()).get(1));
    }

    @Test
    public void cleanOnStartupCleansWithoutScanningAndNeverCloses() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both keys set, building the activity starts a clean at once; commit writes the
        // values before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("clean_on_app_startup_key", true).putBoolean("exit_after_clean_key", true).commit();
        CleanerActivity activity = Robolectric.buildActivity(CleanerActivity.class,
                new Intent(app, CleanerActivity.class)).setup().get();

        waitForToast("Cache cleaned");
        // No scan ran, so the list and the clean button stay hidden and only the finish button
        // shows. The service is not scanning, and on this path exit_after_clean_key does not
        // finish the activity.
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cleanCacheBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCacheFinish).getVisibility());
        assertFalse(service.scanning);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cleanAfterPermissionGrantShowsFreedSizeAndExitsWhenSet() throws Exception {
        // WRITE_EXTERNAL_STORAGE is not granted in this test, so the click requests it instead of
        // cleaning.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("exit_after_clean_key", true).commit();
        CleanerActivity activity = startAndScan();

        ((Button) activity.findViewById(R.id.cleanCacheBtn)).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is handed straight to the fragment with request code 0. The freed size shows
        // at once, and after the toast the activity finishes because exit_after_clean_key is set.
        activity.getSupportFragmentManager().findFragmentById(R.id.cleaner_fragment).onRequestPermissionsResult(0,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("3.93", text(activity, R.id.tvReleaseMemorySize));
        assertEquals("KB", text(activity, R.id.tvReleaseMemoryUnit));
        waitForToast("Cache cleaned");
        assertTrue(activity.isFinishing());
    }
}
