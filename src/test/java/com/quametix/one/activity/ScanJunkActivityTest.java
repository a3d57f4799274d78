/*
 * Tests the junk scan-and-clean screen against fake installed apps and files under the Android
 * data path. setUp installs three packages with labels and icons and writes files of known sizes
 * in their folders. AsyncTask work is made to run inline, so the scan finishes while the activity
 * is being set up. The tests read one row per app, keyed by label, and check the per-app and total
 * sizes. They then expand a row, untick groups and clean, and finally check which files remain and
 * what the released-size labels show.
 */
package com.quametix.one.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.quametix.one.home.HomeTestSupport.laidOut;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.utils.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanJunkActivityTest {
    private File gameImage;
    private File gameLog;
    private File chatApk;
    private File chatNotes;

    @Before
    public void setUp() throws IOException {
        // Runs each AsyncTask's background work on the calling thread, so scanning and cleaning
        // finish before the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.example.game", "Game");
        install("com.example.chat", "Chat");
        install("com.example.clean", "Clean App");
        // Game has a 1000-byte image and a 500-byte log (1500 bytes), Chat has a 3000-byte apk and
        // a 700-byte json, and Clean App has only a 900-byte json. The tests expect the json files
        // not to be counted, so Clean App gets no row.
        gameImage = write("com.example.game/cache/pic.jpg", 1000);
        gameLog = write("com.example.game/files/logs/run.log", 500);
        chatApk = write("com.example.chat/files/update.apk", 3000);
        chatNotes = write("com.example.chat/files/notes.json", 700);
        write("com.example.clean/files/data.json", 900);
    }

    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // Installs the package with a plain-text label, used as the row title, and a grey icon, so
        // an icon is there when the screen loads it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
    }

    private static File write(String path, int size) throws IOException {
        File file = new File(StoragePaths.androidDataPath, path);
        // Parent folders are made first because the package folders do not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private ScanJunkActivity start() {
        ScanJunkActivity activity = Robolectric.buildActivity(ScanJunkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ScanJunkActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Rows by their title (the app's label). */
    private static Map<String, View> rows(ScanJunkActivity activity) {
        Map<String, View> rows = new HashMap<>();
        // laidOut gives the rows currently laid out in the RecyclerView; keying them by title
        // keeps the asserts independent of row order.
        for (View row : laidOut(activity.findViewById(R.id.scanRecyclerView))) {
            rows.put(((TextView) row.findViewById(R.id.title)).getText().toString(), row);
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void scanGroupsJunkPerAppAndCleansTheSelectedGroups() {
        ScanJunkActivity activity = start();

        Map<String, View> rows = rows(activity);
        assertEquals(rows.keySet().toString(), 2, rows.size());
        // Game is 1500 / 1024 ≈ 1.46 KB and Chat is 3000 / 1024 ≈ 2.93 KB. The button sums the
        // checked groups: 4500 / 1024 ≈ 4.39 KB.
        assertEquals("2 Files , 1.46 KB to clean", text(rows.get("Game"), R.id.tvSubTitle));
        assertEquals("1 Files , 2.93 KB to clean", text(rows.get("Chat"), R.id.tvSubTitle));
        assertEquals("Clean (4.39 KB)", activity.cleanButton.getText().toString());

        // Tapping the main row expands it; the second child (index 1) of the first sub-row holds
        // the kinds of junk found.
        rows.get("Game").findViewById(R.id.mainItemView).performClick();
        assertEquals("* Contains: Cache Image , Log Files",
                text(((android.view.ViewGroup) rows.get("Game").findViewById(R.id.subItemTable)).getChildAt(0), 1));

        ((CheckBox) rows.get("Chat").findViewById(R.id.mainItemChkBox)).setChecked(false);
        activity.cleanButton.performClick();

        // Only the checked Game group is deleted and Chat's files stay, so the released size shows
        // 1500 bytes as "1.46" and "KB".
        assertFalse(gameImage.exists());
        assertFalse(gameLog.exists());
        assertTrue(chatApk.exists());
        assertTrue(chatNotes.exists());
        assertEquals("1.46", ((TextView) activity.findViewById(R.id.tvReleaseMemorySize)).getText().toString());
        assertEquals("KB", ((TextView) activity.findViewById(R.id.tvReleaseMemoryUnit)).getText().toString());
    }

    @Test
    public void cleanLabelSumsTheCheckedGroupsAndSelectAllToggles() {
        ScanJunkActivity activity = start();
        Map<String, View> rows = rows(activity);
        CheckBox game = rows.get("Game").findViewById(R.id.mainItemChkBox);
        CheckBox chat = rows.get("Chat").findViewById(R.id.mainItemChkBox);

        game.setChecked(false);
        assertEquals("Clean (2.93 KB)", activity.cleanButton.getText().toString());
        // The Game row reused for Chat leaves Game unticked.
        RecyclerView list = activity.findViewById(R.id.scanRecyclerView);
        // Binds the Game row's holder to Chat's position, as the list does when it reuses a row.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(rows.get("Game")),
                list.getChildViewHolder(rows.get("Chat")).getAdapterPosition());
        // The total is unchanged after rebinding, so binding a reused checkbox neither adds a
        // group to the sum nor drops one from it.
        assertEquals("Clean (2.93 KB)", activity.cleanButton.getText().toString());
        chat.setChecked(false);
        assertEquals("Clean (0 B)", activity.cleanButton.getText().toString());

        View selectAll = activity.findViewById(R.id.imgBtnSelectAll);
        // With both boxes unticked, the first click still gives 0 B, and the second click ticks
        // every group, bringing the total back to 4.39 KB.
        selectAll.performClick();
        assertEquals("Clean (0 B)", activity.cleanButton.getText().toString());
        selectAll.performClick();
        assertEquals("Clean (4.39 KB)", activity.cleanButton.getText().toString());
    }
}
