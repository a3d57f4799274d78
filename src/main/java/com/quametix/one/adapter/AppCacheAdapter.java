/*
 * Lists apps with cache to clean beneath a header row. setData sorts the items by name, or by
 * their timestamp field in descending order. It then filters them by a case-insensitive substring
 * of the name and puts a null placeholder at the top of displayedItems. getItemViewType turns that
 * null into type 0, inflated as the HeaderViewHolder. Every AppItem becomes type 1, an
 * ItemViewHolder that shows icon, name and formatted size and opens the app details screen when
 * tapped. headerHolder is kept so updateHeader and HeaderColorListener can change the header text
 * once it exists.
 */
package com.quametix.one.adapter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.model.AppItem;
import com.quametix.one.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class AppCacheAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private SortOrder sortOrder;
    public List<AppItem> items = new ArrayList<>();
    public List<AppItem> displayedItems = new ArrayList<>();
    private boolean headerVisible = true;
    public HeaderViewHolder headerHolder;
    public ValueAnimator colorAnimator;
    public long totalCacheSize;
    public long selectedSize;
    public long selectedCount;
    public long lastCleanedSize;

    public enum SortOrder {
        APP_NAME,
        CACHE_SIZE
    }

    public AppCacheAdapter() {
        // Stable ids come from getItemId, which hashes each AppItem and gives the null header id
        // 0.
        setHasStableIds(true);
    }

    /**
     * @param items list that gets a null placeholder for the header at its top
     */
    private void insertHeader(List<AppItem> items) {
        // Adding at index 0 shifts every app one position down, so position 0 is the header row
        // that getItemViewType reports as type 0.
        items.add(0, null);
        notifyItemInserted(0);
    }

    /**
     * This writes straight to the header views, so onCreateViewHolder must already have built the
     * header; before that, headerHolder is null. StorageUtils splits the size into a number text
     * and a unit text.
     */
    public final void updateHeader(long scannedCacheSize, String scannedCacheApp) {
        headerHolder.appNameText.setText(scannedCacheApp);
        headerHolder.scanCacheText
                .setText(StorageUtils.formatSizeNumber(scannedCacheSize));
        headerHolder.scanCacheSizeText
                .setText(StorageUtils.getSizeUnit(scannedCacheSize));
    }

    public final void setData(final Context applicationContext, List<AppItem> items, final SortOrder sortOrder, String filterString) {
        this.items = items;
        // With this reset, the check below passes for any non-null sortOrder, so the list is
        // sorted again on every call.
        this.sortOrder = null;
        if (this.items.size() > 0) {
            if (sortOrder != this.sortOrder) {
                this.sortOrder = sortOrder;
                // Sorting a copy leaves the caller's list in its original order; this.items then
                // points to the sorted copy.
                List<AppItem> tempItems = new ArrayList<>(this.items);
                Collections.sort(tempItems,
                        new Comparator<AppItem>() {
                            @Override
                            public int compare(AppItem item1, AppItem item2) {
                                long size1 = 0;
                                long size2 = 0;
                                switch (sortOrder) {
                                    case APP_NAME:
                                        return item1.name.compareToIgnoreCase(item2.name);
                                    // CACHE_SIZE ordering reads the timestamp field, the same
                                    // value onBindViewHolder shows as the cache size.
                                    case CACHE_SIZE:
                                        size1 = item1.timestamp;
                                        size2 = item2.timestamp;
                                }
                                // Reached only for CACHE_SIZE; sorts by timestamp descending, e.g.
                                // 500 against 200 gives -1, so 500 comes first.
                                return Long.compare(size2, size1);
                            }
                        });
                this.items = tempItems;
            }
            // A null or empty filter shows every item.
            if (filterString == null || filterString.equals("")) {
                displayedItems = new ArrayList<>(this.items);
            } else {
                List<AppItem> appItemList = new ArrayList<>();

                Locale currentLocale;
                try {
                    // Filtering uses the configured locale; if reading it throws a
                    // NullPointerException, the default locale is used instead.
                    currentLocale = applicationContext.getResources().getConfiguration().locale;
                } catch (NullPointerException npe) {
                    currentLocale = Locale.getDefault();
                }
                // The filter and each name are lowercased with the same locale, so a filter of Cam
                // matches both Camera and Webcam.
                String lowerCaseFilterString = filterString.toLowerCase(currentLocale);

                for (AppItem item : this.items) {
                    if (item.name.toLowerCase(currentLocale).contains(lowerCaseFilterString)) {
                        appItemList.add(item);
                    }
                }

                displayedItems = appItemList;
            }

            insertHeader(displayedItems);
            notifyDataSetChanged();
        } else {
            // With no items, the list holds only the header row.
            displayedItems = new ArrayList<>(this.items);
            insertHeader(displayedItems);
            notifyDataSetChanged();
        }
    }

    @Override
    public final int getItemCount() {
        return displayedItems.size();
    }

    @Override
    public final long getItemId(int position) {
        AppItem item = displayedItems.get(position);
        return item != null ? item.hashCode() : 0L;
    }

    @Override
    public final int getItemViewType(int position) {
        AppItem item = displayedItems.get(position);

        // Only the header placeholder is null, so it alone gets type 0.
        return item == null ? 0 : 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Nothing is bound to the header row here; its texts come from updateHeader.
        if (holder instanceof ItemViewHolder) {
            AppItem item = displayedItems.get(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            itemViewHolder.iconView.setImageDrawable(item.icon);

            itemViewHolder.titleView.setText(item.name);

            // The item's path is stored as the package name that a row tap sends to the app
            // details screen.
            itemViewHolder.packageName = item.path;
            long cacheSize = item.timestamp;
            // The subtitle is the formatted size followed by the fixed text cache to clean.
            itemViewHolder.subtitleView.setText(StorageUtils.formatFileSize(cacheSize) + " cache to clean");

            itemViewHolder.infoView.setText(itemViewHolder.infoView.getContext().getResources().getString(R.string.action_clean_type3));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case 0:
                // Keeping this holder lets updateHeader and HeaderColorListener reach the header
                // views later.
                headerHolder = new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.apps_list_header, viewGroup, false));
                return headerHolder;
            case 1:
                return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_item_header, viewGroup, false));
        }
        return null;
    }

    public static final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        TextView titleView;
        TextView subtitleView;
        TextView infoView;
        String packageName;
        private CheckBox checkBox;

        public ItemViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.imvItemIcon);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.tvSubTitle);
            infoView = itemView.findViewById(R.id.tvItemInfo);
            checkBox = itemView.findViewById(R.id.mainItemChkBox);
            // The checkbox from the shared row layout is hidden in this list.
            checkBox.setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            // Rows with no package name ignore taps.
            if (packageName != null) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + packageName));
                view.getContext().startActivity(intent);
            }
        }
    }

    public final static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout counterLayout;
        TextView scanCacheText;
        TextView scanCacheSizeText;
        TextView appNameText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            counterLayout = itemView.findViewById(R.id.mainCounter);
            scanCacheText = itemView.findViewById(R.id.tvTotalFileScanCache);
            scanCacheSizeText = itemView.findViewById(R.id.tvTotalFileScanCacheSize);
            appNameText = itemView.findViewById(R.id.progressAppName);
        }
    }
}
