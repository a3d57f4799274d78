package com.quametix.one.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.activity.MasterSettingActivity;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.service.BackgroundService;
import com.quametix.one.utils.StoragePaths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the launcher as the team's tests need it (storage access granted, every page added), and
 * reads its lists and snackbars.
 */
public final class HomeTestSupport {
    private HomeTestSupport() {
    }

    /** Launches UtilityActivity with the intent (or none) and lets its page timer and scans run. */
    public static UtilityActivity start(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Background tasks run at once on the calling thread; their results arrive via the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A launch starts a fresh process on a device: StoragePaths computes its roots once per
        // process, so point the ones the pages scan by default at this test's storage.
        File root = Environment.getExternalStorageDirectory();
        StoragePaths.externalRootPath = root.getPath();
        StoragePaths.externalRootDirs = StoragePaths.storageRootDirs = new File[]{root};
        StoragePaths.sdCardDcimDirs = new File[]{root, StoragePaths.sdCardDcimDirs[1]};
        // (Robolectric keeps its public folders apart from the storage root; a device has them inside.)
        StoragePaths.dcimDirs = new File[]{new File(root, Environment.DIRECTORY_DCIM)};
        StoragePaths.downloadDirs = new File[]{new File(root, Environment.DIRECTORY_DOWNLOADS)};
        // The device's storage: 4 GB internal, 1 GB of it free (4096-byte blocks).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 250000, 250000);
        ShadowStatFs.registerStats(root, 1000000, 250000, 250000);
        MasterSettingActivity.settingsStale = true;
        // The host's part: the scan service that the activity binds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundService.class),
                Robolectric.buildService(BackgroundService.class).create().get().onBind(null));
        UtilityActivity activity = Robolectric.buildActivity(UtilityActivity.class, intent).setup().get();
        // The page timer (4.5 s), then the scan and its replay, one category a second (8 s).
        idle(14000);
        return activity;
    }

    /** Launches the app, lets its timer add every page and shows the given one. */
    public static UtilityActivity openPage(int page) {
        UtilityActivity activity = start(null);
        activity.viewPager.setCurrentItem(page);
        idle(1000);
        return activity;
    }

    /** A page's grid, laid out. */
    public static RecyclerView grid(View page, int id) {
        idle(100);
        return page.findViewById(id);
    }

    /** The cell of a grid (or row of a list) whose nameId label shows this name. */
    public static View cell(RecyclerView grid, int nameId, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(nameId);
            if (label != null && label.getText().toString().equals(name)) return grid.getChildAt(i);
        }
        throw new AssertionError("no cell " + name);
    }

    /** The rows of a list, laid out 480 px wide and tall enough for every row to be bound. */
    public static List<View> laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** Runs the main looper while background threads work, until done holds (at most about 12 s). */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(5);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The file count in a page's header. */
    public static String count(View page) {
        return ((TextView) page.findViewById(R.id.fileCount)).getText().toString();
    }

    /** The text of the snackbar added last in this view's window, or null when none shows. */
    public static String snackbar(View view) {
        // A snackbar still showing slides out (250 ms) before the next one is added.
        idle(1000);
        return snackbarText(view.getRootView());
    }

    private static String snackbarText(View view) {
        String text = view.getId() == R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String inner = snackbarText(((ViewGroup) view).getChildAt(i));
            if (inner != null) text = inner;
        }
        return text;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Writes a file of the given size under the external storage (folders made as needed). */
    public static File make(String path, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }
}
