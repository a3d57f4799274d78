/*
 * Runs BackgroundService's scan task over files placed in Robolectric's external storage and
 * checks what both attached clients hear. The scan callback receives media counts for categories 1
 * to 5 and their path lists. The scan listener receives progress, one line per junk category with
 * running cleanable and total sizes, and the final item list. Each test waits on the task's
 * future, then idles the main looper so that callbacks posted there are delivered before any
 * assertion.
 */
package com.quametix.one.services;

import static com.quametix.one.services.CacheRemoverTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.quametix.one.R;
import com.quametix.one.model.CacheJob;
import com.quametix.one.service.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    /** UtilityActivity's part. */
    static class Callback implements BackgroundService.ScanCallback {
        final List<String> events = new ArrayList<>();
        List<CacheJob> results;

        public void onScanStarted() { events.add("started"); }
        /**
         * Logged as type:count, so "1:2" means category 1 held two files at that report.
         */
        public void onScanProgressUpdated(long type, long count, long storageId) { events.add(type + ":" + count); }
        public void onScanCompleted(List<CacheJob> results) { this.results = results; events.add("completed"); }
        public void clearServiceData() { events.add("cleared"); }
    }

    /** AnalyserActivity's part. */
    static class Listener implements BackgroundService.ScanListener {
        final List<String> events = new ArrayList<>();
        List<CacheJob> items;

        public void onScanStarted() { events.add("started"); }
        public void onScanProgress(int percent) { events.add(percent + "%"); }
        /**
         * Logged as category:cleanable/total, matching the strings in the assertions.
         */
        public void onCategoryUpdated(long cleanable, long category, long total) { events.add(category + ":" + cleanable + "/" + total); }
        public void onScanFinished() { events.add("finished"); }
        public void onAnalysisCompleted(List<CacheJob> items) { this.items = items; events.add("completed"); }
    }

    @Test
    public void reportsMediaCategoriesAndJunkCategoriesToEachClient() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Sizes are in bytes. The junk files use 100, 20, 5000, 3000 and 400, so every running sum
        // below is distinct.
        file(root, "DCIM/a.jpg", 1, 1000L);
        File thumb = file(root, "DCIM/.thumbnails/t.jpg", 100, 1000L);
        File song = file(root, "Music/s.mp3", 1, 1000L);
        File clip = file(root, "Movies/v.mp4", 1, 1000L);
        File doc = file(root, "Documents/d.txt", 1, 1000L);
        File received = file(root, "bluetooth/b.jpg", 20, 1000L);
        File pdf = file(root, "Download/x.pdf", 3000, 1000L);
        File zip = file(root, "Download/y.zip", 400, 1000L);
        File apk = file(root, "Download/setup.apk", 5000, 1000L);

        BackgroundService service = ((BackgroundService.LocalBinder) Robolectric.buildService(BackgroundService.class)
                .create().get().onBind(new Intent())).getService();
        Callback callback = new Callback();
        Listener listener = new Listener();
        service.scanCallback = callback;
        service.listener = listener;
        // Marked as scanning before the task runs; a check below shows the task clears it.
        service.isScanning = true;
        AsyncTask<Void, ?, ?> task = service.new ScanTask().execute(new Void[0]);
        // Blocks until the background work ends; idling the main looper then runs the callbacks it
        // posted.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        // UtilityActivity: categories 1..5 with their paths, counts on the way, then its data is released.
        assertEquals("started", callback.events.get(0));
        // Images count two, the DCIM picture and the bluetooth one. The picture under .thumbnails
        // is not counted, so "1:3" never appears. Category 5 holds the pdf, the zip and the apk.
        assertTrue(callback.events.containsAll(List.of("1:2", "2:1", "3:1", "4:1", "5:3")));
        assertFalse(callback.events.contains("1:3"));
        assertEquals(List.of("completed", "cleared"), callback.events.subList(callback.events.size() - 2, callback.events.size()));
        List<List<String>> paths = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // The count field of result i equals i+1, so results arrive ordered by category 1 to
            // 5. Paths are sorted so the comparison does not depend on listing order.
            assertEquals(i + 1, callback.results.get(i).count);
            List<String> sorted = new ArrayList<>(callback.results.get(i).paths);
            Collections.sort(sorted);
            paths.add(sorted);
        }
        assertEquals(List.of(List.of(root + "/DCIM/a.jpg", received.getPath()), List.of(song.getPath()), List.of(clip.getPath()),
                List.of(doc.getPath()), List.of(apk.getPath(), pdf.getPath(), zip.getPath())), paths);

        // AnalyserActivity: progress to 100 %, each junk category with the running selected and total sizes.
        assertEquals("started", listener.events.get(0));
        assertTrue(listener.events.contains("100%"));
        // Categories arrive in the order 5, 1, 2, 0, 3. Cleanable adds only selected items, while
        // total adds all of them: thumbnails 100 (selected) gives 100/100, bluetooth 20 gives
        // 100/120, apk 5000 (selected) gives 5100/5120, downloads 3000 gives 5100/8120, and
        // compressed 400 gives 5100/8520.
        assertEquals(List.of("5:100/100", "1:100/120", "2:5100/5120", "0:5100/8120", "3:5100/8520", "finished", "completed"),
                listener.events.subList(listener.events.size() - 7, listener.events.size()));
        assertFalse(service.isScanning);
        assertTrue(listener.items instanceof ArrayList);
        // Rows are name, path, size and selected, in the same order as the category lines above;
        // only thumbnails and obsolete apks start selected.
        String[][] expected = {
                {service.getString(R.string.thumbnail_cache), thumb.getPath(), "100", "true"},
                {service.getString(R.string.blutooth), received.getPath(), "20", "false"},
                {service.getString(R.string.obsolete_apk_files), apk.getPath(), "5000", "true"},
                {service.getString(R.string.downloads), pdf.getPath(), "3000", "false"},
                {service.getString(R.string.compressed_files), zip.getPath(), "400", "false"}};
        assertEquals(expected.length, listener.items.size());
        for (int i = 0; i < expected.length; i++) {
            CacheJob job = listener.items.get(i);
            assertEquals(expected[i][0], job.packageName);
            assertEquals(List.of(expected[i][1]), job.paths);
            assertEquals(Long.parseLong(expected[i][2]), job.size);
            assertEquals(Boolean.parseBoolean(expected[i][3]), job.selected);
            // Each category held one file here, hence the same label on every item.
            assertEquals("1 files", job.label);
            assertTrue(job.type != 0);
        }
    }

    @Test
    public void emptyJunkCategoriesAreReportedButNotListed() throws Exception {
        BackgroundService service = ((BackgroundService.LocalBinder) Robolectric.buildService(BackgroundService.class)
                .create().get().onBind(new Intent())).getService();
        Listener listener = new Listener();
        service.listener = listener;
        // With no files and no scan callback set, the scan still runs with only the listener
        // attached.
        service.new ScanTask().execute(new Void[0]).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(listener.items.isEmpty());
        // Every junk category is still reported with zero sizes, but none reaches the item list.
        assertEquals(List.of("5:0/0", "1:0/0", "2:0/0", "0:0/0", "3:0/0", "finished", "completed"),
                listener.events.subList(listener.events.size() - 7, listener.events.size()));
    }
}
