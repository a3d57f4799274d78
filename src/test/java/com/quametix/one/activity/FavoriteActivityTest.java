/*
 * Exercises the favourites screen: files are written to external storage, stored with
 * Favorites.saveFavorites, and the activity is started to list them. Helpers reach rows of the
 * RecyclerView, type into the toolbar SearchView and read icon resources. After each change they
 * idle the main looper, so filtering and rebinding are done before any assert. The tests cover
 * listing, narrowing and widening a search, removing one entry under a filter, clearing all
 * entries, and the viewer intent that a tapped row starts.
 */
package com.quametix.one.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quametix.one.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

    /**
     * Holds the files created by start, in the order given; tests index into it to match rows and
     * saved favourites. JUnit builds a new instance per test, so the list starts empty each time.
     */
    private final List<File> files = new ArrayList<>();

    private FavoriteActivity start(String... names) throws IOException {
        for (String name : names) {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            FileOutputStream out = new FileOutputStream(file);
            out.write(new byte[]{1, 2, 3});
            out.close();
            files.add(file);
        }
        Favorites.saveFavorites(RuntimeEnvironment.getApplication(), files);
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        // Idling lets the adapter lay out its rows before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView rows(FavoriteActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.favoriteRecycleView);
    }

    private static View row(FavoriteActivity activity, int position) {
        // Scrolling first makes sure a view holder exists for the position, since off-screen rows
        // have none; the short idle lets the scroll finish.
        rows(activity).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rows(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowName(FavoriteActivity activity, int i) {
        // Uses the i-th laid-out child, so this only works for rows currently on screen.
        return ((TextView) rows(activity).getChildAt(i).findViewById(R.id.tvFavName)).getText().toString();
    }

    private static void search(FavoriteActivity activity, String query) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsFavouritesAndSearchesNarrowThenWiden() throws IOException {
        FavoriteActivity activity = start("song.mp3", "clip.mp4", "notes.txt");
        assertEquals(3, rows(activity).getChildCount());
        assertEquals("song.mp3", rowName(activity, 0));
        assertEquals(files.get(1).getPath(),
                ((TextView) rows(activity).getChildAt(1).findViewById(R.id.tvFavPathName)).getText().toString());

        // "s" matches song.mp3 and notes.txt but not clip.mp4, giving 2; "so" leaves only
        // song.mp3. Going back to "s" and then to "" shows that each filter starts from the full
        // list, not from the last result.
        search(activity, "s");
        assertEquals(2, rows(activity).getAdapter().getItemCount());
        search(activity, "so");
        assertEquals(1, rows(activity).getAdapter().getItemCount());
        assertEquals("song.mp3", rowName(activity, 0));
        search(activity, "s");
        assertEquals(2, rows(activity).getAdapter().getItemCount());
        search(activity, "");
        assertEquals(3, rows(activity).getAdapter().getItemCount());
    }

    @Test
    public void removesOneThenClearsAll() throws IOException {
        FavoriteActivity activity = start("a.pdf", "b.pdf", "c.txt");
        // "pdf" narrows the list to a.pdf and b.pdf, so child 0 is a.pdf. Removing it leaves b.pdf
        // and c.txt saved, which is files.subList(1, 3).
        search(activity, "pdf");
        rows(activity).getChildAt(0).findViewById(R.id.favRemove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(files.subList(1, 3), Favorites.getFavorites(activity));
        // The search stays narrowed: only the other pdf is shown until the query is cleared.
        assertEquals(1, rows(activity).getAdapter().getItemCount());
        search(activity, "");
        assertEquals(2, rows(activity).getAdapter().getItemCount());

        activity.findViewById(R.id.clearFavoriteBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Favorites.getFavorites(activity).isEmpty());
        assertEquals(0, rows(activity).getAdapter().getItemCount());
        // With nothing left, the empty-state view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noFavoriteAdded).getVisibility());
    }

    /** A tapped row opens its file with a viewer for its type; static icons follow the same names. */
    @Test
    public void rowOpensFileWithTypeOfItsExtension() throws IOException {
        FavoriteActivity activity = start("clip.mp4", "song.mp3", "notes.txt", "paper.pdf");
        // Expected MIME types, in the same order as the file names passed to start.
        String[] types = {"video/*", "audio/*", "text/plain", "application/pdf"};
        for (int i = 0; i < types.length; i++) {
            row(activity, i).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("file", started.getData().getScheme());
            assertEquals(files.get(i).getName(), started.getData().getLastPathSegment());
            // The file name is the assertion message, so a failure says which extension got the
            // wrong type.
            assertEquals(files.get(i).getName(), types[i], started.getType());
        }
        assertEquals(R.drawable.ic_action_text, iconRes(activity, 2));
        assertEquals(R.drawable.ic_action_pdf, iconRes(activity, 3));
    }

    /**
     * Goes through row, so a holder exists even for rows that had to be scrolled into view.
     */
    private static int iconRes(FavoriteActivity activity, int row) {
        ImageView icon = (ImageView) row(activity, row).findViewById(R.id.imvFavIcon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
