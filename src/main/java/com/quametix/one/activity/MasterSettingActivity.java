/*
 * Shows the general preference screen and copies a few of its values into public static fields
 * that other code can read without a SharedPreferences handle. PreferenceActivity has no
 * app-compat support, so the content-view, menu, title and lifecycle hooks are forwarded to an
 * AppCompatDelegate, and a toolbar is inserted above the preference list by hand. While the screen
 * is resumed it listens for preference changes, and on each change it reloads every static field
 * through loadSettings.
 */
package com.quametix.one.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quametix.one.R;
import com.quametix.one.utils.Logger;

public class MasterSettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created lazily by getDelegate and used by every forwarding override below.
     */
    private AppCompatDelegate delegate;
    /**
     * Will show the Favorites
     */
    public static boolean favoriteShown = true;


    /**
     * Will show the hidden files
     */
    public static boolean hiddenFiles = true;

    /**
     * Will show the file thumbnails
     */
    public static boolean thumbnailFiles = true;

    /**
     * True until the first storage scan of this process has completed
     */
    public static boolean settingsStale = true;

    /**
     * Type of sorting
     */
    public static int sortType = 0;

    /*******************************************************************************************
     * Functions
     *******************************************************************************************/

    private AppCompatDelegate getDelegate() {
        if (delegate == null)
            delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }

    /**
     * Load the settings
     *
     * @param sharedPreferences preferences
     */
    public static void loadSettings(SharedPreferences sharedPreferences) {
        // Each key falls back to true when it has never been written, which matches the field
        // initialisers.
        favoriteShown = sharedPreferences.getBoolean("favorite_shown", true);
        hiddenFiles = sharedPreferences.getBoolean("hidden_files", true);
        thumbnailFiles = sharedPreferences.getBoolean("thumbnail_files", true);
        // The sort type is stored as a string and parsed here; a value that is not a decimal
        // integer makes parseInt throw NumberFormatException.
        sortType = Integer.parseInt(sharedPreferences.getString("sort_type", "0"));
        Logger.log("Preference", "updateSettingValues");
        Logger.log("Preference", " isFavoriteShown:" + favoriteShown +
                " isHiddenFiles:" + hiddenFiles +
                " sortType:" + sortType +
                " isThumbnailFiles:" + thumbnailFiles);
    }


    /*******************************************************************************************
     * Overrides
     *******************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed before super.onCreate so that views inflated from
        // then on get the app-compat versions.
        getDelegate().installViewFactory();

        getDelegate().onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        // Climbs three parents from the platform's list view to reach the root LinearLayout; both
        // the cast and the depth depend on PreferenceActivity's built-in layout nesting.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list)
                .getParent().getParent().getParent();
        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        // Index 0 places the toolbar above the list, and its navigation button just closes the
        // screen.
        root.addView(bar, 0); // insert at top
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addPreferencesFromResource(R.xml.pref_general);

    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes through the delegate so it lands inside the app-compat decor rather than
        // the plain activity window.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the listener active only while the
        // screen is in the foreground, so changes made while it is paused do not reach this
        // activity.
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.log("PreferenceChanged", key);
        // Ignores which key changed and reloads every static setting from the same preferences.
        loadSettings(sharedPreferences);
    }
}
