/*
 * Exercises the explorer page's row popup, option dialogs and Back key through UtilityActivity.
 * setUp creates work holding a.txt, b.txt and c.txt of different sizes plus an empty folder named
 * in, then opens work on pager page 1. The tests act on rows by name. popup long-presses a row,
 * checks that it became selectedListItem, and taps the popup entry whose MenuItem id matches. type
 * fills a dialog's text field and presses a button. Results are read from the listed names, the
 * files on disk, toasts and fields of the page.
 */
package com.quametix.one.home;

import static com.quametix.one.home.HomeTestSupport.idle;
import static com.quametix.one.home.HomeTestSupport.laidOut;
import static com.quametix.one.home.HomeTestSupport.make;
import static com.quametix.one.home.HomeTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.fragment.FileExplorerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The explorer page driven through UtilityActivity: the row popup's ids, the dialogs, Back. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerMenuTest {
    private UtilityActivity a;
    private FileExplorerFragment page;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // The files are written out of name order. The default listing still shows a, b, c, in,
        // and the size sort later expects a.txt, c.txt, b.txt, matching 10, 20, 30.
        make("work/b.txt", 30);
        make("work/a.txt", 10);
        make("work/c.txt", 20);
        new File(Environment.getExternalStorageDirectory(), "work/in").mkdirs();
        dir = new File(Environment.getExternalStorageDirectory(), "work");
        a = start(null);
        page = a.fileExplorerFragment;
        // The explorer is pager page 1; its folder is then set to work the same way ExplorerTest's
        // open does it.
        a.viewPager.setCurrentItem(1);
        page.explorer.updateDirectory(page.fileModel.getNextDir(dir.getPath(), true));
        idle(100);
    }

    private List<View> rowViews() {
        return laidOut(page.rootView.findViewById(R.id.fileFolderRecycleView));
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (View row : rowViews()) names.add(((TextView) row.findViewById(R.id.explorer_row_name)).getText().toString());
        return names;
    }

    /** Long-presses the row and taps the item with this id in the popup it shows. */
    private void popup(String row, int id) {
        // If the row is missing, indexOf gives -1 and get throws before any popup is read.
        rowViews().get(rows().indexOf(row)).performLongClick();
        assertEquals(row, page.selectedListItem);
        // The popup is the application's latest PopupWindow, and its content is a ListView of
        // MenuItems. Entries are matched on item id rather than position, so their order does not
        // matter.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == id) {
                // idle(500) lets the work started by the item finish before the caller checks
                // results.
                items.performItemClick(null, i, id);
                idle(500);
                return;
            }
        }
        // Reached only when no entry carries the id, meaning this row's popup does not offer it.
        fail("the popup of " + row + " offers no item " + id);
    }

    private static void type(Dialog dialog, String text, int button) {
        ((EditText) dialog.findViewById(R.id.input_inputText)).setText(text);
        dialog.findViewById(button).performClick();
        idle(500);
    }

    @Test
    public void popupRenamesAndDeletesAfterTheWarning() {
        popup("a.txt", 11);
        // After item 11 the latest dialog takes the new name. The listing stays sorted by name
        // with the folder among the files, so z.txt moves to the end, after in.
        type(ShadowDialog.getLatestDialog(), "z.txt", R.id.input_create_b);
        assertEquals("a.txt was renamed to z.txt", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("b.txt", "c.txt", "in", "z.txt"), rows());

        popup("z.txt", 10);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // Item 10 warns first: the negative button leaves z.txt on disk, and only the positive
        // button, pressed on a second popup, deletes it.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(new File(dir, "z.txt").exists());
        popup("z.txt", 10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        assertFalse(new File(dir, "z.txt").exists());
        assertFalse(rows().contains("z.txt"));
    }

    @Test
    public void popupCopyOrMoveThenPasteIntoAFolder() {
        // A Move left unpasted does not turn a later Copy into a move.
        popup("a.txt", 48);
        popup("a.txt", 13);
        assertEquals("Copied a.txt", page.detailLabel.getText().toString());
        // Item 8 on a folder pastes the held file into it. a.txt also stays in work, so the held
        // action was the later one, and holdingFile clears after the paste.
        popup("in", 8);
        assertTrue(new File(dir, "in/a.txt").exists());
        assertTrue(new File(dir, "a.txt").exists());
        assertFalse(page.holdingFile);

        // This time nothing replaces the held action, so b.txt leaves work; detailLabel stays
        // shown while a file is held.
        popup("b.txt", 48);
        assertEquals(View.VISIBLE, page.detailLabel.getVisibility());
        popup("in", 8);
        assertTrue(new File(dir, "in/b.txt").exists());
        assertFalse(new File(dir, "b.txt").exists());
    }

    @Test
    public void popupZipsThenUnzipsTheHeldArchiveIntoAFolder() {
        new File(dir, "out").mkdirs();
        // Item 14 on the folder in writes in.zip beside it in work.
        popup("in", 14);
        assertTrue(new File(dir, "in.zip").exists());
        // Tapping the archive and choosing "Extract to…" holds it for a folder's popup.
        rowViews().get(rows().indexOf("in.zip")).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 15 on out extracts the held archive there as out/in; afterwards busy is false and
        // zippedTarget is reset to the empty string.
        popup("out", 15);
        assertTrue(new File(dir, "out/in").isDirectory());
        assertFalse(page.busy);
        assertEquals("", page.zippedTarget);
    }

    @Test
    public void popupSendsTheFileAndPinsAShortcut() {
        popup("c.txt", 12);
        // Item 12 starts an ACTION_SEND intent whose stream Uri ends with the file's path.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("work/c.txt"));

        popup("in", 84);
        // Item 84 pins a shortcut by broadcast. The broadcast carries the folder in Short_Cut_Path
        // and a launch intent for UtilityActivity, the same extra that ExplorerTest's shortcut
        // test launches with.
        Intent pin = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", pin.getAction());
        assertEquals(new File(dir, "in").getPath(), pin.getStringExtra("Short_Cut_Path"));
        Intent launch = pin.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(UtilityActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void sortDialogReordersTheListingAndSavesSortType() {
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt", "in"), rows());
        // Option id 17 opens the sort dialog; picking rbSortSize reorders the listing at once and
        // stores sort type "2" in the default preferences.
        a.onOptionsItemSelected(new RoboMenuItem(17));
        RadioGroup sort = ShadowDialog.getLatestDialog().findViewById(R.id.rbfilter);
        sort.findViewById(R.id.rbSortSize).performClick();
        idle(100);
        List<String> bySize = rows();
        bySize.remove("in"); // a folder's length depends on the file system
        assertEquals(Arrays.asList("a.txt", "c.txt", "b.txt"), bySize);
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(a).getString("sort_type", null));
    }

    @Test
    public void searchDialogListsTheHitsAndOpensTheirFolder() throws Exception {
        // d.txt sits one level down in work/in, so the search has to look into subfolders.
        make("work/in/d.txt", 5);
        a.onOptionsItemSelected(new RoboMenuItem(2));
        // The upper-case query still matches d.txt. The hit is listed relative to the current
        // folder, and tapping it opens the folder that holds it.
        type(ShadowDialog.getLatestDialog(), "D.T", R.id.input_create_b);
        ListView hits = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, hits.getCount());
        assertEquals("in/d.txt", hits.getItemAtPosition(0));
        hits.performItemClick(null, 0, 0);
        idle(100);
        assertEquals(new File(dir, "in").getPath(), page.fileModel.getCurrentDir());

        a.onOptionsItemSelected(new RoboMenuItem(2));
        // Without a hit, a toast quotes the query.
        type(ShadowDialog.getLatestDialog(), "nothing", R.id.input_create_b);
        assertEquals("Nothing named like \"nothing\"", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newFolderDialogNamesBlankAndTakenNames() {
        page.rootView.findViewById(R.id.fab).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        TextView label = create.findViewById(R.id.input_label);
        // A blank or taken name keeps the dialog open and writes the reason into input_label, so
        // the same dialog takes the next try.
        type(create, "", R.id.input_create_b);
        assertEquals("Folder Name can not be blank..", label.getText().toString());
        type(create, "in", R.id.input_create_b);
        assertEquals("This Folder already exists with this name.", label.getText().toString());
        // A free name closes the dialog, creates the folder in work and lists it.
        type(create, "new", R.id.input_create_b);
        assertFalse(create.isShowing());
        assertTrue(new File(dir, "new").isDirectory());
        assertTrue(rows().contains("new"));
    }

    @Test
    public void backKeyLeavesMultiSelectThenGoesUpAFolder() {
        // Starts inside work/in so that the second Back has a folder to go up to.
        page.explorer.updateDirectory(page.fileModel.getNextDir(new File(dir, "in").getPath(), true));
        page.rootView.findViewById(R.id.multiselect_button).performClick();
        assertTrue(page.explorer.multiSelect);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // onKeyDown returns true because the first Back is consumed by leaving multi-select, and
        // the folder stays unchanged.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(page.explorer.multiSelect);
        assertEquals(new File(dir, "in").getPath(), page.fileModel.getCurrentDir());
        // The second Back goes up from in to work.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(dir.getPath(), page.fileModel.getCurrentDir());
        assertTrue(rows().contains("in"));
    }
}
