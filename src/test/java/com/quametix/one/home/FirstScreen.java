/*
 * Prints a summary of the app's first screen instead of asserting. show grants both storage
 * permissions, makes AsyncTask work run inline, finds the launcher activity from the package's
 * launch intent and supplies the bound BackgroundService. It then builds the activity and advances
 * the main looper by 14 simulated seconds. The summary lists the toolbar title, the tab titles,
 * the drawer header texts, each named drawer item with its badge, and the home page's seven
 * category counts.
 */
package com.quametix.one.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.interfaces.Badgeable;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.quametix.one.R;
import com.quametix.one.service.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * The README's start command: builds the manifest's launcher activity under Robolectric with
 * storage access granted, lets its start-up run (the page timer and the pages' scans) and prints
 * what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstScreen {

    @Test
    public void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With Runnable::run as the executor, an AsyncTask's background work runs synchronously on
        // the thread that executes it, so there is no worker thread to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so the test follows whatever activity
        // is declared as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The host's part: the scan service that the launcher binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
                Robolectric.buildService(BackgroundService.class).create().get().onBind(null));
        // setup takes the activity through create, start and resume, which is when it binds the
        // service registered above.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The page timer (4.5 s), then the scan and its replay, one category a second (8 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));

        StringBuilder out = new StringBuilder("\n== " + launcher.getSimpleName() + "\n");
        out.append("Title: ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
        TabLayout tabs = activity.findViewById(R.id.tabs);
        out.append("Tabs:");
        // Tab titles are joined with " | ", with a single space before the first one.
        for (int i = 0; i < tabs.getTabCount(); i++) out.append(i == 0 ? " " : " | ").append(tabs.getTabAt(i).getText());
        View header = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header);
        out.append("\nDrawer header: ").append(text(header, com.mikepenz.materialdrawer.R.id.material_drawer_account_header_name))
                .append(" / ").append(text(header, com.mikepenz.materialdrawer.R.id.material_drawer_account_header_email)).append('\n');
        RecyclerView list = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        FastAdapter<?> items = (FastAdapter<?>) list.getAdapter();
        for (int i = 0; i < items.getItemCount(); i++) {
            Object item = items.getItem(i);
            // Only Nameable items are printed; any other drawer entries are skipped.
            if (!(item instanceof Nameable)) continue;
            out.append("  ").append(((Nameable) item).getName().getText(activity));
            // Badge text is appended in brackets only for Badgeable items that have one.
            StringHolder badge = item instanceof Badgeable ? ((Badgeable) item).getBadge() : null;
            out.append(badge == null ? "" : "  [" + badge.getText() + "]").append('\n');
        }
        out.append("Home:");
        // counts and names are parallel arrays: names[i] labels the TextView whose id is
        // counts[i].
        int[] counts = {R.id.imageCount, R.id.musicCount, R.id.videoCount, R.id.documentCount, R.id.downloadCount, R.id.appCount, R.id.favCount};
        String[] names = {"Images", "Music", "Videos", "Documents", "Downloads", "Apps", "Favorites"};
        for (int i = 0; i < counts.length; i++) out.append(i == 0 ? " " : ", ").append(names[i]).append(' ').append(text(activity.getWindow().getDecorView(), counts[i]));
        System.out.println(out.append('\n'));
    }

    private static String text(View parent, int id) {
        View v = parent.findViewById(id);
        // A missing view, a view that is not a TextView, or a hidden one prints as an empty
        // string, so a count that is not shown yet does not throw.
        return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }
}
