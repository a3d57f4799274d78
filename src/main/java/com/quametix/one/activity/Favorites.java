/*
 * Stores the favorite files as one JSON array under a single key in the default shared
 * preferences, using Gson to convert between that string and File objects. getFavorites decodes
 * the whole list. addFavorite and removeFavorite each load the list, change the copy in memory and
 * pass it to saveFavorites, which encodes the full list and writes it again.
 */
package com.quametix.one.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Favorites {

    public static ArrayList<File> getFavorites(Context context) {
        List<File> filesList = new ArrayList<>();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs.contains("Favorite_File")) {
            String jsonFavorites = sharedPrefs.getString("Favorite_File", null);
            Gson gson = new Gson();
            File[] favoriteItems = gson.fromJson(jsonFavorites, File[].class);

            // Arrays.asList gives a fixed-size view, so the list is copied into an ArrayList; the
            // copy lets callers add and remove, and it keeps the cast on return valid.
            filesList = Arrays.asList(favoriteItems);
            filesList = new ArrayList<File>(filesList);
        }
        Log.e("favorites", " getFavorites " + filesList.size());

        return (ArrayList<File>) filesList;
    }

    public static void addFavorite(Context context, File file) {
        List<File> favorite = getFavorites(context);
        // Nothing checks whether the file is already present, so the same file can be stored
        // twice.
        favorite.add(file);
        saveFavorites(context, favorite);

        Log.e("favorites", "addFavorite +" + favorite.size());
    }

    public static void saveFavorites(Context context, List<File> favorites) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Gson gson = new Gson();
        String jsonFavorites = gson.toJson(favorites);
        editor.putString("Favorite_File", jsonFavorites);
        editor.commit();
    }


    public static void removeFavorite(Context context, File file) {
        ArrayList<File> favorite = getFavorites(context);
        // Drops only the first entry equal to file by File.equals, which compares paths; a second
        // copy stays.
        favorite.remove(file);
        saveFavorites(context, favorite);
        Log.e("favorites", "removeFavorite " + favorite.size());

    }
}
