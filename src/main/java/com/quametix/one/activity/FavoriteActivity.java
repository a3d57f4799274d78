/*
 * Lists the user's saved favorite files and lets the user filter them by name, open one with
 * another app, remove one or clear them all. onCreate reads the saved list into favorites and
 * hands a copy to FavoriteAdapter. After that, search text changes, the clear button and each
 * row's remove button update the stored list, favorites and the adapter's rows.
 * FavoriteAdapter.updateFiles turns a new list into per-row remove, insert and move notifications,
 * while a single removal triggers a full refresh. Two Picasso loaders, one per key factory, draw
 * media thumbnails. An interstitial ad is offered after removals unless debugOverride is set.
 */
package com.quametix.one.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quametix.one.R;
import com.quametix.one.thumbnail.ImageKeyFactory;
import com.quametix.one.thumbnail.MusicKeyFactory;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StorageUtils;
import com.quametix.one.utils.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoriteActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    RecyclerView recyclerView;
    FavoriteAdapter adapter;
    /**
     * The whole favorites list as last loaded; the adapter keeps its own list, so this one is what
     * searches filter and what decides whether the empty label shows.
     */
    List<File> favorites = new ArrayList<File>();
    TextView emptyLabel;
    private Toolbar toolbar;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private FloatingActionButton clearFab;
    /**
     * Highest position animated so far. It only increases, so each position slides in the first
     * time it is bound and not on later rebinds.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Set after the first single-row removal offers an ad, so later removals in this activity
     * offer none; clearing all does not check it.
     */
    boolean adShown = false;
    private InterstitialAd interstitialAd;
    private ImageKeyFactory imageKeys;
    private MusicKeyFactory musicKeys;
    /**
     * Separate instances so each carries only one key factory as its request handler.
     */
    private Picasso videoLoader, musicLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favroite);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.drawer_item_fav);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // interstitialAd exists only when debugOverride is false; showInterstitialAd checks the
        // same flag before touching it.
        boolean debug = StoragePaths.debugOverride;
        if (!debug) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getResources().getString(R.string.banner_full_ad_unit_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        musicKeys = new MusicKeyFactory();
        imageKeys = new ImageKeyFactory();

        musicLoader = new Picasso.Builder(this).addRequestHandler(musicKeys).build();
        videoLoader = new Picasso.Builder(this).addRequestHandler(imageKeys).build();

        emptyLabel = (TextView) findViewById(R.id.noFavoriteAdded);
        progressBar = (ProgressBar) findViewById(R.id.fr_progress);
        // Tints the spinner's drawable with the primary color by multiplying.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        clearFab = (FloatingActionButton) findViewById(R.id.clearFavoriteBtn);
        clearFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                FavoriteActivity activity = FavoriteActivity.this;
                // Clears stored favorites by saving an emptied list, then empties the in-memory
                // list. Passing that empty list to updateFiles removes every adapter row, one
                // notification per row.
                ArrayList<File> saved = Favorites.getFavorites(activity);
                saved.clear();
                Favorites.saveFavorites(activity, saved);
                Log.e("favorites", "removeAllFavorite " + saved.size());
                favorites.clear();
                adapter.updateFiles(favorites);
                recyclerView.scrollToPosition(0);
                emptyLabel.setVisibility(View.VISIBLE);
                showInterstitialAd();
            }
        });
        // The adapter gets a copy, so filtering its rows leaves the whole favorites list intact.
        favorites = Favorites.getFavorites(this);
        // An empty saved list shows the no-favorites label in place of rows.
        emptyLabel.setVisibility((favorites.size() > 0) ? View.GONE : View.VISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.favoriteRecycleView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FavoriteAdapter(this, new ArrayList<File>(favorites));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.favorite_menu, menu);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Each text change filters the rows through onQueryTextChange.
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling; filtering has
        // already happened on each change.
        return false;
    }


    @Override
    public boolean onQueryTextChange(String query) {
        // An empty query reloads the full set from storage. Any other query filters the whole
        // favorites list.
        if (TextUtils.isEmpty(query)) {
            favorites = Favorites.getFavorites(this);

        }
        List<File> allItems = favorites;
        // Matching is a case-insensitive substring test on the file name: "rep" keeps "Report.pdf"
        // and "prep.TXT" but not "notes.txt". The empty query is contained in every name, so it
        // shows all favorites.
        String filterText = query.toLowerCase();
        List<File> filteredItems = new ArrayList<>();
        for (File item : allItems) {
            if (item.getName().toLowerCase().contains(filterText)) {
                filteredItems.add(item);
            }
        }
        // Changes the adapter's rows in place to match the filtered list instead of replacing the
        // adapter.
        adapter.updateFiles(filteredItems);
        recyclerView.scrollToPosition(0);
        return true;
    }


    /**
     * Shows the interstitial only if it has finished loading; otherwise the chance is skipped and
     * only logged.
     */
    public final void showInterstitialAd() {
        if (!StoragePaths.debugOverride) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
                Logger.logDebug("loadAd", "mInterstitialAd show");
            } else {
                Logger.logDebug("loadAd", "mInterstitialAd not loaded");
            }
        }
    }


    /**
     * Owns the list of rows on screen, which may be a filtered subset of favorites. Each bound row
     * sets its icon, opens the file on tap and removes it from favorites through its remove
     * button.
     */
    final class FavoriteAdapter extends RecyclerView.Adapter {

        Context context;
        private ArrayList<File> items;

        public FavoriteAdapter(Context context, List<File> items) {
            this.context = context;
            // The cast requires callers to pass an ArrayList; the adapter then adds to and removes
            // from this same list.
            this.items = (ArrayList) items;
        }


        /**
         * Reconciles the rows with newFiles in three passes, matching by File.equals. Removal
         * walks backwards so earlier indexes stay valid. Insertion walks forward, and by index i
         * every earlier new file is already present, so add(i) stays in range. The last pass moves
         * each file to its index, working from the end. Example: rows [A,B,C], new [C,A]. B is
         * removed, giving [A,C]; nothing is inserted; at index 1, A is found at 0 and moved,
         * giving [C,A] with notifyItemMoved(0,1). Each contains and indexOf is a linear scan.
         */
        public final void updateFiles(List<File> newFiles) {
            int count;
            File file;
            int i;
            for (i = this.items.size() - 1; i >= 0; i--) {
                if (!newFiles.contains(this.items.get(i))) {
                    this.items.remove(i);
                    notifyItemRemoved(i);
                }
            }
            count = newFiles.size();
            for (i = 0; i < count; i++) {
                file = newFiles.get(i);
                if (!this.items.contains(file)) {
                    this.items.add(i, file);
                    notifyItemInserted(i);
                }
            }
            for (i = newFiles.size() - 1; i >= 0; i--) {
                file = newFiles.get(i);
                int fromIndex = this.items.indexOf(file);
                if (fromIndex >= 0 && fromIndex != i) {
                    this.items.add(i, (this.items.remove(fromIndex)));
                    notifyItemMoved(fromIndex, i);
                }
            }
        }


        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching; the RecyclerView attaches the row itself.
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite, parent, false);
            return new FavoriteViewHolder(inflatedView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            FavoriteViewHolder favoriteHolder = (FavoriteViewHolder) holder;
            // Positions index the adapter's own list, so they reflect any active filter.
            final File file = items.get(position);
            favoriteHolder.nameText.setText(file.getName());
            favoriteHolder.pathText.setText(file.getPath());
            favoriteHolder.sizeText.setText("File Size: " + StorageUtils.formatFileSize(file.length()));
            // Setting imagesource

            String fileName = file.getName();
            // Same first-substring-match rules as the details screen, with some differences. Here
            // .mid counts as music, .wav gets only the generic icon, .ogg is matched as music
            // before the video tests, and neither media loader resizes its thumbnail.
            ImageView icon = favoriteHolder.icon;

            if (fileName.contains(".zip") ||
                    fileName.contains(".gzip") ||
                    fileName.contains(".gz") ||
                    fileName.contains(".rar")) {
                icon.setImageResource(R.drawable.ic_action_zip);

            } else if (fileName.contains(".mp3") ||
                    fileName.contains(".ogg") ||
                    fileName.contains(".mid")) {
                musicLoader.load(musicKeys.scheme + ":" + file.getPath())
                        .placeholder(R.drawable.ic_music_file)
                        .into(icon, null);
            } else if (fileName.contains(".m4v") ||
                    fileName.contains(".wmv") ||
                    fileName.contains(".3gp") ||
                    fileName.contains(".mp4")) {
                videoLoader.load(imageKeys.scheme + ":" + file.getPath())
                        .placeholder(R.drawable.ic_action_image_movie_creation)
                        .into(icon, null);

            } else if (fileName.contains(".png") ||
                    fileName.contains(".jpg") ||
                    fileName.contains(".jpeg") ||
                    fileName.contains(".bmp") ||
                    fileName.contains(".gif")) {


                Picasso.with(FavoriteActivity.this)
                        .load(file)
                        .resize(300, 300)
                        .into(icon, null);
            } else if (fileName.contains(".doc") ||
                    fileName.contains(".docx")) {
                icon.setImageResource(R.drawable.ic_action_doc);
            } else if (fileName.contains(".xls") ||
                    fileName.contains(".xlsx")) {
                icon.setImageResource(R.drawable.ic_action_xlsx);
            } else if (fileName.contains(".ppt") ||
                    fileName.contains(".pptx")) {
                icon.setImageResource(R.drawable.ic_action_ppt);

            } else if (fileName.contains(".html")) {
                icon.setImageResource(R.drawable.ic_action_html);

            } else if (fileName.contains(".xml")) {
                icon.setImageResource(R.drawable.ic_action_xml);

            } else if (fileName.contains(".conf")) {
                icon.setImageResource(R.drawable.ic_action_file);

            } else if (fileName.contains(".apk")) {
                String sourceDir = file.getAbsolutePath();
                Logger.logDebug("APKFilePath", sourceDir);
                Drawable ico = null;
                PackageManager pm = FavoriteActivity.this.getPackageManager();
                // The parsed archive's source paths are pointed at the file so loadIcon can read
                // the icon from it; an unparseable archive keeps the adb icon.
                PackageInfo pkgInfo = pm.getPackageArchiveInfo(sourceDir, 0);
                if (pkgInfo != null && pkgInfo.applicationInfo != null && sourceDir != null) {
                    pkgInfo.applicationInfo.sourceDir = sourceDir;
                    pkgInfo.applicationInfo.publicSourceDir = sourceDir;
                }

                if (pm != null && pkgInfo != null && pkgInfo.applicationInfo != null) {
                    ico = pkgInfo.applicationInfo.loadIcon(pm);
                }

                if (ico != null) {
                    icon.setImageDrawable(ico);
                } else {
                    icon.setImageResource(R.drawable.ic_action_notification_adb);
                }

            } else if (fileName.contains(".jar")) {
                icon.setImageResource(R.drawable.ic_action_file);

            } else if (fileName.contains(".pdf")) {
                icon.setImageResource(R.drawable.ic_action_pdf);

            } else if (fileName.contains(".txt")) {
                icon.setImageResource(R.drawable.ic_action_text);

            } else {
                icon.setImageResource(R.drawable.ic_action_file);
            }

            favoriteHolder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    String filename = file.getName();
                    String fileExt = "";
                    try {
                        // The extension runs from the last dot to the end, so "a.tar.gz" gives
                        // ".gz". A name with no dot makes substring throw, leaving the extension
                        // empty, and it falls to the final text/plain branch.
                        fileExt = filename.substring(filename.lastIndexOf("."), filename.length());
                    } catch (IndexOutOfBoundsException e) {
                        // no extension
                    }

                    // These tests ignore case, unlike the icon tests. ".ogg" and ".wav" open as
                    // video here, and extensions with no branch, such as ".zip" or ".docx", open
                    // as plain text.
                    if (fileExt.equalsIgnoreCase(".mp3") || fileExt.equalsIgnoreCase(".m4a")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "audio/*");
                        startActivity(intent);
                    } else if (fileExt.equalsIgnoreCase(".jpeg") || fileExt.equalsIgnoreCase(".jpg") ||
                            fileExt.equalsIgnoreCase(".png") || fileExt.equalsIgnoreCase(".gif") ||
                            fileExt.equalsIgnoreCase(".tiff")) {
                        // Most branches first check that the file still exists, so tapping a
                        // favorite whose file is gone does nothing.
                        if (file.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "image/*");
                            startActivity(intent);
                        }

                    } else if (fileExt.equalsIgnoreCase(".m4v") || fileExt.equalsIgnoreCase(".3gp") || fileExt.equalsIgnoreCase(".wmv") ||
                            fileExt.equalsIgnoreCase(".mp4") || fileExt.equalsIgnoreCase(".ogg") || fileExt.equalsIgnoreCase(".wav")) {
                        if (file.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "video/*");
                            startActivity(intent);
                        }

                    } else if (fileExt.equalsIgnoreCase(".gzip") || fileExt.equalsIgnoreCase(".gz")) {
                        // archives are not opened from here
                    } else if (fileExt.equalsIgnoreCase(".pdf")) {
                        if (file.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                            // Only some branches catch ActivityNotFoundException; these show a
                            // toast when no app can view the type.
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ae) {
                                Toast.makeText(FavoriteActivity.this, "Sorry, couldn't find a pdf viewer",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else if (fileExt.equalsIgnoreCase(".apk")) {
                        if (file.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file),
                                    "application/vnd.android.package-archive");
                            startActivity(intent);
                        }

                    } else if (fileExt.equalsIgnoreCase(".html")) {
                        if (file.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "text/html");
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ae) {

                                Toast.makeText(FavoriteActivity.this, "Sorry, couldn't find a HTML viewer",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (fileExt.equalsIgnoreCase(".txt")) {
                        if (file.exists()) {

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "text/plain");
                            try {

                                startActivity(intent);
                            } catch (ActivityNotFoundException ae) {
                                // setType alone would drop the file, so the retry sets both.
                                intent.setDataAndType(Uri.fromFile(file), "text/*");
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(FavoriteActivity.this, "Sorry, couldn't find anything to open " + file.getName(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        if (file.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "text/plain");
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException ae) {
                                Toast.makeText(FavoriteActivity.this, "Sorry, couldn't find anything to open " + file.getName(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });

            favoriteHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The file is removed in three places: storage, favorites and this adapter's
                    // rows. The empty label follows favorites, not the rows, so a search that
                    // leaves no rows does not show it.
                    Favorites.removeFavorite(FavoriteActivity.this, file);
                    favorites.remove(file);
                    items.remove(file);
                    recyclerView.scrollToPosition(0);
                    if (favorites.size() == 0)
                        emptyLabel.setVisibility(View.VISIBLE);

                    // A full refresh of the rows.
                    notifyDataSetChanged();
                    if (!adShown) {
                        showInterstitialAd();
                        adShown = true;
                    }

                }

            });

            // Example: the first layout binds positions 0 to 5 and animates each. Scrolling back
            // rebinds position 2 without animating, since 2 is not above 5. A clear keeps the
            // value, so new rows at low positions do not slide in.
            if (position > lastAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(FavoriteActivity.this,
                        android.R.anim.slide_in_left);
                favoriteHolder.row.startAnimation(animation);
                lastAnimatedPosition = position;
            }
        }

        /**
         * Looks up the row's child views once per holder so each bind can reuse them.
         */
        public final class FavoriteViewHolder extends RecyclerView.ViewHolder {
            FrameLayout row;
            ImageView icon;
            TextView nameText, pathText, sizeText;
            ImageView removeButton;

            public FavoriteViewHolder(View v) {
                super(v);
                row = (FrameLayout) v.findViewById(R.id.favorite_row);
                icon = (ImageView) v.findViewById(R.id.imvFavIcon);
                removeButton = (ImageView) v.findViewById(R.id.favRemove);
                nameText = (TextView) v.findViewById(R.id.tvFavName);
                pathText = (TextView) v.findViewById(R.id.tvFavPathName);
                sizeText = (TextView) v.findViewById(R.id.tvFavSize);

            }
        }
    }
}
