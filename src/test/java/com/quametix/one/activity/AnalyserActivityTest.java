/*
 * Robolectric tests of AnalyserActivity running against a real BackgroundService. setUp writes
 * five files of known sizes under external storage and registers the service's binder, so the
 * activity's bind reaches it. Each test starts the activity, waits for the analysis rows, then
 * checks the category rows, the size labels, selection sums, confirmation dialogs, cleaning, the
 * per-row file dialog and its state after recreation.
 */
package com.quametix.one.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quametix.one.home.HomeTestSupport.laidOut;
import static com.quametix.one.home.HomeTestSupport.runUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.service.BackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyserActivityTest {
    private Application app;
    private File thumb1, thumb2, apk, download, zip;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The sizes fix every expected number. The two thumbnails total 160 B. Selected by default
        // are 160 + 5000 = 5160 B, shown as 5.04 KB. All five total 8560 B, shown as 8.36 KB.
        thumb1 = write("DCIM/.thumbnails/t1.jpg", 100);
        thumb2 = write("DCIM/.thumbnails/t2.jpg", 60);
        apk = write("Download/setup.apk", 5000);
        download = write("Download/report.pdf", 3000);
        zip = write("Download/photos.zip", 400);
        Intent intent = new Intent(app, BackgroundService.class);
        // The service is created directly and its binder handed to the shadow application. The
        // activity's bindService then connects to this instance.
        IBinder binder = Robolectric.buildService(BackgroundService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), binder);
    }

    private static File write(String path, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // mkdirs creates the folders that each path names, such as DCIM/.thumbnails and Download.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Started as the home tile starts it; returns once the analysis rows are shown. */
    private AnalyserActivity startAndAnalyse() throws InterruptedException {
        final AnalyserActivity activity = Robolectric.buildActivity(AnalyserActivity.class,
                new Intent(app, AnalyserActivity.class)).setup().get();
        // Returns once the analysis list has at least one row on screen.
        runUntil(() -> ((RecyclerView) activity.findViewById(R.id.analyserRecycleView)).getChildCount() > 0);
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Rows by category name, all of them laid out. */
    private static Map<String, View> rows(RecyclerView list) {
        return rows(list, R.id.tvItemName);
    }

    private static Map<String, View> rows(RecyclerView list, int nameId) {
        // LinkedHashMap keeps the rows in on-screen order, which the first test's joined string
        // depends on.
        Map<String, View> rows = new LinkedHashMap<>();
        for (View row : laidOut(list)) {
            rows.put(text(row, nameId), row);
        }
        return rows;
    }

    private static CheckBox box(AnalyserActivity activity, String category) {
        return rows(activity.findViewById(R.id.analyserRecycleView)).get(category).findViewById(R.id.chkSelected);
    }

    private static void answer(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The main looper is idled after the click so that work posted by the button runs before
        // the caller asserts.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void analysisListsTheCategoriesAndCleansTheSelectedOnes() throws Exception {
        AnalyserActivity activity = startAndAnalyse();

        Map<String, View> rows = rows(activity.findViewById(R.id.analyserRecycleView));
        StringBuilder shown = new StringBuilder();
        for (Map.Entry<String, View> row : rows.entrySet()) {
            shown.append(row.getKey()).append(": ").append(text(row.getValue(), R.id.tvSubItemName)).append(", ")
                    .append(((CheckBox) row.getValue().findViewById(R.id.chkSelected)).isChecked()).append("; ");
        }
        // No Bluetooth file exists, so that empty category has no row. Thumbnail cache and APK
        // rows are checked because their categories are created as selected.
        assertEquals("Thumbnail cache: 2 files, true; Obsolete APK files: 1 files, true; "
                + "Downloads: 1 files, false; Compressed files: 1 files, false; ", shown.toString());
        assertEquals("Analysis completed", text(activity.getWindow().getDecorView(), R.id.tvAnalysing));
        assertEquals("5.04", text(activity.getWindow().getDecorView(), R.id.tvTotalFileScan));
        assertEquals("KB", text(activity.getWindow().getDecorView(), R.id.tvTotalFileScanSize));
        assertEquals("Total: 8.36 KB", text(activity.getWindow().getDecorView(), R.id.tvTotalSize));
        assertEquals("Clean (5.04 KB)", activity.cleanButton.getText().toString());

        // Cleaning is expected to delete the files of the checked categories only.
        activity.cleanButton.performClick();
        runUntil(() -> activity.finishButton.getVisibility() == View.VISIBLE);

        assertFalse(thumb1.exists());
        assertFalse(thumb2.exists());
        assertFalse(apk.exists());
        assertTrue(download.exists());
        assertTrue(zip.exists());
        // The 5160 B freed is shown as 5.04 KB.
        assertEquals("5.04", text(activity.getWindow().getDecorView(), R.id.tvReleaseMemorySize));
        assertEquals("KB", text(activity.getWindow().getDecorView(), R.id.tvReleaseMemoryUnit));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.analyserRecycleView)).getAdapter().getItemCount());
    }

    @Test
    public void selectionSumsAndUserFileCategoriesAskFirst() throws Exception {
        AnalyserActivity activity = startAndAnalyse();
        // A row reused for another category leaves the category it showed as it was.
        RecyclerView list = activity.findViewById(R.id.analyserRecycleView);
        // The thumbnail row's holder is rebound to position 2 and back. The unchanged label shows
        // that rebinding does not alter any category's selection.
        RecyclerView.ViewHolder reused = list.getChildViewHolder(rows(list).get("Thumbnail cache"));
        list.getAdapter().bindViewHolder(reused, 2);
        assertEquals("Clean (5.04 KB)", activity.cleanButton.getText().toString());
        list.getAdapter().bindViewHolder(reused, 0);

        // Checking Downloads asks for confirmation first, so the label stays the same until Yes is
        // pressed. After that the selection is 5160 + 3000 = 8160 B, shown as 7.97 KB.
        box(activity, "Downloads").setChecked(true);
        assertEquals("Clean (5.04 KB)", activity.cleanButton.getText().toString());
        assertEquals(app.getString(R.string.download_by_you),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Clean 7.97 KB", activity.cleanButton.getText().toString());

        box(activity, "Compressed files").setChecked(true);
        // Declining the dialog unchecks the box and leaves the sum as it was.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(box(activity, "Compressed files").isChecked());
        assertEquals("Clean 7.97 KB", activity.cleanButton.getText().toString());

        box(activity, "Obsolete APK files").setChecked(false);
        // Unchecking the APK leaves 8160 - 5000 = 3160 B, shown as 3.09 KB. Unchecking Downloads
        // then leaves the 160 B of thumbnails.
        assertEquals("Clean 3.09 KB", activity.cleanButton.getText().toString());
        box(activity, "Downloads").setChecked(false);
        assertEquals("Clean 160 B", activity.cleanButton.getText().toString());
        box(activity, "Thumbnail cache").setChecked(false);
        assertEquals("Clean 0 MB", activity.cleanButton.getText().toString());

        activity.cleanButton.performClick();
        // With nothing selected, Clean shows a toast instead of cleaning.
        assertEquals(app.getString(R.string.any_item_to_clean), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowDialogCleansOnlyTheCheckedFiles() throws Exception {
        final AnalyserActivity activity = startAndAnalyse();
        // Tapping a row opens a DialogFragment tagged with the category name. Idling the looper
        // lets the dialog show.
        rows(activity.findViewById(R.id.analyserRecycleView)).get("Thumbnail cache").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Thumbnail cache");
        Map<String, View> files = rows(dialog.getView().findViewById(R.id.dialogRecyclerView), R.id.tvAppName);
        // A TreeSet sorts the names, so the check does not depend on the order of the listing.
        assertEquals("[t1.jpg, t2.jpg]", new java.util.TreeSet<>(files.keySet()).toString());
        // Only t1.jpg is deleted afterwards, so clicking t2.jpg's box leaves that file out of the
        // clean.
        files.get("t2.jpg").findViewById(R.id.chkSelected).performClick();
        dialog.getView().findViewById(R.id.btnAnalyzeClean).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        runUntil(() -> activity.finishButton.getVisibility() == View.VISIBLE);

        assertFalse(thumb1.exists());
        assertTrue(thumb2.exists());
        assertTrue(apk.exists());
        // Only t1.jpg's 100 bytes are freed.
        assertEquals("100", text(activity.getWindow().getDecorView(), R.id.tvReleaseMemorySize));
        assertEquals("B", text(activity.getWindow().getDecorView(), R.id.tvReleaseMemoryUnit));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Thumbnail cache"));
    }

    @Test
    public void rowDialogShowsItsFilesAgainAfterRecreation() throws Exception {
        ActivityController<AnalyserActivity> controller = Robolectric.buildActivity(AnalyserActivity.class,
                new Intent(app, AnalyserActivity.class)).setup();
        runUntil(() -> ((RecyclerView) controller.get().findViewById(R.id.analyserRecycleView)).getChildCount() > 0);
        rows(controller.get().findViewById(R.id.analyserRecycleView)).get("Thumbnail cache").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // After recreation, the fragment manager restores the dialog, and it must list the same
        // two files again.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("Thumbnail cache");
        Map<String, View> files = rows(dialog.getView().findViewById(R.id.dialogRecyclerView), R.id.tvAppName);
        assertEquals("[t1.jpg, t2.jpg]", new java.util.TreeSet<>(files.keySet()).toString());
    }
}
