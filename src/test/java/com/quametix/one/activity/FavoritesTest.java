/*
 * Checks that Favorites adds, removes and reads back file entries through a Context, with each
 * read returning the current list in insertion order. The store starts empty in a fresh test
 * application.
 */
package com.quametix.one.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void addRemoveAndPersistAcrossReads() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, Favorites.getFavorites(context).size());

        Favorites.addFavorite(context, new File("/sdcard/a.txt"));
        Favorites.addFavorite(context, new File("/sdcard/Music/b.mp3"));
        assertEquals(Arrays.asList(new File("/sdcard/a.txt"), new File("/sdcard/Music/b.mp3")),
                Favorites.getFavorites(context));

        // Removal matches by File equality, so a new File with the same path removes the entry.
        Favorites.removeFavorite(context, new File("/sdcard/a.txt"));
        assertEquals(Arrays.asList(new File("/sdcard/Music/b.mp3")), Favorites.getFavorites(context));
    }
}
