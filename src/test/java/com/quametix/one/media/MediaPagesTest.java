/*
 * Exercises the Images, Music and Videos pages. Each test writes files under Robolectric's
 * external storage, launches through openPage and calls the page fragment's startScan on a chosen
 * folder, then idles so the result reaches the grid. Assertions read the adapter's item count, the
 * page header's count text and the static counters on UtilityActivity. To tap a popup menu entry,
 * choose takes the last window the window manager shadow recorded and searches it depth first for
 * a ListView.
 */
package com.quametix.one.media;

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
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.activity.DirectoryInfo;
import com.quametix.one.activity.Favorites;
import com.quametix.one.activity.UtilityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The Images (page 2), Music (page 3) and Videos (page 4) pages inside UtilityActivity as it runs,
 * on files made under the external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPagesTest {
    /**
     * The external storage root under which every test file is made.
     */
    private File root;

    @Before
    public void setUp() {
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Writes the relative path itself as the content, so each file is non-empty; missing parent
     * folders are created first.
     */
    private File make(String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), path.getBytes());
        return f;
    }

    /**
     * Depth-first search that returns the first ListView at or under v, or null when there is
     * none.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) v).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Taps the item with this title in the popup menu last shown. */
    private static void choose(UtilityActivity activity, String title) {
        // The shadow lists the windows in the order they were added, so the last one is taken to
        // be the popup just shown.
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews();
        ListView menu = listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                // The click passes a null view and uses the position as the id, which is enough
                // for the menu's item-click handling.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    @Test
    public void imagesGridListsOnlyImageTypesNewestFirst() throws Exception {
        // Five image types, all under DCIM/Camera, which the test reaches by scanning DCIM itself.
        for (String n : new String[]{"a.png", "b.jpg", "c.jpeg", "d.gif", "e.bmp"}) make("DCIM/Camera/" + n);
        // Not images: other types, upper-case suffixes, and the skipped Sent and .thumbnails folders.
        for (String n : new String[]{"f.PNG", "g.mp4", "h.txt", "Sent/i.jpg", ".thumbnails/j.png"}) make("DCIM/Camera/" + n);
        // Setting the time one minute ahead makes newest.png sort first whatever order the files
        // were written in.
        make("DCIM/Camera/newest.png").setLastModified(System.currentTimeMillis() + 60000);
        UtilityActivity activity = openPage(2);
        activity.imageFragment.startScan(new File(root, "DCIM").getPath());
        idle(500);
        View page = activity.imageFragment.getView();
        RecyclerView grid = grid(page, R.id.imageRecycleView);
        // 6 counts the five files listed first plus newest.png; none of the five rejected files is
        // counted.
        assertEquals(6, grid.getAdapter().getItemCount());
        // Child 0 is the first laid-out cell, which must be the newest file.
        assertEquals("newest.png", ((TextView) grid.getChildAt(0).findViewById(R.id.tvImageFileName)).getText().toString());
        assertEquals("6", count(page));
        // The scan also updates UtilityActivity's static count, which is read elsewhere.
        assertEquals(6, UtilityActivity.imageCount);
    }

    @Test
    public void imagesEditTickTwoAndDeleteRemovesThem() throws Exception {
        File a = make("DCIM/a.png"), b = make("DCIM/b.jpg"), c = make("DCIM/c.gif");
        UtilityActivity activity = openPage(2);
        activity.imageFragment.startScan(new File(root, "DCIM").getPath());
        idle(500);
        View page = activity.imageFragment.getView();
        // The edit button's snackbar is anchored on the page, whatever has the focus.
        page.findViewById(R.id.edit_button).performClick();
        RecyclerView grid = grid(page, R.id.imageRecycleView);
        // Two of the three images are ticked through their selection overlay; c.gif is left alone.
        cell(grid, R.id.tvImageFileName, "a.png").findViewById(R.id.rlSelectView).performClick();
        cell(grid, R.id.tvImageFileName, "b.jpg").findViewById(R.id.rlSelectView).performClick();
        page.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        // The grid is looked up again and laid out after the delete so the count reflects the
        // shrunken adapter.
        assertEquals(1, grid(page, R.id.imageRecycleView).getAdapter().getItemCount());
        assertEquals("1", count(page));
        assertEquals(1, UtilityActivity.imageCount);
    }

    @Test
    public void homePressedWhileAPageScansStartsNoSecondScan() throws Exception {
        // The files in DCIM and Other give any second scan more to find, so a count of 1 on each
        // page shows that only the folder scan set it.
        make("Pics/p.png"); make("DCIM/d.png"); make("DCIM/e.png");
        make("Music/m.mp3"); make("Movies/v.mp4"); make("Other/o.mp3"); make("Other/o.mp4");
        UtilityActivity activity = openPage(2);
        // A scan's result waits on the looper, so each home press lands while the scan runs.
        activity.imageFragment.startScan(new File(root, "Pics").getPath());
        activity.imageFragment.homeButton.performClick();
        activity.musicFragment.startScan(new File(root, "Music").getPath());
        activity.musicFragment.homeButton.performClick();
        activity.videosFragment.startScan(new File(root, "Movies").getPath());
        activity.videosFragment.homeButton.performClick();
        // One idle delivers all three waiting scan results, each after its home press.
        idle(500);
        assertEquals("1", count(activity.imageFragment.getView()));
        assertEquals("1", count(activity.musicFragment.getView()));
        assertEquals("1", count(activity.videosFragment.getView()));
    }

    @Test
    public void musicGridListsOnlyMusicTypes() throws Exception {
        // Music skips only .thumbnails: a Sent folder is scanned.
        for (String n : new String[]{"a.mp3", "b.ogg", "c.mid", "Sent/d.mp3"}) make("Music/" + n);
        // Rejected: an upper-case suffix, .wav, a video, and a file inside .thumbnails.
        for (String n : new String[]{"e.MP3", "f.wav", "g.mp4", ".thumbnails/h.mp3"}) make("Music/" + n);
        UtilityActivity activity = openPage(3);
        activity.musicFragment.startScan(new File(root, "Music").getPath());
        idle(500);
        View page = activity.musicFragment.getView();
        // 4 counts a.mp3, b.ogg, c.mid and Sent/d.mp3.
        assertEquals(4, grid(page, R.id.musicRecycleView).getAdapter().getItemCount());
        assertEquals("4", count(page));
        assertEquals(4, UtilityActivity.musicCount);
    }

    @Test
    public void musicLongPressThatEndsMultiSelectLeavesTheSongOutOfTheNextDelete() throws Exception {
        File a = make("Music/a.mp3"), b = make("Music/b.mp3");
        UtilityActivity activity = openPage(3);
        activity.musicFragment.startScan(a.getParent());
        idle(500);
        View page = activity.musicFragment.getView();
        // The first long press turns multi-select on with a.mp3 and the second turns it off. The
        // delete that follows must then remove only b.mp3, the file ticked after Edit.
        cell(grid(page, R.id.musicRecycleView), R.id.tvMusicFileName, "a.mp3").findViewById(R.id.image).performLongClick();
        cell(grid(page, R.id.musicRecycleView), R.id.tvMusicFileName, "a.mp3").findViewById(R.id.image).performLongClick();
        page.findViewById(R.id.edit_button).performClick();
        cell(grid(page, R.id.musicRecycleView), R.id.tvMusicFileName, "b.mp3").findViewById(R.id.rlSelectView).performClick();
        page.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(a.exists());
        assertFalse(b.exists());
    }

    @Test
    public void musicStarAddsFavourite() throws Exception {
        File song = make("Music/song.mp3");
        UtilityActivity activity = openPage(3);
        activity.musicFragment.startScan(song.getParent());
        idle(500);
        RecyclerView grid = grid(activity.musicFragment.getView(), R.id.musicRecycleView);
        // Tapping the star stores the file, and the favourites must then contain a File equal to
        // the song's path.
        cell(grid, R.id.tvMusicFileName, "song.mp3").findViewById(R.id.imgFavorite).performClick();
        assertTrue(Favorites.getFavorites(activity).contains(song));
    }

    @Test
    public void videosGridListsOnlyVideoTypes() throws Exception {
        // Unlike images and music, an upper-case suffix (f.MP4) is accepted here, so six files
        // count.
        for (String n : new String[]{"a.mp4", "b.avi", "c.mkv", "d.3gp", "e.mpeg", "f.MP4"}) make("Movies/" + n);
        // Rejected: .m4v, a song, and files inside both the Sent and .thumbnails folders.
        for (String n : new String[]{"g.m4v", "h.mp3", "Sent/i.mp4", ".thumbnails/j.mp4"}) make("Movies/" + n);
        UtilityActivity activity = openPage(4);
        activity.videosFragment.startScan(new File(root, "Movies").getPath());
        idle(500);
        View page = activity.videosFragment.getView();
        assertEquals(6, grid(page, R.id.videoRecycleView).getAdapter().getItemCount());
        assertEquals("6", count(page));
        assertEquals(6, UtilityActivity.videoCount);
    }

    @Test
    public void videoPopupDetailsOpensDirectoryInfoAndDeleteLowersTheCount() throws Exception {
        File clip = make("Movies/clip.mp4"), other = make("Movies/other.mkv");
        UtilityActivity activity = openPage(4);
        activity.videosFragment.startScan(clip.getParent());
        idle(500);
        View page = activity.videosFragment.getView();
        RecyclerView grid = grid(page, R.id.videoRecycleView);
        // The cell's menu button opens a popup, and choose taps its entry by title.
        cell(grid, R.id.tvVideoFileName, "clip.mp4").findViewById(R.id.menuBtn).performClick();
        choose(activity, "Details");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DirectoryInfo.class.getName(), started.getComponent().getClassName());
        // The details screen receives the file's full path under the PATH_NAME extra.
        assertEquals(clip.getPath(), started.getStringExtra("PATH_NAME"));
        cell(grid, R.id.tvVideoFileName, "other.mkv").findViewById(R.id.menuBtn).performClick();
        // Delete from the popup shows no confirmation here: a short idle is enough for the file to
        // go and the count to drop from 2 to 1.
        choose(activity, "Delete");
        idle(100);
        assertFalse(other.exists());
        assertEquals("1", count(page));
        assertEquals(1, UtilityActivity.videoCount);
    }

    @Test
    public void videoChooserMovesTheScanToThePickedFolder() throws Exception {
        // A video left in Movies must not appear once the scan has moved to the picked folder.
        make("Movies/elsewhere.mp4");
        File picked = make("Clips/picked.mkv").getParentFile();
        UtilityActivity activity = openPage(4);
        View page = activity.videosFragment.getView();
        // changeVideoDir both opens the folder chooser and shows the current folder as its text.
        page.findViewById(R.id.changeVideoDir).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(R.id.chooserList);
        int clips = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The chooser lists subfolders as names with a trailing slash; clips holds the index
            // of the last "Clips/" entry.
            if ("Clips/".equals(list.getAdapter().getItem(i))) clips = i;
        }
        // Tapping the entry moves the chooser into that folder, which chooserPath then shows.
        list.performItemClick(null, clips, clips);
        assertEquals(picked.getPath(), ((TextView) chooser.findViewById(R.id.chooserPath)).getText().toString());
        // The positive button confirms the folder, after which the page rescans it and shows its
        // path.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(picked.getPath(), ((TextView) page.findViewById(R.id.changeVideoDir)).getText().toString());
        RecyclerView grid = grid(page, R.id.videoRecycleView);
        assertEquals(1, grid.getAdapter().getItemCount());
        cell(grid, R.id.tvVideoFileName, "picked.mkv");
        assertEquals(1, UtilityActivity.videoCount);

        // With no card in the device, the SD card button says so and keeps the picked folder.
        page.findViewById(R.id.sdcard_button).performClick();
        // The SD card message appears as a snackbar, read after waiting out any snackbar still on
        // screen.
        assertEquals("Sd Card is not mounted in device.", snackbar(page));
        assertEquals(picked.getPath(), ((TextView) page.findViewById(R.id.changeVideoDir)).getText().toString());
    }
}
