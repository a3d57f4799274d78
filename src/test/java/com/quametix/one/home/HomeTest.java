/*
 * Drives UtilityActivity under Robolectric, mostly after HomeTestSupport.start has granted
 * storage, pointed the storage roots at the test's folder and idled the main looper past the page
 * timer and scan. The helpers map a drawer identifier to an adapter position through FastAdapter.
 * They also read a drawer item's badge from its model, read the toolbar title, and pop the next
 * intent the activity started. Each test covers one area: drawer navigation, screens started from
 * the drawer, home tiles and About, badge and count text after a scan and a delete, the exit
 * dialog, and permission refusal with unbinding on destroy.
 */
package com.quametix.one.home;

import static com.quametix.one.home.HomeTestSupport.cell;
import static com.quametix.one.home.HomeTestSupport.grid;
import static com.quametix.one.home.HomeTestSupport.idle;
import static com.quametix.one.home.HomeTestSupport.make;
import static com.quametix.one.home.HomeTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.materialdrawer.model.interfaces.Badgeable;
import com.quametix.one.R;
import com.quametix.one.activity.AboutActivity;
import com.quametix.one.activity.AnalyserActivity;
import com.quametix.one.activity.CleanerActivity;
import com.quametix.one.activity.DeviceInfoActivity;
import com.quametix.one.activity.FavoriteActivity;
import com.quametix.one.activity.OpenSourceActivity;
import com.quametix.one.activity.ScanJunkActivity;
import com.quametix.one.activity.UtilityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;


/** The main screen as it runs: drawer, home page, options menu, shortcut launch. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The drawer's rows live in the MaterialDrawer library's RecyclerView, found by that library's
     * id, and each drawer helper below starts from it.
     */
    private static RecyclerView drawerList(UtilityActivity a) {
        return a.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
    }

    /** Taps the drawer row of the item with this identifier. */
    private static void tapDrawer(UtilityActivity a, long id) {
        RecyclerView list = drawerList(a);
        // The identifier is turned into an adapter position rather than used as one, so a tap does
        // not depend on where the header or any other row sits in the list.
        int pos = ((FastAdapter<?>) list.getAdapter()).getPosition(id);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // is scrolled into view first and the next line's itemView does not throw.
        list.scrollToPosition(pos);
        // Lets the scroll and its layout pass run on the main looper before the view holder is
        // looked up.
        idle(100);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // Runs what the click posted, such as the page switch, so callers can assert right after
        // the tap.
        idle(100);
    }

    /**
     * Reads the badge from the item model rather than its view, so no scrolling is needed. The
     * item at that identifier must be Badgeable and have a badge set.
     */
    private static String badge(UtilityActivity a, long id) {
        FastAdapter<?> items = (FastAdapter<?>) drawerList(a).getAdapter();
        return ((Badgeable) items.getItem(items.getPosition(id))).getBadge().getText().toString();
    }

    private static String title(UtilityActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * getNextStartedActivity removes and returns the oldest intent not yet read, or null when none
     * is left. Each call therefore consumes one intent, and the tests call it right after the
     * action that should start one.
     */
    private static Intent next(UtilityActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOneToEightOpenTheirPageAndTitle() {
        UtilityActivity a = start(null);
        int[] titles = {R.string.drawer_item_home, R.string.drawer_item_file, R.string.drawer_item_images, R.string.drawer_item_music,
                R.string.drawer_item_videos, R.string.drawer_item_documents, R.string.drawer_item_downloads, R.string.drawer_item_app};
        // Counting down makes the first tap (8) move off the launch page and each later tap land
        // on another page; identifier 1 comes last and returns to page 0.
        for (int id = 8; id >= 1; id--) {
            tapDrawer(a, id);
            // Identifier n opens pager page n - 1, and its title is entry n - 1 of titles; for
            // example, 8 gives page 7 and drawer_item_app.
            assertEquals(id - 1, a.viewPager.getCurrentItem());
            assertEquals(a.getString(titles[id - 1]), title(a));
        }
    }

    @Test
    public void drawerShareRateAboutAndHeaderStartTheirScreens() {
        UtilityActivity a = start(null);
        // Share starts a chooser whose EXTRA_INTENT holds the send intent, so the inner intent is
        // the one that gets checked.
        tapDrawer(a, 9);
        Intent share = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the shared text is checked: it must finish with the store listing path
        // for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.quametix.one"));
        // Rate opens the store entry straight from a market: URI.
        tapDrawer(a, 10);
        assertEquals("market://details?id=com.quametix.one", next(a).getDataString());
        tapDrawer(a, 11);
        assertEquals(AboutActivity.class.getName(), next(a).getComponent().getClassName());
        // The header sits at the top of the list, so the list is scrolled back there and laid out
        // before the header's parent view is clicked.
        drawerList(a).scrollToPosition(0);
        idle(100);
        // The header (device name, storage, avatar) is clickable as a whole.
        ((View) a.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header).getParent()).performClick();
        assertEquals(DeviceInfoActivity.class.getName(), next(a).getComponent().getClassName());
        // With its one profile the header keeps the drawer's items (no profile list opens).
        assertTrue(((FastAdapter<?>) drawerList(a).getAdapter()).getPosition(11) >= 0);
    }

    @Test
    public void aboutShowsVersionAndOpensTheLicences() {
        // Built directly with Robolectric rather than through start, so no storage setup, timer or
        // scan runs for this screen.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("About", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        about.findViewById(R.id.aboutOpenSource).performClick();
        assertEquals(OpenSourceActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeTilesOpenTheirPagesAndScreens() {
        UtilityActivity a = start(null);
        // The root view of a home tile is the whole window, and the tile lookups below search it.
        View home = a.findViewById(R.id.imageItem).getRootView();
        int[] pageTiles = {R.id.rlInternal, R.id.imageItem, R.id.musicItem, R.id.videoItem, R.id.documentItem, R.id.downloadItem, R.id.appItem};
        // Paired by index with pageTiles; for example, rlInternal opens page 1 and appItem opens
        // page 7, matching drawer identifiers 2 to 8.
        int[] pages = {1, 2, 3, 4, 5, 6, 7};
        for (int i = 0; i < pageTiles.length; i++) {
            // Going back to the home page before each tap means a tile counts only if its own
            // click moved the pager.
            a.viewPager.setCurrentItem(0);
            home.findViewById(pageTiles[i]).performClick();
            assertEquals(pages[i], a.viewPager.getCurrentItem());
        }
        // The screen tiles start activities instead of turning pages, so one return to the home
        // page is enough for the whole second loop.
        a.viewPager.setCurrentItem(0);
        int[] screenTiles = {R.id.favItem, R.id.appCacheItem, R.id.junkScanItem, R.id.analyseScanItem};
        Class<?>[] screens = {FavoriteActivity.class, CleanerActivity.class, ScanJunkActivity.class, AnalyserActivity.class};
        for (int i = 0; i < screenTiles.length; i++) {
            home.findViewById(screenTiles[i]).performClick();
            assertEquals(screens[i].getName(), next(a).getComponent().getClassName());
        }
    }

    @Test
    public void badgesAndHomeCountsFollowTheScan() throws Exception {
        // Six files of 10 bytes each: two images, one song, one video and one document under DCIM,
        // plus one archive under Download.
        make("DCIM/a.jpg", 10);
        make("DCIM/b.png", 10);
        make("DCIM/c.mp3", 10);
        make("DCIM/d.mp4", 10);
        make("DCIM/e.docx", 10);
        make("Download/f.zip", 10);
        UtilityActivity a = start(null);
        // The extra idle gives the scan started at launch time to deliver its counts to the badges
        // and home tiles.
        idle(5000);
        // Images, Music (its own count, not the images'), Videos, Documents, Downloads
        String[] expected = {"2", "1", "1", "1", "1"};
        int[] homeCounts = {R.id.imageCount, R.id.musicCount, R.id.videoCount, R.id.documentCount, R.id.downloadCount};
        for (int i = 0; i < expected.length; i++) {
            // Drawer identifiers 3 to 7 are Images through Downloads, so i = 0 reads badge 3 and i
            // = 4 reads badge 7.
            assertEquals("badge " + (3 + i), expected[i], badge(a, 3 + i));
            // Only a count of "1" takes the singular, so "2" must read "2 Items" and "1" must read
            // "1 Item".
            String items = expected[i].equals("1") ? " Item" : " Items";
            assertEquals(expected[i] + items, ((TextView) a.findViewById(homeCounts[i])).getText().toString());
        }
        // A scan's progress shows the reported count for every category, videos included.
        a.onScanProgressUpdated(3, 7, 0);
        assertEquals("7", badge(a, 5));

        // An image starred on Images stays counted when a delete there rewrites the home tiles.
        a.viewPager.setCurrentItem(2);
        View images = a.imageFragment.getView();
        cell(grid(images, R.id.imageRecycleView), R.id.tvImageFileName, "a.jpg").findViewById(R.id.imgFavorite).performClick();
        assertEquals("1 Item", ((TextView) a.findViewById(R.id.favCount)).getText().toString());
        // Edit turns on multi-select, b.png is ticked, and Delete asks for confirmation, which the
        // positive button gives.
        images.findViewById(R.id.edit_button).performClick();
        cell(grid(images, R.id.imageRecycleView), R.id.tvImageFileName, "b.png").findViewById(R.id.rlSelectView).performClick();
        images.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        // The Images badge falls from 2 to 1, while the favourite count stays at 1 because the
        // starred a.jpg was not deleted.
        assertEquals("1", badge(a, 3));
        assertEquals("1 Item", ((TextView) a.findViewById(R.id.favCount)).getText().toString());
    }

    @Test
    public void exitDialogRatesOrCancels() {
        UtilityActivity a = start(null);
        // A bare menu item with id 4 must open the exit dialog, whose positive button reads Exit
        // Now.
        a.onOptionsItemSelected(new RoboMenuItem(4));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit Now", exit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button leads to the store page, read as the next started intent.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals("market://details?id=com.quametix.one", next(a).getDataString());
        // The first dialog has closed, so the menu is used again to get a fresh one.
        a.onOptionsItemSelected(new RoboMenuItem(4));
        exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button only closes the dialog: it is no longer showing and the activity
        // keeps running.
        exit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(100);
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());
    }

    /** Storage refused for good is not asked for again, and leaving the screen lets the scan service go. */
    @Test
    public void refusalEndsTheAskingAndDestroyUnbindsTheScan() {
        // start grants both storage permissions, so the denial below applies only to the request
        // made after launch.
        UtilityActivity a = start(null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage now denied, starting the service has to ask for it again, and the shadow
        // records that request.
        a.startBackgroundService();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        int denied = PackageManager.PERMISSION_DENIED;
        // Every result is a denial, with request code 0, and the array holds three entries
        // whatever was asked.
        a.onRequestPermissionsResult(0, asked.requestedPermissions, new int[]{denied, denied, denied});
        // The shadow keeps only the latest request, so the same object means no new request
        // followed the refusal.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());

        // Instrumentation drives the lifecycle in its real order, pause then stop then destroy, so
        // teardown runs as it would on a device.
        Instrumentation screen = new Instrumentation();
        screen.callActivityOnPause(a);
        screen.callActivityOnStop(a);
        screen.callActivityOnDestroy(a);
        // Exactly one connection is unbound, the one bound to the service that start registered
        // for BackgroundService.
        assertEquals(1, app.getUnboundServiceConnections().size());
    }
}
