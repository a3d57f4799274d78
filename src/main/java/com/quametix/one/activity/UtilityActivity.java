/*
 * Runs the app's main screen: a navigation drawer and a tabbed ViewPager. The home page is added
 * at once, and the seven other pages (file explorer, images, music, videos, documents, downloads,
 * applications) are added one per tick of a start-up timer. When that timer finishes, the activity
 * checks storage permission, then either binds BackgroundService to rescan or has the existing
 * pages reload their own data. The service reports back through the ScanCallback methods: live
 * counts go to drawer badges, and the finished category lists are handed out to the matching pages
 * one per second while the static counters are updated. Toolbar items, popup items and managed
 * dialogs act on the file explorer's current directory and selected item; they also cover sorting,
 * searching, shortcuts, ads and an exit dialog.
 */
package com.quametix.one.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.quametix.one.R;
import com.quametix.one.adapter.RecyclerTouchListener;
import com.quametix.one.fileops.CacheRemover;
import com.quametix.one.fileops.FileTask;
import com.quametix.one.fragment.AppBackupFragment;
import com.quametix.one.fragment.DocumentFragment;
import com.quametix.one.fragment.DownloadFragment;
import com.quametix.one.fragment.FileExplorerFragment;
import com.quametix.one.fragment.ImageGalleryFragment;
import com.quametix.one.fragment.MusicFragment;
import com.quametix.one.fragment.ScanAnimationListener;
import com.quametix.one.fragment.StaticFragment;
import com.quametix.one.fragment.VideoFragment;
import com.quametix.one.model.CacheJob;
import com.quametix.one.service.BackgroundService;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StorageUtils;
import com.quametix.one.utils.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives popup clicks for file actions, a RecyclerTouchListener click hook and the
 * BackgroundService.ScanCallback events. serviceConnection registers this activity as the
 * service's scanCallback; onDestroy and onServiceDisconnected clear it again.
 */
public class UtilityActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, RecyclerTouchListener.ClickListener, BackgroundService.ScanCallback {

    /**
     * These are static, so they are shared by every instance and outlive a recreated activity.
     * onCreate zeroes the first six, while folderCount and favoriteCount keep their values;
     * refreshCounts copies the six into the drawer badges.
     */
    public static int imageCount, musicCount, videoCount, documentCount, downloadCount, appCount, folderCount, favoriteCount;
    public SharedPreferences preferences = null;
    TabPagerAdapter pagerAdapter;
    Toolbar toolbar;
    AdRequest adRequest;
    AdView adView;
    InterstitialAd interstitialAd;
    public FileExplorerFragment fileExplorerFragment;
    public ImageGalleryFragment imageFragment;
    public MusicFragment musicFragment;
    public VideoFragment videosFragment;
    public DocumentFragment documentsFragment;
    public DownloadFragment downloadsFragment;
    AppBackupFragment applicationsFragment;
    View progressBar;
    StaticFragment homeFragment;
    /**
     * Hold the latest per-category lists from onCategoryResult; each delivery replaces the
     * previous list rather than adding to it.
     */
    public ArrayList<String> imagePaths, musicPaths, videoPaths, documentPaths, downloadPaths;
    String internalStoragePath, deviceName;
    AnimationDrawable progressAnimation;
    /**
     * Built in onCreate with identifiers 1 to 8, each one greater than the page index it opens;
     * the badge items among them are rewritten by refreshCounts and onScanProgressUpdated.
     */
    com.mikepenz.materialdrawer.model.PrimaryDrawerItem homeItem, fileItem, imagesItem, musicItem, videosItem, documentsItem, appsItem, downloadsItem;
    SectionDrawerItem moreItem;
    SecondaryDrawerItem shareItem, rateItem, aboutItem;
    BitmapDrawable avatarDrawable;
    public ViewPager viewPager;
    private AccountHeader accountHeader = null;
    Drawer drawerResult = null;
    public FirebaseAnalytics analytics;
    /**
     * shortCutPath keeps the sentinel NO_SHORT_CUT unless the launching intent carries a
     * Short_Cut_Path extra; the start-up timer compares against the sentinel, ignoring case,
     * before jumping to the file explorer page.
     */
    public String shortCutPath = "NO_SHORT_CUT", shortCutName = "";
    private TabLayout tabLayout;
    /**
     * Set only by serviceConnection once a binding is made, and null before that and after a
     * disconnect, so clearServiceData needs a live connection.
     */
    BackgroundService backgroundService;
    public RecyclerTouchListener.ClickListener scanListener;


    public UtilityActivity() {
    }

    private final String tag = "UtilityActivity";
    boolean started = false;
    boolean isReady = false;

    @Override
    public final void onItemClick(int position) {

    }

    /**
     * Keeps fragments and titles in two parallel lists so that index i of each belongs to the same
     * page; addFragment is the only method here that appends, so the two stay the same length.
     * getCount follows the fragment list, so a page appended later shows up only after
     * notifyDataSetChanged, which the start-up timer calls after each step.
     */
    final class TabPagerAdapter extends FragmentPagerAdapter {
        final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public final android.support.v4.app.Fragment getItem(int i) {
            return this.fragments.get(i);
        }

        public final void addFragment(android.support.v4.app.Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }

        @Override
        public final int getCount() {
            return this.fragments.size();
        }
    }
    /**
     * Indexed by page position, from 0 for home to 7 for applications; onPageScrolled reads entry
     * i for the toolbar title, so the order here must match the order in which pages are added.
     */
    int[] drawerTitleIds = new int[]{R.string.drawer_item_home, R.string.drawer_item_file, R.string.drawer_item_images, R.string.drawer_item_music, R.string.drawer_item_videos ,R.string.drawer_item_documents, R.string.drawer_item_downloads, R.string.drawer_item_app};

    /**
     * Returns the index of the given filter title, or 0 if it is not found.
     */
    final int getSortTypeValue(String filterType) {
        // A linear scan with equals, so case and spacing must match exactly; for example, a match
        // on the third entry of the array returns 2.
        String[] filters = getResources().getStringArray(R.array.filters);
        for (int index = 0; index < filters.length; index++) {
            if (filters[index].equals(filterType)) {
                Logger.log("Preference", filters[index] + " : MAtch: " + index);
                return index;
            } else {
                Logger.log("Preference", "getSortTypeValue: " + index + " : " + filters[index]);
            }
        }
        return 0;
    }

    private void applySortFilter(String filterType) {
        // Needs fileExplorerFragment, which exists only after step 1 of the start-up timer. The
        // index goes into the explorer's model, and the current directory is then reloaded via
        // getNextDir(current, true) so the listing is rebuilt in the new order.
        int sortType = getSortTypeValue(filterType);
        fileExplorerFragment.fileModel.sortType = sortType;
        Logger.log("Preference", "filterType: " + filterType + "sortType: " + sortType);
        fileExplorerFragment.explorer.updateDirectory(fileExplorerFragment.fileModel.getNextDir(fileExplorerFragment.fileModel.getCurrentDir(), true));
    }

    /**
     * Category numbers: 1 images, 2 music, 3 videos, 4 documents, 5 downloads, 6 scan start. Cases
     * 1 to 5 each store the list, set the matching static counter to its size, badge the drawer
     * item, redraw the drawer and hand the list to the page. So paths must be non-null and that
     * page field must already exist. Case 6 never reads paths, which is why onScanStarted can pass
     * null.
     */
    public final void onCategoryResult(int category, ArrayList<String> paths) {
        switch (category) {
            case 1:
                Logger.logDebug(tag, " onReceive image");
                imagePaths = paths;
                // The counter and the badge both take the list size; for example, 42 paths give
                // imageCount 42 and the badge text "42".
                imageCount = paths.size();
                imagesItem.withBadge(imagePaths.size() + "");
                drawerResult.getAdapter().notifyDataSetChanged();
                imageFragment.showImages(paths);
                break;
            case 2:
                {
                    Logger.logDebug(tag, "onReceive music");
                    musicPaths = paths;
                    musicCount = paths.size();
                    musicItem.withBadge(musicPaths.size() + "");
                    drawerResult.getAdapter().notifyDataSetChanged();
                    musicFragment.updateMusicList(musicPaths);
                    break;
                }

            case 3:
                {
                    Logger.logDebug(tag, "onReceive video");
                    videoPaths = paths;
                    videoCount = paths.size();

                    videosItem.withBadge(videoPaths.size() + "");
                    drawerResult.getAdapter().notifyDataSetChanged();
                    videosFragment.showVideos(videoPaths);
                    break;
                }

            case 4:
                {
                    Logger.logDebug(tag, "onReceive document");
                    documentPaths = paths;
                    documentCount = paths.size();
                    documentsItem.withBadge(documentPaths.size() + "");
                    drawerResult.getAdapter().notifyDataSetChanged();
                    documentsFragment.showDocuments(documentPaths);
                    break;
                }

            case 5:
                {
                    Logger.logDebug(tag, "onReceive download");
                    downloadPaths = paths;
                    downloadCount = paths.size();
                    downloadsItem.withBadge(downloadPaths.size() + "");
                    drawerResult.getAdapter().notifyDataSetChanged();
                    downloadsFragment.onFilesLoaded(downloadPaths);
                    break;
                }

            case 6: {
                // A scan has started: show the scan views and animate their color
                Logger.logDebug(tag, " onReceive scaning...");
                // The home page's views may not be inflated yet, so each one is made visible only
                // when present.
                if (homeFragment.progressLayout != null) {
                    homeFragment.progressLayout.setVisibility(View.VISIBLE);
                }
                if (homeFragment.scanText != null) {
                    homeFragment.scanText.setVisibility(View.VISIBLE);
                }

                final float[] from = new float[3],
                        to = new float[3];

                // Both end colors are converted to HSV once, here; the listener receives them
                // together with a third array, hsv, for its own use during the animation.
                Color.colorToHSV(Color.parseColor("#e91e63"), from);
                Color.colorToHSV(Color.parseColor("#99CA3C"), to);
                Logger.logDebug("scan", "scan animation started");

                // Each scan start assigns a new animator to the home page, running from 0 to 1
                // over 20 seconds. homeFragment.cancelAnimation is called once results are
                // finished, in onScanCompleted's timer or in updateFragmentManually.
                homeFragment.colorAnimator = ValueAnimator.ofFloat(0, 1);
                homeFragment.colorAnimator.setDuration(20000); // milliseconds
                final float[] hsv = new float[3];
                homeFragment.colorAnimator.addUpdateListener(new ScanAnimationListener(homeFragment, hsv, from, to));
                homeFragment.colorAnimator.start();
                break;
            }
            default:
                break;
        }

        // Runs after every case, so the drawer badges end up showing the static counters, which
        // the cases above set to the list sizes.
        refreshCounts();
    }

    @Override
    public final void onScanProgressUpdated(long type, long count, long storageId) {
        int storageType = (int) type;
        switch (storageType) {
            case 1:
                Logger.logDebug(tag, " onScanProgressUpdated image");
                imagesItem.withBadge(String.valueOf(count));
                if (homeFragment != null) {
                    homeFragment.refreshCounts();
                }
                break;
            case 2:
                Logger.logDebug(tag, "onScanProgressUpdated music");
                musicItem.withBadge(String.valueOf(count));
                if (homeFragment != null) {
                    homeFragment.refreshCounts();
                }
                break;

            case 3:
                Logger.logDebug(tag, "onScanProgressUpdated video");
                videosItem.withBadge(String.valueOf(count));
                if (homeFragment != null) {
                    homeFragment.refreshCounts();
                }
                break;

            case 4:
                Logger.logDebug(tag, "onScanProgressUpdated document");
                documentsItem.withBadge(String.valueOf(count));
                if (homeFragment != null) {
                    homeFragment.refreshCounts();
                }
                break;

            case 5:
                Logger.logDebug(tag, "onScanProgressUpdated download");
                downloadsItem.withBadge(String.valueOf(count));
                if (homeFragment != null) {
                    homeFragment.refreshCounts();
                }
                break;

            case 6:
                Logger.logDebug(tag, " onScanProgressUpdated scaning...");
                // For type 6 the count argument is not shown; the applications badge takes the
                // static appCount instead.
                appsItem.withBadge(appCount + "");
                break;
            default:
                break;
        }
    }

    public final void showSnackbar(View view, String msg) {
        // A long snackbar whose action has no click listener. The background and text colors come
        // from resources, and the text view is found through the support library's snackbar_text
        // id.
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null);
        snackbar.setActionTextColor(Color.RED);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.WHITE));
        snackbar.show();
    }

    public final void showSnackbarAction(View vComponent, String title, final int action, String actionTitle) {

        // action picks what the button does: 0 toggles multi-select in the file explorer, and 1
        // jumps to the backup folder; with any other value, the switch does nothing.
        Snackbar snackbar = Snackbar
                .make(vComponent, title, Snackbar.LENGTH_LONG)
                .setAction(actionTitle, new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        switch (action) {
                            case 0:
                                // If multi-select is on, the button clears the selection and
                                // returns; otherwise it turns multi-select back on and shows the
                                // explorer's hidden menu. onKeyDown uses this with action 0 and
                                // the label Enable Again.
                                if (fileExplorerFragment.explorer.multiSelect) {
                                    fileExplorerFragment.explorer.selectionMode.clear(true);
                                    return;
                                }

                                fileExplorerFragment.explorer.multiSelect = true;
                                fileExplorerFragment.hiddenMenu.setVisibility(View.VISIBLE);
                                return;
                            case 1:
                                // Open the backup folder in the file explorer
                                viewPager.setCurrentItem(1);
                                fileExplorerFragment.explorer.updateDirectory(fileExplorerFragment.fileModel.getNextDir(AppBackupFragment.backupPath.substring(0, AppBackupFragment.backupPath.lastIndexOf("/")), true));
                                // After the jump, an interstitial is shown if one is loaded;
                                // showInterstitialAd only logs otherwise.
                                showInterstitialAd();
                                return;
                            default:

                        }
                    }
                });
        snackbar.setActionTextColor(this.getResources().getColor(R.color.darkGray));
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(this.getResources().getColor(R.color.colorPrimary));
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(this.getResources().getColor(R.color.WHITE));
        snackbar.show();

    }

    public final void showExitDialog() {
        // Rate opens the store listing through a market: URI and shows a toast when no app can
        // handle it; Cancel dismisses; Exit Now finishes the activity and then calls
        // System.exit(0), which ends the whole process.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle("Utility File Explorer");
        builder.setMessage("Are you sure? You want to exit from this app.");

        builder.setNegativeButton("Rate This App", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                Uri uri = Uri
                        .parse("market://details?id=" + getPackageName());
                Intent marketIntent = new Intent(
                        Intent.ACTION_VIEW, uri);

                // ActivityNotFoundException means no installed app handles market: links; the
                // toast replaces the crash.
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(UtilityActivity.this,
                            " Unable to find market app", Toast.LENGTH_LONG)
                            .show();
                }

            }
        });

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
        builder.setNeutralButton("Cancel", cancelListener);

        builder.setPositiveButton("Exit Now", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                finish();
                System.exit(0);
            }
        });

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only imagesItem is null-checked, because all six badge items are built together in onCreate.
     * Before that point the badges are skipped, but the drawer and the home page still refresh if
     * they exist. Each badge is the string of a static counter; for example, musicCount 7 gives
     * "7".
     */
    public final void refreshCounts() {
        if (imagesItem != null) {
            imagesItem.withBadge("" + imageCount);
            musicItem.withBadge("" + musicCount);
            videosItem.withBadge("" + videoCount);
            documentsItem.withBadge("" + documentCount);
            downloadsItem.withBadge("" + downloadCount);
            appsItem.withBadge("" + appCount);
        }
        if (drawerResult != null) {
            drawerResult.getAdapter().notifyDataSetChanged();
        }
        if (homeFragment != null) {
            homeFragment.refreshCounts();
        }
    }

    public final void updateHomeCount() {
        // Page 0 is the home StaticFragment, added first in onCreate, so the cast holds while that
        // order stays. favoriteCount becomes the size of the list Favorites.getFavorites returns
        // and is written to the home page's label. The update is skipped while the fragment is not
        // attached and getActivity returns null.
        if (pagerAdapter.fragments.get(0) != null) {
            StaticFragment homeFrag = (StaticFragment) pagerAdapter.fragments.get(0);
            UtilityActivity activity = (UtilityActivity) homeFrag.getActivity();
            if (activity != null) {
                favoriteCount = Favorites.getFavorites(activity).size();
                homeFrag.favCount.setText(StaticFragment.itemCountText(favoriteCount));
            }
        }
    }

    @Override
    public final void onScanCompleted(final List<CacheJob> scanCategories) {
        Logger.logDebug(tag, "onScanCompleted all");
        // scanCompletedIndex is a field shared with the timer callbacks. It is reset here and in
        // onFinish so that the next completion starts from the first job.
        scanCompletedIndex = 0;
        if (scanCategories == null || scanCategories.size() <= 0) {
        } else {
            new CountDownTimer(8000, 1000) {
                public final void onTick(long millisUntilFinished) {
                    // Ticks after the last job do nothing; for example, with three jobs the index
                    // stops at 3 and the remaining ticks pass without effect.
                    if (scanCompletedIndex < scanCategories.size()) {
                        CacheJob cacheJob = scanCategories.get(scanCompletedIndex);
                        ArrayList<String> paths = scanCategories.get(scanCompletedIndex).paths;
                        onCategoryResult(cacheJob.count, paths);
                        scanCompletedIndex++;
                    }
                }

                // After the ticks, the home page hides its scan views, stops the color animation,
                // reveals its items and sets its loaded flag.
                public final void onFinish() {
                    scanCompletedIndex = 0;
                    if (homeFragment != null) {
                        Logger.logDebug(tag, "onScanCompleted onFinish staticFragment not null");
                        homeFragment.hideScanViews();
                        homeFragment.cancelAnimation();
                        homeFragment.revealItems();
                        homeFragment.loaded = true;
                    }
                    // The lists are fresh now: later loads reload the pages without a rescan.
                    MasterSettingActivity.settingsStale = false;
                    Logger.logDebug(tag, "onScanCompleted onFinish");
                }
            }.start();
        }

    }

    /**
     * Used when no rescan is needed. Pages whose view does not exist yet are skipped. A page still
     * scanning keeps going and only stops its refresh spinner. The others disable delete and
     * select, and rescan.
     */
    private void updateFragmentManually() {
        Logger.logDebug(tag, "updateFragmentManually");
        if (imageFragment != null) {
            Logger.logDebug(tag, "updateFragmentManually imageGalleryFragment");
            // The busy flag has a different name on each page: isBusy for images and documents,
            // isLoading for music and videos, busy for downloads. A page that is not busy disables
            // delete and select all before startScan(null).
            Logger.logDebug("ImageGalleryFragment", "updateImageFragment isSearching" + imageFragment.isBusy);
            if (imageFragment.getView() != null) {
                Logger.logDebug("ImageGalleryFragment", "updateImageFragment getView not null" + imageFragment.isBusy);
                if (!imageFragment.isBusy) {
                    imageFragment.deleteButton.setEnabled(false);
                    imageFragment.selectAllButton.setEnabled(false);
                    imageFragment.startScan(null);
                } else {
                    imageFragment.refreshLayout.setRefreshing(false);
                }
            }
        }

        if (musicFragment != null) {
            if (musicFragment.getView() != null) {
                if (!musicFragment.isLoading) {
                    musicFragment.deleteButton.setEnabled(false);
                    musicFragment.selectAllButton.setEnabled(false);
                    musicFragment.startScan(null);
                } else {
                    musicFragment.mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }
        if (downloadsFragment != null) {
            if (downloadsFragment.getView() != null) {
                if (!downloadsFragment.busy) {
                    downloadsFragment.deleteButton.setEnabled(false);
                    downloadsFragment.selectAllButton.setEnabled(false);
                    downloadsFragment.startScan(null);
                } else {
                    downloadsFragment.refreshLayout.setRefreshing(false);
                }
            }
        }

        if (documentsFragment != null) {
            if (documentsFragment.getView() != null) {
                if (!documentsFragment.isBusy) {
                    documentsFragment.deleteButton.setEnabled(false);
                    documentsFragment.selectAllButton.setEnabled(false);
                    documentsFragment.startScan(null);
                } else {
                    documentsFragment.refreshLayout.setRefreshing(false);
                }
            }
        }

        if (videosFragment != null) {
            if (videosFragment.getView() != null) {
                if (!videosFragment.isLoading) {
                    videosFragment.deleteButton.setEnabled(false);
                    videosFragment.selectAllButton.setEnabled(false);
                    videosFragment.startScan(null);
                } else {
                    videosFragment.refreshLayout.setRefreshing(false);
                }
            }
        }

        // The home page leaves its scan state here as well, because this path does not bind the
        // service that would otherwise end the scan display through onScanCompleted.
        if (homeFragment != null) {
            homeFragment.hideScanViews();
            homeFragment.cancelAnimation();
            homeFragment.revealItems();
        }

    }

    /**
     * Entry point for loading data. On Android 6.0 and above without read access, it only requests
     * permissions with request code 0. onRequestPermissionsResult then calls this method again
     * when access was granted, or when it was refused but may still be explained to the user (a
     * refusal for good ends there). With access, it binds BackgroundService to rescan when
     * MasterSettingActivity.settingsStale is set. Otherwise it reloads the existing pages from
     * their own data.
     */
    public final void startBackgroundService() {
        // Check if enough permissions to access media were granted and if not, request them.
        Logger.logDebug(tag, "startBackgroundService");
        // READ_EXTERNAL_STORAGE became a runtime permission in Android 6.0; below that, the
        // permission is granted at install and the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Marshmallow And Above
            Logger.logDebug(tag, "Marshmallow and Above");
            // Check if the READ permission is already available.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // READ permission has not been granted. Request the permission from the user.
                View rootview = viewPager.getRootView();

                Logger.logInfo(tag, "CAMERA permission has NOT been granted. Requesting permission.");
                // Three permissions are requested together, and onRequestPermissionsResult checks
                // for exactly three results, so this array's length and that check must change
                // together.
                final String[] PERMISSIONS_STORAGE = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        "com.android.launcher.permission.INSTALL_SHORTCUT"
                };
                // This is true after an earlier refusal that was not marked as final. In that case
                // the request waits behind an indefinite snackbar until the user taps Ok.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Explain to the user why the permission is needed before asking again.

                    Logger.logInfo(tag, "Displaying camera permission rationale to provide additional context.");

                    Snackbar.make(rootview, "Require Permission for reading storage data. ", Snackbar.LENGTH_INDEFINITE)
                            .setAction("Ok", new View.OnClickListener() {
                                @Override
                                public final void onClick(View view) {
                                    android.support.v4.app.ActivityCompat.requestPermissions(UtilityActivity.this, PERMISSIONS_STORAGE,
                                            0);
                                }
                            })
                            .show();
                } else {

                    // Storage permission has not been granted yet. Request it directly.

                    android.support.v4.app.ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 0);
                }

            } else {
                if (MasterSettingActivity.settingsStale) {
                    // BIND_AUTO_CREATE creates the service if it is not running. Scanning itself
                    // starts in serviceConnection.onServiceConnected, not here.
                    bindService(new Intent(this, BackgroundService.class), serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateFragmentManually();
                }
            }
        } else {
            //Below Marshmallow
            Logger.logDebug(tag, "Below Marshmallow");

            if (MasterSettingActivity.settingsStale) {
                bindService(new Intent(this, BackgroundService.class), serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateFragmentManually();
            }
        }
    }

    @Override
    public final void onScanStarted() {
        // Goes through case 6 of onCategoryResult, which shows the scan views and starts the color
        // animation, then refreshes the counts.
        onCategoryResult(6, null);
    }

    Bundle savedState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;
        setContentView(R.layout.activity_utility);
        if (!StoragePaths.analyticsDisabled) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        Logger.logDebug("CountDownTimer", "onCreate");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.drawer_item_home);
        progressBar = findViewById(R.id.homeProgressBar);
        // The progress bar's background must be an AnimationDrawable for this cast to succeed.
        progressAnimation = (AnimationDrawable) progressBar.getBackground();
        progressAnimation.start();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Settings are loaded into MasterSettingActivity's static fields before anything here
        // reads settingsStale or sortType.
        MasterSettingActivity.loadSettings(preferences);
        if (getIntent() != null) {
            // A launcher shortcut made by createShortcut starts this activity with Short_Cut_Path
            // set; its value replaces the NO_SHORT_CUT sentinel.
            if (getIntent().getStringExtra("Short_Cut_Path") != null) {
                shortCutPath = getIntent().getStringExtra("Short_Cut_Path");
            }
        }
        if (!StoragePaths.adsDisabled) {
            adView = (AdView) findViewById(R.id.adView);
            // Create an ad request.
            adRequest = new AdRequest.Builder().build();

            // The layout may lack the ad view, in which case no banner is requested.
            if (adView != null) {
                adView.loadAd(adRequest);
            }
        }
        scanListener = this;
        // The counters are static and survive a recreated activity, so they are zeroed here before
        // the drawer badges are built from them.
        imageCount = 0;
        musicCount = 0;
        videoCount = 0;
        documentCount = 0;
        downloadCount = 0;
        appCount = 0;

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The profile's second line is the Internal: prefix followed by used and total storage,
        // separated by a slash, as StorageUtils formats them.
        internalStoragePath = "Internal:" + StorageUtils.getInternalStorageUsedText() + "/" + StorageUtils.getInternalStorageTotalText();
        deviceName = StorageUtils.getDeviceName();
        avatarDrawable = StorageUtils.createBrandIcon(this);

        if (!StoragePaths.analyticsDisabled && analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("device", deviceName);
            analytics.logEvent("device_name", bundle);
        }


        // The numbers 1 to 11 given last to these items match the cases of the drawer click
        // handler and drawerResult.setSelection(i + 1, false) in the page listener. Keep them in step when adding
        // items.
        homeItem = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(R.string.drawer_item_home)
                .withIcon(FontAwesome.Icon.faw_home)
                .withIdentifier(1);

        fileItem = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(R.string.drawer_item_file)
                .withIcon(FontAwesome.Icon.faw_file)
                .withIdentifier(2);

        // Each badge item starts from a counter that was just zeroed, so it shows "0" until scan
        // results arrive.
        imagesItem = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(R.string.drawer_item_images)
                .withIcon(FontAwesome.Icon.faw_picture_o)
                .withBadge(imageCount + "")

                .withBadgeStyle(
                        new com.mikepenz.materialdrawer.holder.BadgeStyle(getResources().getColor(R.color.dividerLight), getResources().getColor(R.color.TRANSPARENT))
                )
                .withIdentifier(3);

        musicItem = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(R.string.drawer_item_music)
                .withIcon(FontAwesome.Icon.faw_music)
                .withBadge(musicCount + "")

                .withBadgeStyle(
                        new com.mikepenz.materialdrawer.holder.BadgeStyle(getResources().getColor(R.color.dividerLight), getResources().getColor(R.color.TRANSPARENT))
                )
                .withIdentifier(4);

        videosItem = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(R.string.drawer_item_videos)
                .withIcon(FontAwesome.Icon.faw_film)
                .withBadge(videoCount + "")

                .withBadgeStyle(
                        new com.mikepenz.materialdrawer.holder.BadgeStyle(getResources().getColor(R.color.dividerLight), getResources().getColor(R.color.TRANSPARENT))
                )
                .withIdentifier(5);

        documentsItem = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(R.string.drawer_item_documents)
                .withIcon(FontAwesome.Icon.faw_folder)
                .withBadge(documentCount + "")

                .withBadgeStyle(
                        new com.mikepenz.materialdrawer.holder.BadgeStyle(getResources().getColor(R.color.dividerLight), getResources().getColor(R.color.TRANSPARENT))
                )
                .withIdentifier(6);

        downloadsItem = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(R.string.drawer_item_downloads)
                .withIcon(FontAwesome.Icon.faw_download)
                .withBadge(downloadCount + "")

                .withBadgeStyle(
                        new com.mikepenz.materialdrawer.holder.BadgeStyle(getResources().getColor(R.color.dividerLight), getResources().getColor(R.color.TRANSPARENT))
                )
                .withIdentifier(7);


        appsItem = new com.mikepenz.materialdrawer.model.PrimaryDrawerItem()
                .withName(R.string.drawer_item_app)
                .withIcon(GoogleMaterial.Icon.gmd_adb)
                .withBadge(appCount + "")

                .withBadgeStyle(
                        new com.mikepenz.materialdrawer.holder.BadgeStyle(getResources().getColor(R.color.dividerLight), getResources().getColor(R.color.TRANSPARENT))
                )
                .withIdentifier(8);

        moreItem = new SectionDrawerItem();
        moreItem.withDivider(true);
        moreItem.withName("More");

        shareItem = new SecondaryDrawerItem()
                .withName(R.string.drawer_item_share)
                .withIcon(FontAwesome.Icon.faw_share)
                .withIdentifier(9);

        rateItem = new SecondaryDrawerItem()
                .withName(R.string.drawer_item_rate_the_app)
                .withIcon(FontAwesome.Icon.faw_star)
                .withIdentifier(10);

        aboutItem = new SecondaryDrawerItem()
                .withName(R.string.drawer_item_about)
                .withIcon(FontAwesome.Icon.faw_info_circle)
                .withBadge("Bullhorn")
                .withIdentifier(11);

        com.mikepenz.materialdrawer.model.ProfileDrawerItem myprofile = new com.mikepenz.materialdrawer.model.ProfileDrawerItem()
                .withName(deviceName)
                .withEmail(internalStoragePath)
                .withIcon(avatarDrawable);

        // Create the account header
        accountHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .addProfiles(myprofile)
                .withSavedInstance(savedInstanceState)
                .withSelectionListEnabledForSingleProfile(false)
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public final boolean onClick(View view, com.mikepenz.materialdrawer.model.interfaces.IProfile profile) {
                        // Tapping the header's profile opens DeviceInfoActivity; the listener then
                        // returns false.
                        Intent intent = new Intent(UtilityActivity.this, DeviceInfoActivity.class);
                        startActivity(intent);
                        return false;
                    }
                })
                .build();

        drawerResult = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withAccountHeader(accountHeader)
                .addDrawerItems(
                        homeItem,
                        fileItem,
                        imagesItem,
                        musicItem,
                        videosItem,
                        documentsItem,
                        downloadsItem,
                        appsItem,
                        moreItem,
                        shareItem,
                        rateItem,
                        aboutItem
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public final boolean onItemClick(View view, int position, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem drawerItem) {
                        String screenName = "";
                        if (drawerItem instanceof com.mikepenz.materialdrawer.model.interfaces.Nameable) {

                            // getIdentifier returns a long, which is narrowed to int for the
                            // switch; the identifiers given in onCreate run from 1 to 11.
                            switch ((int) drawerItem.getIdentifier()) {
                                case 1:
                                    toolbar.setTitle(((com.mikepenz.materialdrawer.model.interfaces.Nameable) drawerItem).getName().getText(UtilityActivity.this));
                                    viewPager.setCurrentItem(0);
                                    screenName = "Home";
                                    break;
                                case 2:
                                    toolbar.setTitle(((com.mikepenz.materialdrawer.model.interfaces.Nameable) drawerItem).getName().getText(UtilityActivity.this));
                                    viewPager.setCurrentItem(1);
                                    screenName = "FileFolder";
                                    break;
                                case 3:
                                    toolbar.setTitle(((com.mikepenz.materialdrawer.model.interfaces.Nameable) drawerItem).getName().getText(UtilityActivity.this));
                                    viewPager.setCurrentItem(2);
                                    screenName = "Images";
                                    break;
                                case 4:
                                    toolbar.setTitle(((com.mikepenz.materialdrawer.model.interfaces.Nameable) drawerItem).getName().getText(UtilityActivity.this));
                                    viewPager.setCurrentItem(3);
                                    screenName = "Music";
                                    break;
                                case 5:
                                    toolbar.setTitle(((com.mikepenz.materialdrawer.model.interfaces.Nameable) drawerItem).getName().getText(UtilityActivity.this));
                                    viewPager.setCurrentItem(4);
                                    screenName = "Videos";
                                    break;
                                case 6:
                                    toolbar.setTitle(((com.mikepenz.materialdrawer.model.interfaces.Nameable) drawerItem).getName().getText(UtilityActivity.this));
                                    viewPager.setCurrentItem(5);
                                    screenName = "Documents";
                                    break;
                                case 7:
                                    toolbar.setTitle(((com.mikepenz.materialdrawer.model.interfaces.Nameable) drawerItem).getName().getText(UtilityActivity.this));
                                    viewPager.setCurrentItem(6);
                                    screenName = "Downloads";
                                    break;
                                case 8:
                                    toolbar.setTitle(((com.mikepenz.materialdrawer.model.interfaces.Nameable) drawerItem).getName().getText(UtilityActivity.this));
                                    viewPager.setCurrentItem(7);
                                    screenName = "Apps";
                                    break;
                                case 9:
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.quametix.one");
                                    share.putExtra(Intent.EXTRA_SUBJECT, "Check out this app!");
                                    startActivity(Intent.createChooser(share, "Share"));
                                    screenName = "Share";
                                    break;
                                case 10:
                                    Uri uri = Uri
                                            .parse("market://details?id=" + getPackageName());
                                    Intent marketIntent = new Intent(
                                            Intent.ACTION_VIEW, uri);

                                    // Same fallback as the exit dialog's rate button: a toast when
                                    // no app handles market: links.
                                    try {
                                        startActivity(marketIntent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(UtilityActivity.this,
                                                " Unable to find market app", Toast.LENGTH_LONG)
                                                .show();
                                    }
                                    screenName = "RateTheApp";

                                    break;
                                case 11:
                                    Intent aboutIntent = new Intent(UtilityActivity.this, AboutActivity.class);
                                    startActivity(aboutIntent);
                                    screenName = "About";
                                    break;
                                default:
                                    return false;
                            }

                            // Analytics gets one menu_click event per handled item, carrying the
                            // screen name set above; the default case returns before reaching this
                            // and logs nothing.
                            if (!StoragePaths.analyticsDisabled && analytics != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("drawerItem", screenName);
                                analytics.logEvent("menu_click", bundle);
                            }


                        }
                        return false;
                    }

                })
                .withSavedInstance(savedInstanceState)
                .build();

        // set the selection to the item with the identifier 1
        drawerResult.setSelection(1, false);
        drawerResult.getDrawerLayout().setStatusBarBackgroundColor(getResources().getColor(R.color.accent));

        // At first the home page is the only page; pagerAdapter must exist before the timer ticks
        // below append to it.
        homeFragment = new StaticFragment();

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(homeFragment, "Home");
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        // ViewPager raises any limit below 1 to 1; the timer ticks below raise it as pages are
        // added.
        viewPager.setOffscreenPageLimit(0);
        progressBar.setVisibility(View.GONE);
        tabLayout.setupWithViewPager(viewPager);

        progressBar.setVisibility(View.GONE);


        // Add the remaining pages one by one, then start scanning
        new CountDownTimer(4500, 500) {
            // Counts ticks from 1. Steps 1 to 7 each add one page, and later ticks only increment
            // the counter. 4.5 seconds at 500 ms intervals leave room for the seven adding steps.
            int step = 1;

            public final void onTick(long millisUntilFinished) {
                Logger.logDebug(tag, "addFragment onTick:" + step);
                switch (step) {
                    case 1:
                        fileExplorerFragment = new FileExplorerFragment();
                        pagerAdapter.addFragment(fileExplorerFragment, "File Folder");
                        break;
                    case 2:
                        imageFragment = new ImageGalleryFragment();
                        pagerAdapter.addFragment(imageFragment, "Images");
                        break;
                    case 3:
                        musicFragment = new MusicFragment();
                        pagerAdapter.addFragment(musicFragment, "Music");
                        break;
                    case 4:
                        videosFragment = new VideoFragment();
                        pagerAdapter.addFragment(videosFragment, "Videos");
                        break;
                    case 5:
                        documentsFragment = new DocumentFragment();
                        pagerAdapter.addFragment(documentsFragment, "Documents");
                        // The home grid rows are shown as their pages appear: the first row at
                        // step 5 and the second at step 7. onFinish shows both again.
                        if (homeFragment != null) {
                            if (homeFragment.gridItem != null) {
                                homeFragment.gridItem.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    case 6:
                        downloadsFragment = new DownloadFragment();
                        pagerAdapter.addFragment(downloadsFragment, "Downloads");
                        break;
                    case 7:
                        applicationsFragment = new AppBackupFragment();
                        pagerAdapter.addFragment(applicationsFragment, "Applications");
                        if (homeFragment != null) {
                            if (homeFragment.gridItem2 != null) {
                                homeFragment.gridItem2.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    default:
                }
                // After each step the adapter is told the page count changed, and the off-screen
                // limit grows with it. For example, at step 4 there are five pages and a limit of
                // 4, so from any page all the others stay alive.
                if (step < 8) {
                    pagerAdapter.notifyDataSetChanged();
                    viewPager.setOffscreenPageLimit(step);
                }
                step++;

            }

            // The order here matters. The page listener and the shortcut jump need the pages,
            // refreshCounts needs the drawer items, and startBackgroundService may reach every
            // page through updateFragmentManually or the scan callbacks.
            public final void onFinish() {
                step = 0;
                Logger.logDebug(tag, "addFragment onFinish");
                if (homeFragment != null) {
                    if (homeFragment.gridItem != null) {
                        homeFragment.gridItem.setVisibility(View.VISIBLE);
                    }
                }
                if (homeFragment != null) {
                    if (homeFragment.gridItem2 != null) {
                        homeFragment.gridItem2.setVisibility(View.VISIBLE);
                    }
                }
                if (getIntent() != null) {
                    // A shortcut launch shows its path in a toast and opens the file explorer
                    // page; when EXTRA_SHORTCUT_NAME is present, it is kept in shortCutName.
                    if (getIntent().getStringExtra("Short_Cut_Path") != null) {
                        Toast.makeText(UtilityActivity.this, shortCutPath, Toast.LENGTH_SHORT).show();
                        viewPager.setCurrentItem(1);
                    }
                    if (getIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME) != null) {
                        shortCutName = getIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                    }
                } else {
                    Toast.makeText(UtilityActivity.this, "Not Found: " + shortCutPath, Toast.LENGTH_SHORT).show();
                }
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public final void onPageScrollStateChanged(int v) {
                    }

                    @Override
                    public final void onPageScrolled(int i, float v, int px) {
                        // This runs on every scroll frame and uses i, the index of the page
                        // currently shown at the left. Drawer identifiers are the page index plus
                        // 1, so scrolling on page 2 selects identifier 3 (images); passing false
                        // keeps the drawer click listener from firing.
                        toolbar.setTitle(getResources().getString(drawerTitleIds[i]));
                        if (drawerResult != null) {
                            drawerResult.setSelection(i + 1, false);
                        }
                    }

                    @Override
                    public final void onPageSelected(int position) {
                        Logger.logDebug("onPageSelected", String.valueOf(position));
                        // Menu ids 17 (Filter) and 2 (Search) from onCreateOptionsMenu are visible
                        // only on page 1, the file explorer. findItem returns null for an id the
                        // menu does not hold, hence the checks.
                        Menu menu = toolbar.getMenu();
                        MenuItem item17 = menu.findItem(17);
                        MenuItem item2 = menu.findItem(2);
                        if (position == 1) {
                            if (item17 != null) {
                                item17.setVisible(true);
                            }
                            if (item2 != null) {
                                item2.setVisible(true);
                            }
                        } else {
                            if (item17 != null) {
                                item17.setVisible(false);
                            }
                            if (item2 != null) {
                                item2.setVisible(false);
                            }
                        }
                    }

                });
                // A shortCutPath other than the sentinel, taken from the intent in onCreate, also
                // opens page 1.
                if (shortCutPath != null) {
                    if (!shortCutPath.equalsIgnoreCase("NO_SHORT_CUT")) {
                        viewPager.setCurrentItem(1);
                    }
                }
                refreshCounts();
                startBackgroundService();

                // The interstitial requests a new ad each time one is closed, so one load is
                // always requested after each showing.
                if (!StoragePaths.adsDisabled) {
                    interstitialAd = new InterstitialAd(UtilityActivity.this);
                    interstitialAd.setAdUnitId(UtilityActivity.this.getResources().getString(R.string.banner_full_ad_unit_id));


                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public final void onAdClosed() {
                            loadInterstitialAd();
                        }
                    });
                    loadInterstitialAd();

                }

            }
        }.start();
    }

    /**
     * Needs interstitialAd, which exists only after the start-up timer has finished with ads
     * enabled.
     */
    final void loadInterstitialAd() {

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        Logger.logDebug("loadAd", "loadAd");
    }

    public final void showInterstitialAd() {
        if (!StoragePaths.adsDisabled) {
            // The ad is shown only when it is loaded; otherwise this only logs, and the caller
            // carries on.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                Logger.logDebug("loadAd", "mInterstitialAd show");
            } else {

                Logger.logDebug("loadAd", "mInterstitialAd not loaded");
            }
        }
    }

    @Override
    public final void clearServiceData() {

        backgroundService.musicList = null;
        backgroundService.videoList = null;
        backgroundService.documentList = null;
        backgroundService.downloadList = null;
        backgroundService.appList = null;
        backgroundService.imageList = null;
        backgroundService.scanJobs = null;

        backgroundService.folderList = null;
        backgroundService.resultList = null;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // add the values which need to be saved from the drawer to the bundle
        Bundle drawerState = this.drawerResult.saveInstanceState(outState);
        super.onSaveInstanceState(accountHeader.saveInstanceState(drawerState));
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the default back handling runs only when the drawer is
        // already closed.
        if (this.drawerResult != null && this.drawerResult.isDrawerOpen()) {
            this.drawerResult.closeDrawer();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logDebug(tag, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logDebug(tag, "onDestroy");
        // The scan service is let go with the screen and no longer reports into it.
        if (backgroundService != null) {
            backgroundService.scanCallback = null;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logDebug(tag, "onRestart Activity");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 0) {
            Logger.logInfo(tag, "Received response for REAd permission request.");

            if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // READ permission has been granted
                Logger.logInfo(tag, "REAd permission has now been granted. Showing preview.");

                View rootview = viewPager.getRootView();
                Snackbar.make(rootview, "Permission  Granted", Snackbar.LENGTH_SHORT)
                        .show();
                startBackgroundService();
            } else {
                Logger.logInfo(tag, "REAd permission was NOT granted.");
                View rootview = viewPager.getRootView();
                Snackbar.make(rootview, "Permission Not Granted", Snackbar.LENGTH_SHORT)
                        .show();
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    startBackgroundService();
                }

            }

        } else if (requestCode == 1) {
            // Code 1 is only logged.
            Logger.logInfo(tag, "Received response for contact permissions request.");
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final Dialog dialogq;
        switch (id) {
            case 0:
                dialogq = new AppCompatDialog(this, R.style.MyAlertDialogStyle);
                dialogq.setContentView(R.layout.input_layout);
                dialogq.setTitle("Create New Folder");
                dialogq.setCancelable(true);

                ImageView icon = (ImageView) dialogq.findViewById(R.id.input_icon);

                TextView input_label = (TextView) dialogq.findViewById(R.id.input_label);
                input_label.setText(fileExplorerFragment.fileModel.getCurrentDir());
                final EditText input_inputText = (EditText) dialogq.findViewById(R.id.input_inputText);
                Button input_cancel_b = (Button) dialogq.findViewById(R.id.input_cancel_b);
                Button input_create_b = (Button) dialogq.findViewById(R.id.input_create_b);
                dialog = dialogq;

                input_create_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // A name needs at least two characters: "a" is skipped with no toast,
                        // while "ab" goes to createDir. Either way the dialog closes and the
                        // listing reloads.
                        if (input_inputText.getText().length() > 1) {
                            // createDir gets the directory with a trailing slash and the new name
                            // separately; a return value of 0 counts as success and selects the
                            // toast text.
                            int errorCode = CacheRemover.createDir(fileExplorerFragment.fileModel.getCurrentDir() + "/", input_inputText.getText().toString());
                            if (errorCode == 0) {
                                Toast.makeText(UtilityActivity.this, "Folder " + input_inputText.getText().toString() + " created", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(UtilityActivity.this, "New folder was not created", Toast.LENGTH_SHORT).show();
                            }
                        }

                        dialogq.dismiss();
                        String currentPath = fileExplorerFragment.fileModel.getCurrentDir();
                        fileExplorerFragment.explorer.updateDirectory(fileExplorerFragment.fileModel.getNextDir(currentPath, true));
                    }
                });

                input_cancel_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialogq.dismiss();
                    }
                });
                break;
            case 2:
            // Id 2 comes from the toolbar Search item and id 9 from the search key in onKeyDown;
            // both share this dialog.
            case 9:
                dialogq = new AppCompatDialog(this, R.style.MyAlertDialogStyle);
                dialogq.setContentView(R.layout.input_layout);
                dialogq.setTitle("Search");
                // The dialog cannot be cancelled, so only its two buttons close it.
                dialogq.setCancelable(false);

                ImageView icons = (ImageView) dialogq.findViewById(R.id.input_icon);
                icons.setImageResource(R.drawable.ic_action_action_search_dark);

                TextView inputs_label = (TextView) dialogq.findViewById(R.id.input_label);
                inputs_label.setText("Search for a file");
                final EditText inputs_inputText = (EditText) dialogq.findViewById(R.id.input_inputText);
                Button inputs_create_b = (Button) dialogq.findViewById(R.id.input_create_b);
                Button inputs_cancel_b = (Button) dialogq.findViewById(R.id.input_cancel_b);

                inputs_create_b.setText("Search");

                inputs_create_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        String term = inputs_inputText.getText().toString();

                        if (term.length() > 0) {
                            FileTask fileTask = fileExplorerFragment.explorer;
                            // SearchTask is an inner class of the explorer's FileTask, created
                            // through that instance with the argument 0, and it receives the term
                            // as its only parameter. An empty term only closes the dialog.
                            FileTask.SearchTask sTask = fileTask.new SearchTask(0);
                            sTask.execute(new String[]{term});
                        }
                        dialogq.dismiss();
                    }
                });

                inputs_cancel_b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialogq.dismiss();
                    }
                });
                dialog = dialogq;

                break;
            case 17:
                dialogq = new AppCompatDialog(this, R.style.MyAlertDialogStyle);
                dialogq.setContentView(R.layout.filter_layout);
                dialogq.setTitle("Sort By");
                String[] sortTypeTitles = getResources().getStringArray(R.array.pref_sort_list_titles);
                // sortType indexes both the sort titles array and the radio group's children, so
                // both must list the sort types in the same order; for example, sortType 2 picks
                // the third title and the third button. Building the dialog also applies the
                // stored sort to the explorer through applySortFilter.
                String valueText = sortTypeTitles[MasterSettingActivity.sortType];
                applySortFilter(valueText);
                sortRadioGroup = (RadioGroup) dialogq.findViewById(R.id.rbfilter);
                Logger.log("Preference", "RadioGroup: Checked" + MasterSettingActivity.sortType);
                int buttonId = this.sortRadioGroup.getChildAt(MasterSettingActivity.sortType).getId();
                this.sortRadioGroup.check(buttonId);
                // The listener is attached after the check call above, so that initial check does
                // not trigger it.
                this.sortRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(RadioGroup group, int checkedId) {
                        // checkedId is the RadioButton selected
                        int radioButtonID = sortRadioGroup.getCheckedRadioButtonId();
                        View radioButton = sortRadioGroup.findViewById(radioButtonID);
                        RadioButton selectedRadio = (RadioButton) radioButton;
                        // The button's text is turned into a sort index through the filters array,
                        // so the button labels must equal entries of that array.
                        String selValue = (String) selectedRadio.getText();
                        applySortFilter(selValue);
                        SharedPreferences.Editor editor = preferences.edit();
                        int sortPref = getSortTypeValue(selValue);
                        // The index is stored as a string, so index 2 is saved as "2". commit
                        // writes synchronously, so loadSettings reads the new value right away.
                        editor.putString("sort_type", "" + sortPref);
                        editor.commit();
                        MasterSettingActivity.loadSettings(preferences);
                        dialogq.dismiss();

                    }
                });
                dialog = dialogq;
                break;
            case 6:
            // Ids 6 and 11 both come from the popup's rename items in onMenuItemClick.
            case 11:
                dialogq = new AppCompatDialog(this, R.style.MyAlertDialogStyle);
                dialogq.setContentView(R.layout.input_layout);
                dialogq.setTitle("Rename " + fileExplorerFragment.selectedListItem);
                dialogq.setCancelable(true);

                ImageView iconm = (ImageView) dialogq.findViewById(R.id.input_icon);

                TextView input_labelm = (TextView) dialogq.findViewById(R.id.input_label);
                input_labelm.setText(fileExplorerFragment.fileModel.getCurrentDir());
                final EditText input_inputTextm = (EditText) dialogq.findViewById(R.id.input_inputText);
                Button input_cancel_bm = (Button) dialogq.findViewById(R.id.input_cancel_b);
                Button input_create_bm = (Button) dialogq.findViewById(R.id.input_create_b);
                input_create_bm.setText("Rename");
                dialog = dialogq;

                input_create_bm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // An empty name closes the dialog without renaming or reloading.
                        if (input_inputTextm.getText().length() <= 0) {
                            dialogq.dismiss();
                            return;
                        }
                        // renameTarget gets the selected item's full path and the new name alone;
                        // a return value of 0 counts as success and selects the toast text.
                        int errorCode = CacheRemover.renameTarget(fileExplorerFragment.fileModel.getCurrentDir() + "/" + fileExplorerFragment.selectedListItem, input_inputTextm.getText().toString());
                        String message;
                        if (errorCode == 0) {
                            message = fileExplorerFragment.selectedListItem + " was renamed to " + input_inputTextm.getText().toString();
                        } else {
                            message = fileExplorerFragment.selectedListItem + " was not renamed";
                        }
                        Toast.makeText(UtilityActivity.this, message, Toast.LENGTH_LONG).show();
                        dialogq.dismiss();
                        String currentPath = fileExplorerFragment.fileModel.getCurrentDir();
                        fileExplorerFragment.explorer.updateDirectory(fileExplorerFragment.fileModel.getNextDir(currentPath, true));
                    }
                });

                input_cancel_bm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        dialogq.dismiss();
                    }
                });
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    /**
     * Set when the sort dialog is first built; onOptionsItemSelected re-checks it before the
     * reused dialog is shown again.
     */
    RadioGroup sortRadioGroup = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Item ids double as the ids handled in onOptionsItemSelected and looked up in
        // onPageSelected; 17 and 2 also equal the dialog ids they open.
        menu.add(0, 34, 0, "Home").setIcon(R.drawable.ic_action_action_home).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 17, 0, "Filter").setIcon(R.drawable.ic_action_content_filter_list).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, "Search").setIcon(R.drawable.ic_action_action_search).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Filter and search are only shown on the file explorer page
        MenuItem mFilter = menu.findItem(17);
        MenuItem mSearch = menu.findItem(2);
        // Both start hidden; onPageSelected shows them on page 1.
        mFilter.setVisible(false);
        mSearch.setVisible(false);
        menu.add(0, 1, 0, "Settings").setIcon(R.drawable.ic_action_action_settings).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 4, 0, "Quit").setIcon(R.drawable.ic_action_action_settings_power).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Handles popup actions on fileExplorerFragment.selectedListItem in the current directory.
        // The full path is always joined as the current directory plus "/" plus the name, so
        // /sdcard/Music and song.mp3 give /sdcard/Music/song.mp3.
        switch (menuItem.getItemId()) {
            case 6:
                showDialog(6);
                return true;
            case 11:
                showDialog(11);
                return true;
            case 7:
            case 13:
            case 32:
            case 48:
                // These four ids share one path: 32 and 48 set deleteAfterCopy so that the later
                // paste moves the file, while 7 and 13 leave the source in place. The source is
                // kept in copiedTarget with holdingFile set until a paste with id 8 uses it, and
                // the hidden paste button is made visible.
                fileExplorerFragment.explorer.deleteAfterCopy = menuItem.getItemId() == 32 || menuItem.getItemId() == 48;
                fileExplorerFragment.holdingFile = true;
                fileExplorerFragment.copiedTarget = fileExplorerFragment.fileModel.getCurrentDir() + "/" + fileExplorerFragment.selectedListItem;
                fileExplorerFragment.detailLabel.setText("Copied " + fileExplorerFragment.selectedListItem);
                fileExplorerFragment.setDetailHighlight(true);
                fileExplorerFragment.updateHiddenMenu(true);
                View paste = fileExplorerFragment.rootView.findViewById(R.id.hidden_paste);
                paste.setVisibility(View.VISIBLE);
                return true;
            case 5:
            case 10:

                // prepare the alert box
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

                // set the message to display
                alertbox.setTitle("Warning ");
                alertbox.setIcon(R.drawable.ic_action_alert_warning);

                alertbox.setMessage("Deleting " + fileExplorerFragment.selectedListItem + " cannot be undone. Are you sure you want to delete?");
                // The box cannot be cancelled, so only Cancel or Delete closes it, and deleteFile
                // runs only from Delete.
                alertbox.setCancelable(false);


                // set a negative/no button and create a listener
                alertbox.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // set a positive/yes button and create a listener
                alertbox.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        String currentPath = fileExplorerFragment.fileModel.getCurrentDir();
                        String fullPath = currentPath + "/" + fileExplorerFragment.selectedListItem;
                        fileExplorerFragment.explorer.deleteFile(fullPath);
                    }
                });

                // display box
                alertbox.create().show();

                return true;
            case 12: {
                File file = new File(fileExplorerFragment.fileModel.getCurrentDir() + "/" + fileExplorerFragment.selectedListItem);
                // Sends the selected file as a stream extra holding a file URI, with type
                // application/mail and an empty BCC.
                Intent mailIntent = new Intent();
                mailIntent.setAction(Intent.ACTION_SEND);
                mailIntent.setType("application/mail");
                mailIntent.putExtra(Intent.EXTRA_BCC, "");
                mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(mailIntent);
                return true;
            }
            case 14: {
                String currentPath = fileExplorerFragment.fileModel.getCurrentDir();
                // zipFile receives the full path of the selected item.
                fileExplorerFragment.explorer.zipFile(currentPath + "/" + fileExplorerFragment.selectedListItem);
                return true;
            }
            case 15:
                // Unzipping runs only when busy is set and zippedTarget holds more than one
                // character. The archive path is split at its last slash, so /a/b/x.zip gives
                // srcPath /a/b and srcName x.zip, and the selected item's path with a trailing
                // slash becomes the destination. Both the archive's readability and the
                // destination's writability are checked first.
                if (fileExplorerFragment.busy) {
                    if (fileExplorerFragment.zippedTarget.length() > 1) {
                        String destPath = fileExplorerFragment.fileModel.getCurrentDir() + "/" + fileExplorerFragment.selectedListItem + "/";
                        String srcPath = fileExplorerFragment.zippedTarget.substring(0, fileExplorerFragment.zippedTarget.lastIndexOf("/"));
                        String srcName = fileExplorerFragment.zippedTarget.substring(fileExplorerFragment.zippedTarget.lastIndexOf("/") + 1, fileExplorerFragment.zippedTarget.length());
                        boolean sourceFileReadable = true;
                        boolean destFolderWriteable = true;

                        sourceFileReadable = new File(fileExplorerFragment.zippedTarget).canRead();
                        destFolderWriteable = new File(destPath).canWrite();

                        if (sourceFileReadable == true && destFolderWriteable == true) {
                            fileExplorerFragment.explorer.unzipFile(srcName, destPath, srcPath);
                            fileExplorerFragment.updateHiddenMenu(false);
                        } else {
                            showSnackbar(fileExplorerFragment.rootView, "You do not have permission to unzip");
                        }

                    }
                }
                // These resets run whether or not an unzip started, so the pending zip state ends
                // with every use of id 15.
                fileExplorerFragment.busy = false;
                fileExplorerFragment.detailLabel.setText("");
                fileExplorerFragment.updateHiddenMenu(true);
                fileExplorerFragment.zippedTarget = "";
                return true;
            case 8:
                // A multi-selection paste takes precedence over a single held file, with the
                // selected item's path as the destination. holdingFile is cleared afterwards on
                // both paths.
                if (fileExplorerFragment.explorer.hasMultiSelectData()) {
                    fileExplorerFragment.explorer.pasteMultiSelected(fileExplorerFragment.fileModel.getCurrentDir() + "/" + fileExplorerFragment.selectedListItem);
                    fileExplorerFragment.updateHiddenMenu(false);

                } else {
                    if (fileExplorerFragment.holdingFile) {
                        String dataString = fileExplorerFragment.copiedTarget;
                        // copiedTarget must be longer than one character to count as a path;
                        // copyFile gets the source first and the destination second.
                        if (dataString.length() > 1) {
                            String path = fileExplorerFragment.fileModel.getCurrentDir() + "/" + fileExplorerFragment.selectedListItem;
                            fileExplorerFragment.explorer.copyFile(dataString, path);
                            fileExplorerFragment.detailLabel.setText("");
                            fileExplorerFragment.updateHiddenMenu(true);
                        }
                    }
                }
                fileExplorerFragment.holdingFile = false;
                return true;

            case 84:
                String path = fileExplorerFragment.fileModel.getCurrentDir() + "/" + fileExplorerFragment.selectedListItem;
                // The shortcut is named after the selected item and points at its full path.
                createShortcut(fileExplorerFragment.selectedListItem, path);
                return true;

            default:
                return false;
        }
    }

    /**
     * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add an icon that starts this
     * activity with ACTION_MAIN. The Short_Cut_Path and EXTRA_SHORTCUT_NAME extras are put on the
     * inner intent, and onCreate reads them back to open the file explorer at start-up. The path
     * is also put on the outer broadcast intent.
     */
    public final void createShortcut(String name, String path) {

        Toast.makeText(this, "shortCutName: " + name + " shortCutPath: " + path, Toast.LENGTH_SHORT).show();
        Intent shortcutIntent = new Intent(getApplicationContext(),
                UtilityActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra("Short_Cut_Path", path);

        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
                .fromContext(getApplicationContext(),
                        R.mipmap.ic_shortcut);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                iconResource);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra("Short_Cut_Path", path);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // The INSTALL_SHORTCUT permission is among those requested in startBackgroundService.
        getApplicationContext().sendBroadcast(addIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Toolbar ids from onCreateOptionsMenu: 1 settings, 34 home page, 17 sort dialog, 2 search
        // dialog, 4 exit dialog. 0 opens the new-folder dialog, and 3 is consumed with no action.
        // Unknown ids go to the superclass.
        switch (menuItem.getItemId()) {
            case 1:
                startActivity(new Intent(UtilityActivity.this, MasterSettingActivity.class));
                return true;
            case 0:
                showDialog(0);
                return true;

            case 34:
                viewPager.setCurrentItem(0);
                return true;

            case 17:
                // The sort dialog is reused after its first showing, so its radio group is set to
                // the current sortType before showDialog shows it again.
                if (this.sortRadioGroup != null) {
                    int buttonId = this.sortRadioGroup.getChildAt(MasterSettingActivity.sortType).getId();
                    this.sortRadioGroup.check(buttonId);
                }
                showDialog(17);
                return true;
            case 3:
                return true;
            case 2:
                showDialog(2);
                return true;
            case 4:
                showExitDialog();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the file explorer page (1) gets special keys: search opens dialog 9, and back walks
        // up directories. Any key that reaches the end, whether on another page or when no branch
        // matched, opens the exit dialog and returns false.
        switch (viewPager.getCurrentItem()) {
            case 1:
                if (fileExplorerFragment != null) {
                    // A hidden explorer page or a missing model returns false without opening the
                    // exit dialog.
                    if (!fileExplorerFragment.isVisible() || fileExplorerFragment.fileModel == null) {
                        return false;
                    }

                    String currentPath = fileExplorerFragment.fileModel.getCurrentDir();
                    Logger.logDebug("current: ", currentPath);
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        showDialog(9);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK && fileExplorerFragment.useBackKey && !currentPath.equals(StoragePaths.externalRootPath)) {


                        // Below the external root, back first ends multi-select and offers to turn
                        // it back on; otherwise it moves to the previous directory. Either way the
                        // key counts as handled.
                        if (fileExplorerFragment.explorer.multiSelect) {
                            Logger.logDebug("current: ", "isMultiSelected");
                            fileExplorerFragment.explorer.selectionMode.clear(true);
                            fileExplorerFragment.detailLabel.setText("");
                            fileExplorerFragment.updateHiddenMenu(false);
                            showSnackbarAction(fileExplorerFragment.rootView, "Multi Selection Disabled.", 0, "Enable Again");
                        } else {
                            // At "/" there is no parent to move to, so the exit dialog opens
                            // instead.
                            if (currentPath.equals("/") || (currentPath.equals(StoragePaths.externalRootPath) && currentPath.equals("/sdcard"))) {
                                Logger.logDebug("current: ", "else exitDialog" + currentPath);
                                showExitDialog();
                            } else {

                                Logger.logDebug("current: ", "else" + currentPath);
                                // Pending explorer tasks are cancelled before the listing moves
                                // up.
                                fileExplorerFragment.explorer.cancelTasks();

                                fileExplorerFragment.explorer.updateDirectory(fileExplorerFragment.fileModel.getPreviousDir());
                            }
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK && fileExplorerFragment.useBackKey && currentPath.equals(StoragePaths.externalRootPath)) {


                        if (fileExplorerFragment.explorer.multiSelect) {
                            fileExplorerFragment.explorer.selectionMode.clear(true);
                            fileExplorerFragment.detailLabel.setText("");
                            fileExplorerFragment.updateHiddenMenu(false);
                            showSnackbarAction(fileExplorerFragment.rootView, "Multi Selection Disabled.", 0, "Enable Again");

                        }
                        Logger.logDebug("current: ", "else fileExplorerFragment.mUseBackKey" + currentPath);
                        // At the external root, back turns off useBackKey and returns false. After
                        // that, a back press at "/" opens the exit dialog through the branch
                        // below, and back presses elsewhere match no branch and reach the exit
                        // dialog at the end.
                        fileExplorerFragment.useBackKey = false;

                        return false;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK && !fileExplorerFragment.useBackKey && currentPath.equals("/")) {
                        Logger.logDebug("current: ", "else if !fileExplorerFragment.mUseBackKey" + currentPath);
                        showExitDialog();
                        return false;
                    }
                }
                break;
            default:
                Logger.logDebug("current: ", "not file folder");
                break;
        }
        showExitDialog();
        return false;
    }

    /**
     * Connects the bound BackgroundService to this activity. scanStarted lives on the service, so
     * binding again to a running service reuses its scan instead of starting a second ScanTask.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
            backgroundService = binder.getService();
            // The callback is set before the scan starts, so even the first ScanCallback events
            // reach this activity.
            backgroundService.scanCallback = UtilityActivity.this;
            if (!backgroundService.scanStarted) {
                backgroundService.scanStarted = true;
                backgroundService.new ScanTask().execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection to the service is lost; the callback and the
            // reference are cleared together.
            backgroundService.scanCallback = null;
            backgroundService = null;
        }
    };
    // Variable holding the index of the list of categories to load in onTick()
    int scanCompletedIndex = 0;
}
