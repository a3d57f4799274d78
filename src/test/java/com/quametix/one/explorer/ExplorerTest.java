/*
 * Drives the explorer page end to end under Robolectric, on real files in the emulated external
 * storage. setUp writes src/a.txt and src/b.txt and an empty dest folder before launching. Each
 * test then moves through folders with open or by tapping rows, and reads the page back through
 * its row names, breadcrumb, dialogs and toasts. Every UI action is followed by idle, because the
 * page posts its listing and file work to the main looper; reading rows before that would see the
 * old folder. The cases cover navigation, refused pastes, multi-select copy, delete and send, zip
 * extraction and a shortcut launch.
 */
package com.quametix.one.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quametix.one.home.HomeTestSupport;
import com.quametix.one.R;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.fileops.FileTask;
import com.quametix.one.fragment.FileExplorerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The file explorer page (FileExplorerFragment + FileTask) inside UtilityActivity, on files under external storage. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    /**
     * Robolectric's external storage directory; every test file lives below it, and its parent is
     * used by the send case.
     */
    private File root;
    private File src;
    private File dest;
    private FileExplorerFragment page;
    private FileTask task;

    @Before
    public void setUp() throws IOException {
        root = Environment.getExternalStorageDirectory();
        src = new File(root, "src");
        dest = new File(root, "dest");
        write(new File(src, "a.txt"), "alpha");
        write(new File(src, "b.txt"), "beta");
        dest.mkdirs();
        // The files must exist before the page starts, since the page lists a folder while
        // launching; page.explorer is the FileTask that the tests call directly.
        page = start(new Intent(Intent.ACTION_MAIN));
        task = page.explorer;
    }

    private FileExplorerFragment start(Intent intent) {
        return HomeTestSupport.start(intent).fileExplorerFragment;
    }

    private static void idle() {
        // Runs every main-looper task due within the next five simulated seconds, which is enough
        // for the posted listing and copy work to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void open(File folder) {
        // Switches the page to a folder without any tap, by handing the result of
        // fileModel.getNextDir to updateDirectory.
        task.updateDirectory(page.fileModel.getNextDir(folder.getPath(), true));
    }

    private void click(int id) {
        page.rootView.findViewById(id).performClick();
        idle();
    }

    /** The rows the page shows, laid out as on screen. */
    private List<View> rowViews() {
        return HomeTestSupport.laidOut(page.rootView.findViewById(R.id.fileFolderRecycleView));
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (View row : rowViews()) {
            names.add(((TextView) row.findViewById(R.id.explorer_row_name)).getText().toString());
        }
        return names;
    }

    private void tapRow(String name) {
        // If no row carries this name, indexOf gives -1 and get throws, so a missing row fails the
        // test at the tap.
        rowViews().get(rows().indexOf(name)).performClick();
        idle();
    }

    private List<String> breadcrumb() {
        // Each child of pathViewLayout is one TextView per path segment, read left to right; the
        // last one is the current folder.
        LinearLayout bar = page.rootView.findViewById(R.id.pathViewLayout);
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            steps.add(((TextView) bar.getChildAt(i)).getText().toString());
        }
        return steps;
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    private static void pickItem(AlertDialog dialog, int which) {
        ListView items = dialog.getListView();
        items.performItemClick(null, which, which);
        idle();
    }

    @Test
    public void rowTapOpensFolderAndBreadcrumbLeadsBack() {
        open(root);
        assertTrue(rows().contains("src"));
        tapRow("src");
        assertEquals(src.getPath(), page.fileModel.getCurrentDir());
        assertEquals(List.of("a.txt", "b.txt"), rows());
        List<String> steps = breadcrumb();
        assertEquals("src", steps.get(steps.size() - 1));

        // The breadcrumb's segment for the storage root lists it again.
        LinearLayout bar = page.rootView.findViewById(R.id.pathViewLayout);
        // The second-to-last segment stands for root, the parent of src, and clicking it must make
        // root the current directory again.
        bar.getChildAt(steps.size() - 2).performClick();
        idle();
        assertEquals(root.getPath(), page.fileModel.getCurrentDir());
        assertTrue(rows().containsAll(List.of("src", "dest")));

        // Back from root climbs one more level, to root's parent, instead of stopping at the
        // storage root.
        click(R.id.back_button);
        assertEquals(root.getParent(), page.fileModel.getCurrentDir());
    }

    @Test
    public void pasteRefusesATakenNameAndAFolderIntoItself() throws IOException {
        write(new File(dest, "a.txt"), "taken");
        // copyFile takes a source path and a target folder; because dest already holds an a.txt,
        // the copy is refused and the existing content stays "taken".
        task.copyFile(new File(src, "a.txt").getPath(), dest.getPath());
        idle();
        assertEquals("taken", read(new File(dest, "a.txt")));
        // Refused names are reported in one toast as a bracketed list.
        assertEquals("Not done: [a.txt]", ShadowToast.getTextOfLatestToast());
        // Copying src into src would nest the folder inside its own tree, so the copy is refused
        // and no src/src appears.
        task.copyFile(src.getPath(), src.getPath());
        idle();
        assertFalse(new File(src, "src").exists());
        assertEquals("Not done: [src]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiSelectCopyThenPasteDeleteAndSend() throws IOException {
        open(src);
        click(R.id.multiselect_button);
        assertEquals(View.VISIBLE, page.hiddenMenu.getVisibility());
        tapRow("a.txt");
        tapRow("b.txt");
        // hidden_copy ends multi-select mode but keeps the picked paths held, and holding them is
        // what makes hidden_paste visible.
        click(R.id.hidden_copy);
        assertFalse(task.multiSelect);
        assertTrue(task.hasMultiSelectData());
        assertEquals(View.VISIBLE, page.rootView.findViewById(R.id.hidden_paste).getVisibility());

        open(dest);
        // Pasting in dest copies both held files, clears the held set and leaves the originals in
        // src.
        click(R.id.hidden_paste);
        assertEquals(List.of("a.txt", "b.txt"), rows());
        assertFalse(task.hasMultiSelectData());
        assertTrue(new File(src, "a.txt").exists());

        click(R.id.multiselect_button);
        tapRow("a.txt");
        tapRow("b.txt");
        click(R.id.hidden_delete);
        // Delete asks first; pressing the positive button of the latest dialog confirms, after
        // which dest is empty on disk and in the list, and multi-select is off.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, dest.list().length);
        assertTrue(rows().isEmpty());
        assertFalse(task.multiSelect);

        // Send hands over a content Uri also for a file outside the main storage.
        File outside = new File(root.getParentFile(), "o.txt");
        write(outside, "omega");
        open(root.getParentFile());
        click(R.id.multiselect_button);
        tapRow("o.txt");
        click(R.id.hidden_attach);
        // The page starts a chooser, and the actual send intent is its EXTRA_INTENT, which carries
        // the streams as a list of Uris.
        Intent chooser = shadowOf(page.getActivity()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uris.get(0).getScheme());
        assertTrue(uris.get(0).getPath().endsWith("/o.txt"));
    }

    @Test
    public void zipRowExtractsHere() throws IOException {
        // A zip row offers "Extract here": its entries land next to it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dest, "x.zip")))) {
            out.putNextEntry(new ZipEntry("x/c.txt"));
            out.write("gamma".getBytes(StandardCharsets.UTF_8));
        }
        open(dest);
        // Tapping a zip row shows a list dialog; position 0 extracts beside the archive, so
        // x/c.txt appears under dest and the new folder x is listed.
        tapRow("x.zip");
        pickItem(latestDialog(), 0);
        assertEquals("gamma", read(new File(dest, "x/c.txt")));
        assertTrue(rows().contains("x"));
    }

    @Test
    public void shortcutLaunchOpensItsFolder() {
        // Short_Cut_Path is the extra that a pinned shortcut carries; launching with it must
        // select pager page 1 and open that folder instead of the default one.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("Short_Cut_Path", src.getPath());
        page = start(intent);
        task = page.explorer;
        assertEquals(1, ((UtilityActivity) page.getActivity()).viewPager.getCurrentItem());
        assertEquals(src.getPath(), page.fileModel.getCurrentDir());
        assertEquals(List.of("a.txt", "b.txt"), rows());
    }
}
