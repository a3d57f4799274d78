/*
 * Exercises the Documents, Downloads and Applications pages on files made under Robolectric's
 * external storage, each page launched through openPage and scanned on one folder. deleteTwo runs
 * the edit, tick, delete and confirm steps shared by the Documents and Downloads tests. Zip
 * extraction and app backup finish on other threads, so those tests poll by sleeping the test
 * thread and idling the main looper in turns. The backup test installs a package through the
 * package manager shadow whose sourceDir points at a file on storage. It then fires the swipe
 * refresh listener through reflection before selecting the package.
 */
package com.quametix.one.media2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quametix.one.home.HomeTestSupport.cell;
import static com.quametix.one.home.HomeTestSupport.count;
import static com.quametix.one.home.HomeTestSupport.grid;
import static com.quametix.one.home.HomeTestSupport.idle;
import static com.quametix.one.home.HomeTestSupport.openPage;
import static com.quametix.one.home.HomeTestSupport.snackbar;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.quametix.one.R;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.fragment.AppBackupFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Documents (page 5), Downloads (page 6) and Applications (page 7) pages inside UtilityActivity
 * as it runs, on files made under the external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Media2PagesTest {
    /**
     * The external storage root, read before each test.
     */
    private File root;

    @Before
    public void setUp() {
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Makes missing folders first, then writes the given text as the file's content.
     */
    private static File make(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** Edit, tick two cells, delete and confirm: the two files go, one stays. */
    private static void deleteTwo(View page, int gridId, File keep, File... gone) {
        // Edit turns on multi-select, and the idle lets the cells show their selection views
        // before any is tapped.
        page.findViewById(R.id.edit_button).performClick();
        idle(100);
        RecyclerView grid = grid(page, gridId);
        // Both pages label their cells with documentName, so one lookup serves the Documents and
        // Downloads grids.
        for (File f : gone) cell(grid, R.id.documentName, f.getName()).findViewById(R.id.rlSelectView).performClick();
        page.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        for (File f : gone) assertFalse(f.exists());
        assertTrue(keep.exists());
        // One item must be left, so callers pass exactly three files: one to keep and two to
        // delete.
        assertEquals(1, grid(page, gridId).getAdapter().getItemCount());
        assertEquals("1", count(page));
    }

    @Test
    public void documentsGridListsOnlyDocumentTypes() throws Exception {
        File dir = new File(root, "docs");
        // Seven accepted types, including plain text and Java source.
        for (String n : new String[]{"a.doc", "b.docx", "c.xls", "d.xlsx", "e.ppt", "f.txt", "g.java"}) make(dir, n, n);
        // Not documents: other types, upper-case suffixes, and the skipped Sent and .thumbnails folders.
        for (String n : new String[]{"h.pdf", "i.DOC", "j.png", "Sent/k.doc", ".thumbnails/l.txt"}) make(dir, n, n);
        UtilityActivity activity = openPage(5);
        activity.documentsFragment.startScan(dir.getPath());
        idle(500);
        View page = activity.documentsFragment.getView();
        // 7 counts a.doc through g.java; the PDF, the upper-case suffix, the image, and the files
        // inside Sent and .thumbnails are left out.
        assertEquals(7, grid(page, R.id.documentRecycleView).getAdapter().getItemCount());
        assertEquals("7", count(page));
        assertEquals(7, UtilityActivity.documentCount);
    }

    @Test
    public void documentsMultiSelectDeletesTwo() throws Exception {
        File dir = new File(root, "docs");
        File a = make(dir, "a.doc", "a"), b = make(dir, "b.txt", "b"), c = make(dir, "c.xls", "c");
        UtilityActivity activity = openPage(5);
        activity.documentsFragment.startScan(dir.getPath());
        idle(500);
        // c.xls is kept while a.doc and b.txt are ticked and deleted.
        deleteTwo(activity.documentsFragment.getView(), R.id.documentRecycleView, c, a, b);
        assertEquals(1, UtilityActivity.documentCount);
    }

    @Test
    public void documentsAndDownloadsOpenOfficeFilesWithTheirOwnType() throws Exception {
        // One folder serves both pages, so each file is opened from the page the test is on.
        File dir = new File(root, "Download/office");
        make(dir, "memo.doc", "m");
        make(dir, "sheet.xls", "s");
        UtilityActivity activity = openPage(5);
        activity.documentsFragment.startScan(dir.getPath());
        idle(500);
        cell(grid(activity.documentsFragment.getView(), R.id.documentRecycleView), R.id.documentName, "memo.doc").findViewById(R.id.image).performClick();
        // A .doc file is opened with the Word MIME type.
        assertEquals("application/msword", shadowOf(activity).getNextStartedActivity().getType());
        // Page 6 is Downloads, which is pointed at the same folder and scanned there.
        activity.viewPager.setCurrentItem(6);
        activity.downloadsFragment.startScan(dir.getPath());
        idle(500);
        cell(grid(activity.downloadsFragment.getView(), R.id.downloadRecycleView), R.id.documentName, "sheet.xls").findViewById(R.id.image).performClick();
        assertEquals("application/vnd.ms-excel", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void documentsLongPressOffLeavesNothingSelected() throws Exception {
        File dir = new File(root, "Download/office");
        make(dir, "memo.doc", "m");
        UtilityActivity activity = openPage(5);
        activity.documentsFragment.startScan(dir.getPath());
        idle(500);
        // Long press on, long press off, then Edit: nothing is selected, so Delete asks for a selection.
        View page = activity.documentsFragment.getView();
        // Two long presses on the same cell switch selection on and then off again.
        for (int i = 0; i < 2; i++) cell(grid(page, R.id.documentRecycleView), R.id.documentName, "memo.doc").findViewById(R.id.image).performLongClick();
        page.findViewById(R.id.edit_button).performClick();
        page.findViewById(R.id.delete_button).performClick();
        assertEquals("Please first select any item.", snackbar(page));
    }

    @Test
    public void downloadsGridListsOnlyDownloadTypes() throws Exception {
        File dir = new File(root, "Download");
        // Eight accepted types spanning apps, archives, media and documents.
        for (String n : new String[]{"a.apk", "b.zip", "c.mp3", "d.mp4", "e.pdf", "f.jpg", "g.txt", "h.7z"}) make(dir, n, n);
        // Rejected: HTML, an upper-case image suffix, an .exe, and files inside Sent and
        // .thumbnails.
        for (String n : new String[]{"i.html", "j.JPG", "k.exe", "Sent/l.zip", ".thumbnails/m.png"}) make(dir, n, n);
        UtilityActivity activity = openPage(6);
        activity.downloadsFragment.startScan(dir.getPath());
        idle(500);
        View page = activity.downloadsFragment.getView();
        assertEquals(8, grid(page, R.id.downloadRecycleView).getAdapter().getItemCount());
        assertEquals("8", count(page));
        assertEquals(8, UtilityActivity.downloadCount);
    }

    @Test
    public void downloadsTapOpensByTypeAndApksInstallThroughTheFileProvider() throws Exception {
        File dir = new File(root, "Download/mixed");
        make(dir, "clip.mp4", "v");
        make(dir, "app.apk", "a");
        make(dir, "note.txt", "t");
        UtilityActivity activity = openPage(6);
        activity.downloadsFragment.startScan(dir.getPath());
        idle(500);
        RecyclerView grid = grid(activity.downloadsFragment.getView(), R.id.downloadRecycleView);
        ImageView noteIcon = cell(grid, R.id.documentName, "note.txt").findViewById(R.id.image);
        // The shadow records which drawable resource the icon was created from, so a text file
        // must show ic_action_text.
        assertEquals(R.drawable.ic_action_text, shadowOf(noteIcon.getDrawable()).getCreatedFromResId());
        cell(grid, R.id.documentName, "clip.mp4").findViewById(R.id.image).performClick();
        assertEquals("video/*", shadowOf(activity).getNextStartedActivity().getType());
        cell(grid, R.id.documentName, "app.apk").findViewById(R.id.image).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        // An APK is installed through a content URI under the app's file provider authority rather
        // than a file path.
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.quametix.one.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void downloadsMultiSelectDeleteLeavesDownloadCount() throws Exception {
        File dir = new File(root, "Download");
        File a = make(dir, "a.pdf", "a"), b = make(dir, "b.apk", "b"), c = make(dir, "c.zip", "c");
        UtilityActivity activity = openPage(6);
        activity.downloadsFragment.startScan(dir.getPath());
        idle(500);
        // Set before the delete so the test can show that deleting downloads leaves the video
        // count untouched.
        UtilityActivity.videoCount = 5;
        deleteTwo(activity.downloadsFragment.getView(), R.id.downloadRecycleView, c, a, b);
        assertEquals(1, UtilityActivity.downloadCount);
        assertEquals(5, UtilityActivity.videoCount);
    }

    @Test
    public void downloadsExtractHerePutsEntriesNextToTheZip() throws Exception {
        File dir = new File(root, "Download/archives");
        dir.mkdirs();
        File zip = new File(dir, "pack.zip");
        // Closing the stream through try-with-resources writes the archive's ending, so the file
        // is a complete zip with one top-level entry and one nested entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("one.txt"));
            out.write("first".getBytes());
            out.putNextEntry(new ZipEntry("sub/two.txt"));
            out.write("second".getBytes());
        }
        UtilityActivity activity = openPage(6);
        activity.downloadsFragment.startScan(dir.getPath());
        idle(500);
        View page = activity.downloadsFragment.getView();
        cell(grid(page, R.id.downloadRecycleView), R.id.documentName, "pack.zip").findViewById(R.id.image).performClick();
        android.app.AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping a zip offers a choice; item 0 must be Extract here.
        assertEquals("Extract here", shadowOf(choice).getItems()[0].toString());
        shadowOf(choice).clickOnItem(0);
        // Extraction finishes on another thread, so this polls up to 100 times until the nested
        // entry, the last one written, exists.
        for (int i = 0; i < 100 && !new File(dir, "sub/two.txt").exists(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertEquals("first", new String(Files.readAllBytes(new File(dir, "one.txt").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(dir, "sub/two.txt").toPath())));
        // Extracting leaves the archive itself in place.
        assertTrue(zip.exists());
        // "Extract to..." hands the archive to the explorer, whose unzip reads zippedTarget.
        cell(grid(page, R.id.downloadRecycleView), R.id.documentName, "pack.zip").findViewById(R.id.image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The explorer fragment's zippedTarget must hold the archive's absolute path.
        assertEquals(zip.getAbsolutePath(), activity.fileExplorerFragment.zippedTarget);
    }

    /** Taps Backup and waits until the worker thread has closed the progress dialog. */
    private static void backUp(UtilityActivity activity) throws InterruptedException {
        activity.findViewById(R.id.backup_button_all).performClick();
        // Polls up to 100 rounds of a 50 ms sleep and a 100 ms idle, then returns either way; the
        // assertions that follow show the outcome.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            idle(100);
        }
    }

    @Test
    public void appsPageBacksUpTheSelectedAppAfterARefresh() throws Exception {
        // Arbitrary bytes stand in for the APK; the backup must copy them exactly.
        byte[] apkBytes = "not really an apk, but its bytes must be copied".getBytes();
        File apk = new File(root, "apps/sample.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), apkBytes);
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.sample";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        // Marked installed so the package manager lists it for the apps page.
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // backupPath is fixed when its class loads, which may have been under an earlier test's storage.
        new File(AppBackupFragment.backupPath).getParentFile().mkdirs();
        // The expected copy is named after the package inside backupPath.
        File copy = new File(AppBackupFragment.backupPath, info.packageName + ".apk");
        // Removes any copy left by an earlier run, so the comparison below reads this run's
        // output.
        copy.delete();

        UtilityActivity activity = openPage(7);
        // A swipe refresh reloads the list; the selection below must reach the reloaded one.
        SwipeRefreshLayout refresh = activity.findViewById(R.id.appRefreshLayout);
        // The refresh listener is read through reflection from the private field mListener and
        // invoked directly in place of a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        idle(200);
        // The apps list is searched for within the window's content view.
        RecyclerView list = grid(activity.findViewById(android.R.id.content), R.id.my_recycler_view);
        cell(list, R.id.tvPackageName, info.packageName).findViewById(R.id.chkSelected).performClick();
        backUp(activity);
        // The copy must match the source APK byte for byte.
        assertArrayEquals(apkBytes, Files.readAllBytes(copy.toPath()));
        // Only the prefix is checked, since the backup folder's path follows it.
        assertTrue(snackbar(list).startsWith("Apps backed up here: "));

        // Backup with nothing ticked asks for a selection, also after a run that backed up.
        cell(list, R.id.tvPackageName, info.packageName).findViewById(R.id.chkSelected).performClick();
        backUp(activity);
        assertEquals("Please select any item.", snackbar(list));

        // A copy that cannot be written (a folder holds its name) is reported as such.
        copy.delete();
        // A folder now holds the copy's name, so writing the file fails.
        copy.mkdir();
        cell(list, R.id.tvPackageName, info.packageName).findViewById(R.id.chkSelected).performClick();
        backUp(activity);
        assertTrue(snackbar(list).startsWith("Some apps could not be backed up here: "));
        // Removes the folder so it does not block the copy in later runs.
        copy.delete();
    }
}
