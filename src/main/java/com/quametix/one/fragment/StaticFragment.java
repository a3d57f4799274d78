/*
 * Builds a dashboard that shows internal and SD card usage as animated circles and size texts,
 * per-category item counts, and shortcut tiles. Each tile either switches the host activity's
 * pager to a tab or launches the favorites, cleaner, junk scan or analyser screen for a result.
 * View references are looked up once in onCreateView and then filled in by the lifecycle. onStart
 * reloads the favorites count and redraws all category counts from static counters on
 * UtilityActivity, onResume recomputes the storage figures, and onPause drops the circles to zero.
 * Returning from the analyser triggers rescans in the other tab fragments.
 */
package com.quametix.one.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.quametix.one.R;
import com.quametix.one.activity.AnalyserActivity;
import com.quametix.one.activity.CleanerActivity;
import com.quametix.one.activity.Favorites;
import com.quametix.one.activity.FavoriteActivity;
import com.quametix.one.activity.MasterSettingActivity;
import com.quametix.one.activity.ScanJunkActivity;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StoragePaths;
import com.quametix.one.utils.StorageUtils;

import java.io.File;

/**
 * Storage overview with category and cleaner shortcuts
 */
public final class StaticFragment extends Fragment implements View.OnClickListener {

    public LinearLayout gridItem2;
    public LinearLayout gridItem3;
    public LinearLayout gridItem;
    /**
     * ScanAnimationListener reads this on every animation frame to apply its color, and
     * hideScanViews hides it.
     */
    public TextView scanText;
    public boolean loaded = false;
    /**
     * Hidden together with scanText by hideScanViews.
     */
    public RelativeLayout progressLayout;
    private ImageView favIcon;
    private TextView storageDivider;
    private CircleProgressView internalCircle;
    private CircleProgressView cardCircle;
    private RelativeLayout sdCardItem;
    private RelativeLayout internalItem;
    private RelativeLayout noSdCardItem;
    public RelativeLayout imageItem;
    public RelativeLayout favItem;
    public RelativeLayout musicItem;
    public RelativeLayout appItem;
    public RelativeLayout videoItem;
    public RelativeLayout documentItem;
    public RelativeLayout downloadItem;
    public RelativeLayout appCacheItem;
    public RelativeLayout junkScanItem;
    public RelativeLayout analyseScanItem;
    public TextView favCount;
    /**
     * Assigned outside this class; cancelAnimation ends it.
     */
    public ValueAnimator colorAnimator;
    int selectedIndex = -1;
    TextView favName;
    // File Size Items
    private TextView internalTotalText;
    private TextView internalFreeText;
    private TextView internalUsedText;
    private TextView externalTotalText;
    private TextView externalFreeText;
    private TextView externalUsedText;
    /**
     * Captured once in onCreate. refreshCounts and onActivityResult return early while it is null.
     */
    private UtilityActivity activity;

    // Category Counters
    private TextView imageCount;
    private TextView musicCount;
    private TextView videoCount;
    private TextView documentCount;
    private TextView downloadCount;
    private TextView appCount;

    /**
     * Uses the singular or plural noun: 0 gives "0 Item", 1 gives "1 Item" and 5 gives "5 Items".
     * Negative values fall through to the plural form, so -1 gives "-1 Items".
     */
    public static String itemCountText(int count) {
        // Zero is special-cased to the singular noun, which the check below would otherwise
        // pluralize.
        if (count == 0) {
            return "0 Item";
        }

        return count == 1 ? count + " Item" : count + " Items";
    }

    /**
     * Send event for Analytics
     *
     * @param screenName : name of the visited screen
     */
    private void logScreenVisit(String screenName) {
        // Skips logging when the fragment is detached, in debug builds, or when the host's
        // analytics object is unset, checked in that order. The casts below assume the host is a
        // UtilityActivity.
        if (getActivity() == null) {
            return;
        }

        if (StoragePaths.isDebug) {
            return;
        }

        if (((UtilityActivity) getActivity()).analytics == null) {
            return;
        }

        // Writes a local log line before the analytics event is sent.
        Logger.logInfo("FB: " + StoragePaths.screenNameKey, " : " + screenName);

        // Each visit becomes one "screen_visit" event that carries the screen name under the
        // "screen_name" key.
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        ((UtilityActivity) getActivity()).analytics.logEvent("screen_visit", bundle);
    }

    /**
     * Reveal Items
     */
    public void revealItems() {
        // Before onCreateView has run, the tile fields used below are still null, so nothing is
        // revealed.
        if (getView() == null) {
            return;
        }
        // The third grid row and the three cleaner tiles are made visible first, so the fade from
        // zero alpha below can be seen.
        gridItem3.setVisibility(View.VISIBLE);
        junkScanItem.setVisibility(View.VISIBLE);
        appCacheItem.setVisibility(View.VISIBLE);
        // The app cache tile is enabled right away. The junk scan and analyser tiles keep whatever
        // state onCreateView gave them until the fade ends.
        appCacheItem.setEnabled(true);
        ObjectAnimator appCacheItemReveal = ObjectAnimator.ofFloat(appCacheItem, "alpha", 0f, 1f);

        ObjectAnimator junkScanReveal = ObjectAnimator.ofFloat(junkScanItem, "alpha", 0f, 1f);
        analyseScanItem.setVisibility(View.VISIBLE);

        ObjectAnimator analyseScanReveal = ObjectAnimator.ofFloat(analyseScanItem, "alpha", 0f, 1f);
        // All three tiles fade from transparent to opaque together over three seconds.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(junkScanReveal, appCacheItemReveal, analyseScanReveal);
        set.setDuration(3000);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Re-enables the tiles that onCreateView disables while
                // MasterSettingActivity.settingsStale is set.
                junkScanItem.setEnabled(true);
                analyseScanItem.setEnabled(true);
                appCacheItem.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Refresh Counts
     */
    public void refreshCounts() {
        // Each view is also null-checked, because the views exist only after onCreateView, which
        // can run later than onCreate.
        if (activity == null) {
            return;
        }
        if (imageCount != null) {
            // The counts are static fields on UtilityActivity, so this shows whatever values were
            // last stored there.
            imageCount.setText(itemCountText(UtilityActivity.imageCount));
        }

        if (musicCount != null) {
            musicCount.setText(itemCountText(UtilityActivity.musicCount));
        }

        if (videoCount != null) {
            videoCount.setText(itemCountText(UtilityActivity.videoCount));
        }

        if (documentCount != null) {
            documentCount.setText(itemCountText(UtilityActivity.documentCount));
        }

        if (downloadCount != null) {
            downloadCount.setText(itemCountText(UtilityActivity.downloadCount));
        }

        if (appCount != null) {
            appCount.setText(itemCountText(UtilityActivity.appCount));
        }

        if (favCount != null) {
            favCount.setText(itemCountText(UtilityActivity.favoriteCount));
        }
    }

    /**
     * Cancel Animation
     */
    public void cancelAnimation() {
        if (colorAnimator != null) {
            // end() jumps the animator to its final value and fires its end callbacks, so the scan
            // label is left at the end color instead of mid-fade.
            colorAnimator.end();
        }
    }

    /**
     * Hide scan views
     */
    public void hideScanViews() {
        if (scanText != null) {
            // Null checks let this run before the view exists.
            scanText.setVisibility(View.GONE);
        }
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (activity == null) {
            return;
        }
        Logger.logDebug("onActivityResult", "resultCode:" + resultCode);
        // An interstitial ad is shown for every result, whatever its request or result code.
        activity.showInterstitialAd();

        // Request code 1 (cleaner and junk scan) and code 4 (favorites) get no further handling
        // here.
        if (requestCode == 3) {
            // Reload the lists after the analyser has run
            if (activity.fileExplorerFragment != null && StoragePaths.storageRootDirs[0] != null) {
                // The file explorer is pointed at the first storage root, and this step is skipped
                // when that root is null. Each media tab that exists then rescans with a null
                // argument.
                activity.fileExplorerFragment.explorer.updateDirectory(activity.fileExplorerFragment.fileModel.getNextDir(StoragePaths.storageRootDirs[0].toString(), true));
            }
            if (activity.imageFragment != null) {
                activity.imageFragment.startScan(null);
            }
            if (activity.videosFragment != null) {
                activity.videosFragment.startScan(null);
            }
            if (activity.documentsFragment != null) {
                activity.documentsFragment.startScan(null);
            }
            if (activity.musicFragment != null) {
                activity.musicFragment.startScan(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Fetches the host fresh from getActivity() instead of using the field and casts it to
        // UtilityActivity. Both storage cards lead to pager page 1, and the category tiles map to
        // pages 2 through 7.
        UtilityActivity activity = (UtilityActivity) getActivity();
        switch (v.getId()) {
            case R.id.rlInternal:
                activity.viewPager.setCurrentItem(1);
                logScreenVisit("InternalFileFolder");
                break;
            case R.id.rlSdCard:
                activity.viewPager.setCurrentItem(1);
                logScreenVisit("SDFileFolder");
                break;
            case R.id.imageItem:
                activity.viewPager.setCurrentItem(2);
                logScreenVisit("Images");
                break;
            case R.id.musicItem:
                activity.viewPager.setCurrentItem(3);
                logScreenVisit("Music");
                break;
            case R.id.videoItem:
                activity.viewPager.setCurrentItem(4);
                logScreenVisit("Videos");
                break;
            case R.id.documentItem:
                activity.viewPager.setCurrentItem(5);
                logScreenVisit("Documents");
                break;
            case R.id.downloadItem:
                activity.viewPager.setCurrentItem(6);
                logScreenVisit("Downloads");
                break;
            case R.id.appItem:
                activity.viewPager.setCurrentItem(7);
                logScreenVisit("Apps");
                break;
            case R.id.favItem:
                logScreenVisit("Favorite");
                // Favorites uses request code 4, the cleaner and junk scan tiles share code 1, and
                // the analyser uses code 3, which is the only code onActivityResult acts on.
                startActivityForResult(new Intent(getActivity(), FavoriteActivity.class), 4);
                break;
            case R.id.appCacheItem:
                startActivityForResult(new Intent(getActivity(), CleanerActivity.class), 1);
                logScreenVisit("AppCache");
                break;
            case R.id.junkScanItem:
                startActivityForResult(new Intent(getActivity(), ScanJunkActivity.class), 1);
                logScreenVisit("App Junk");
                break;
            case R.id.analyseScanItem:
                startActivityForResult(new Intent(getActivity(), AnalyserActivity.class), 3);
                logScreenVisit("AnalyseClean");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment is attached before onCreate, so getActivity() returns the host here.
        activity = (UtilityActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        View v = layoutInflater.inflate(R.layout.fr_statics, viewGroup, false);

        scanText = (TextView) v.findViewById(R.id.tvScanText);
        // Find Main View of the Fragment
        internalCircle = (CircleProgressView) v.findViewById(R.id.circleViewInternal);
        cardCircle = (CircleProgressView) v.findViewById(R.id.circleViewCard);
        gridItem = (LinearLayout) v.findViewById(R.id.gridItem);
        gridItem2 = (LinearLayout) v.findViewById(R.id.gridItem2);
        gridItem3 = (LinearLayout) v.findViewById(R.id.gridItem3);
        sdCardItem = (RelativeLayout) v.findViewById(R.id.rlSdCard);
        internalItem = (RelativeLayout) v.findViewById(R.id.rlInternal);
        noSdCardItem = (RelativeLayout) v.findViewById(R.id.rlNoSdCard);
        progressLayout = (RelativeLayout) v.findViewById(R.id.progressLayout);

        // Internal Storage
        storageDivider = (TextView) v.findViewById(R.id.tvStorageDiv);
        internalTotalText = (TextView) v.findViewById(R.id.tvInternalSDTotal);
        internalFreeText = (TextView) v.findViewById(R.id.tvInternalFree);
        internalUsedText = (TextView) v.findViewById(R.id.tvInternalUsed);

        // External Storage
        externalTotalText = (TextView) v.findViewById(R.id.tvExternalTotal);
        externalFreeText = (TextView) v.findViewById(R.id.tvExternalFree);
        externalUsedText = (TextView) v.findViewById(R.id.tvExternalUsed);

        // This fragment handles every tile's click itself and tells the tiles apart by view id in
        // onClick.
        internalItem.setOnClickListener(this);
        sdCardItem.setOnClickListener(this);
        // Main Storage Items
        imageItem = (RelativeLayout) v.findViewById(R.id.imageItem);
        imageItem.setOnClickListener(this);
        musicItem = (RelativeLayout) v.findViewById(R.id.musicItem);
        musicItem.setOnClickListener(this);
        videoItem = (RelativeLayout) v.findViewById(R.id.videoItem);
        videoItem.setOnClickListener(this);
        documentItem = (RelativeLayout) v.findViewById(R.id.documentItem);
        documentItem.setOnClickListener(this);
        downloadItem = (RelativeLayout) v.findViewById(R.id.downloadItem);
        downloadItem.setOnClickListener(this);
        appItem = (RelativeLayout) v.findViewById(R.id.appItem);
        appItem.setOnClickListener(this);
        favItem = (RelativeLayout) v.findViewById(R.id.favItem);
        favItem.setOnClickListener(this);

        // Cleaner Items
        appCacheItem = (RelativeLayout) v.findViewById(R.id.appCacheItem);
        appCacheItem.setOnClickListener(this);

        junkScanItem = (RelativeLayout) v.findViewById(R.id.junkScanItem);
        junkScanItem.setOnClickListener(this);

        analyseScanItem = (RelativeLayout) v.findViewById(R.id.analyseScanItem);
        analyseScanItem.setOnClickListener(this);

        // While settings are flagged stale, the three cleaner tiles start disabled, and
        // revealItems enables them again.
        if (MasterSettingActivity.settingsStale) {
            appCacheItem.setEnabled(false);
            junkScanItem.setEnabled(false);
            analyseScanItem.setEnabled(false);
        }

        favIcon = (ImageView) v.findViewById(R.id.imvFav);
        imageCount = (TextView) v.findViewById(R.id.imageCount);
        musicCount = (TextView) v.findViewById(R.id.musicCount);
        videoCount = (TextView) v.findViewById(R.id.videoCount);
        documentCount = (TextView) v.findViewById(R.id.documentCount);
        downloadCount = (TextView) v.findViewById(R.id.downloadCount);
        appCount = (TextView) v.findViewById(R.id.appCount);
        favCount = (TextView) v.findViewById(R.id.favCount);
        favName = (TextView) v.findViewById(R.id.favName);

        // Configure External Card
        int externalVisibility = StorageUtils.isExternalStorageMounted() ? View.VISIBLE : View.GONE;
        // The SD tile and its divider are shown only when external storage reports mounted.
        // onResume decides this again with isSdCardAvailable.
        sdCardItem.setVisibility(externalVisibility);
        storageDivider.setVisibility(externalVisibility);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting both circles to zero means the next onResume animates them up again from
        // empty.
        internalCircle.setValueAnimated(0f);
        cardCircle.setValueAnimated(0f);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Circle Internal
        int progressInternal = StorageUtils.getInternalStorageUsagePercent();
        // Calls setValueAnimated once for each whole value from 0 up to one below the percentage,
        // so 42 percent gives calls with 0 through 41. At zero percent no call is made, and the
        // circle stays where onPause left it.
        for (int i = 0; i < progressInternal; i++) {
            internalCircle.setValueAnimated(i, 1000);
        }

        // Circle Card
        if (StorageUtils.isSdCardAvailable()) {
            sdCardItem.setVisibility(View.VISIBLE);
            storageDivider.setVisibility(View.VISIBLE);
            int progressCard = StorageUtils.getSdCardUsagePercent();
            for (int i = 0; i < progressCard; i++) {
                cardCircle.setValueAnimated(i, 1000);
            }
        } else {
            sdCardItem.setVisibility(View.GONE);
            storageDivider.setVisibility(View.GONE);
        }
        // Refresh Texts
        StatFs statFs;
        long bytesAvailable;
        long bytesTotal;
        long bytesUsed;
        // These figures come from the primary external storage directory and are written to the
        // internal texts below.
        statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The long-returning StatFs getters exist from API 18. Older devices take the int-based
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.logDebug("API", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2");
            bytesAvailable = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
            bytesTotal = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            // Used space is total minus available: 64 GB total with 20 GB available gives 44 GB
            // used.
            bytesUsed = bytesTotal - bytesAvailable;
            Logger.logDebug("bytesAvailable", "Available MB : " + StorageUtils.formatFileSize(bytesAvailable) +
                    " bytesUsed: " + StorageUtils.formatFileSize(bytesUsed) + " bytesTotal: " + StorageUtils.formatFileSize(bytesTotal));
        } else {
            Logger.logDebug("API", "Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2");
            // Each int is widened to long before multiplying. For example, 4096-byte blocks times
            // 1,000,000 blocks is 4,096,000,000, which is above the int maximum.
            bytesAvailable = (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
            bytesTotal = (long) statFs.getBlockCount() * (long) statFs.getBlockSize();
            bytesUsed = bytesTotal - bytesAvailable;
            Logger.logDebug("bytesAvailable", "Available MB : " + StorageUtils.formatFileSize(bytesAvailable) +
                    " bytesUsed: " + StorageUtils.formatFileSize(bytesUsed) + " bytesTotal: " + StorageUtils.formatFileSize(bytesTotal));
        }

        // Refresh Internal Values
        internalTotalText.setText("Total: " + StorageUtils.formatFileSize(bytesTotal));
        internalFreeText.setText("Free: " + StorageUtils.formatFileSize(bytesAvailable));
        internalUsedText.setText("Used: " + StorageUtils.formatFileSize(bytesUsed));

        // Refresh External Values
        Logger.logDebug("getSdCardDirectoryPath:", "" + StorageUtils.findMicroSdPath());
        // The external texts are shown and filled only when a card is available. Otherwise they
        // are hidden and keep their previous text.
        if (StorageUtils.isSdCardAvailable()) {
            externalTotalText.setVisibility(View.VISIBLE);
            externalFreeText.setVisibility(View.VISIBLE);
            externalUsedText.setVisibility(View.VISIBLE);
            // Get the SD card's path.
            String extPath = StorageUtils.getSdCardPath();
            // The StatFs variable is replaced with one for the card path, and the same size
            // arithmetic is repeated. This overwrites the byte variables, whose internal values
            // have already been written to their texts.
            File sdPathLoc = new File(extPath);
            Logger.logDebug("getExternalMemory", "sdPathLoc: " + sdPathLoc);
            statFs = new StatFs(sdPathLoc.getPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Logger.logDebug("API", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2");
                bytesAvailable = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
                bytesTotal = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
                bytesUsed = bytesTotal - bytesAvailable;
                Logger.logDebug("bytesAvailable", "Available MB : " + StorageUtils.formatFileSize(bytesAvailable) +
                        " bytesUsed: " + StorageUtils.formatFileSize(bytesUsed) + " bytesTotal: " + StorageUtils.formatFileSize(bytesTotal));
            } else {
                Logger.logDebug("API", "Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2");
                bytesAvailable = (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
                bytesTotal = (long) statFs.getBlockCount() * (long) statFs.getBlockSize();
                bytesUsed = bytesTotal - bytesAvailable;
                Logger.logDebug("bytesAvailable", "Available MB : " + StorageUtils.formatFileSize(bytesAvailable) +
                        " bytesUsed: " + StorageUtils.formatFileSize(bytesUsed) + " bytesTotal: " + StorageUtils.formatFileSize(bytesTotal));
            }
            Logger.logDebug("tvExternalFree", "externalTotal: " + bytesTotal + " externalUsed:" + bytesAvailable + " externalUsed:" + bytesUsed);
            externalTotalText.setText("Total: " + StorageUtils.formatFileSize(bytesTotal));
            externalFreeText.setText("Free: " + StorageUtils.formatFileSize(bytesAvailable));
            externalUsedText.setText("Used: " + StorageUtils.formatFileSize(bytesUsed));
        } else {
            externalTotalText.setVisibility(View.GONE);
            externalFreeText.setVisibility(View.GONE);
            externalUsedText.setVisibility(View.GONE);
        }

        Logger.logDebug("onResume", "onResume StaticFragment " + StorageUtils.findMicroSdPath());
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logDebug("onStart", "onStart StaticFragment");
        // Refresh other Counts
        UtilityActivity.favoriteCount = Favorites.getFavorites(getActivity()).size();
        favCount.setText(UtilityActivity.favoriteCount + "");
        refreshCounts();
    }
}
