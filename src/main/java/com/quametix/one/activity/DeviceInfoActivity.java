/*
 * Builds a read-only device report. The header shows the model name, internal storage use and,
 * when a card is found, SD card use. Below it, a RecyclerView shows three cards (device, OS,
 * display) whose rows come from android.os.Build and DisplayMetrics. onCreate fills items once and
 * hands that list to DeviceInfoAdapter, which turns each DeviceInfoGroup into a card of generated
 * text rows. A CountDownTimer started at the end of onCreate refreshes the RAM text and the
 * circular gauge every two seconds, and onDestroy cancels it.
 */
package com.quametix.one.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.quametix.one.R;
import com.quametix.one.model.DeviceInfoGroup;
import com.quametix.one.utils.Logger;
import com.quametix.one.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Filled only in onCreate, in display order Device, OS, Display; the adapter keeps a reference
     * to this same list.
     */
    List<DeviceInfoGroup> items = new ArrayList<>();
    /**
     * Both this and memoryInfo are reassigned on every timer tick and read only inside onTick.
     */
    ActivityManager activityManager;
    ActivityManager.MemoryInfo memoryInfo;
    private Toolbar toolbar;
    private TextView ramUsageText;
    private CircleProgressView ramProgressView;
    private TextView deviceSizeText;
    private TextView sdCardSizeText;
    private String internalStorageText;
    private String deviceModel;
    private TextView deviceModelText;
    private CountDownTimer ramTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deviceinfo);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setTitle(R.string.device_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.deviceInfoRecycleView);
        ramUsageText = (TextView) findViewById(R.id.ramUsagePercent);
        ramProgressView = (CircleProgressView) findViewById(R.id.ramUsageProgressBar);
        // Storage text is fixed at creation; unlike RAM, it is not refreshed while the screen
        // stays open.
        internalStorageText = "INTERNAL: " + StorageUtils.getInternalStorageUsedText() + "/" + StorageUtils.getInternalStorageTotalText();
        deviceModel= StorageUtils.getDeviceName();
        this.deviceSizeText = (TextView) findViewById(R.id.deviceSize);
        this.sdCardSizeText = (TextView) findViewById(R.id.deviceSize1);
        this.deviceModelText = (TextView) findViewById(R.id.deviceModel);
        deviceModelText.setText(deviceModel);
        this.deviceSizeText.setText(this.internalStorageText);
        // With no card found, the SD line is removed from the layout, so the header shows only
        // internal storage.
        if (StorageUtils.isSdCardAvailable()) {
            this.sdCardSizeText.setVisibility(View.VISIBLE);
            String sdPathLoc = StorageUtils.findMicroSdPath();
            File sdCardRoot = new File(sdPathLoc);
            Logger.logDebug("getExternalMemory", "sdPathLoc: " + sdCardRoot);
            StatFs sdCardinfo = new StatFs(sdCardRoot.getPath());
            long bytesAvailable;
            long bytesTotal;
            long bytesUsed;
            // The Long getters of StatFs exist only from API 18, so older versions take the int
            // branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Logger.logDebug("API", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2");
                // Sizes are block size times block count, and used is total minus available:
                // 4096-byte blocks with 1,000,000 total and 250,000 free give 4,096,000,000 total
                // and 3,072,000,000 used.
                bytesAvailable = sdCardinfo.getBlockSizeLong() * sdCardinfo.getAvailableBlocksLong();
                bytesTotal = sdCardinfo.getBlockCountLong() * sdCardinfo.getBlockSizeLong();
                bytesUsed = bytesTotal - bytesAvailable;
                Logger.logDebug("bytesAvailable", "Available MB : " + StorageUtils.formatFileSize(bytesAvailable) + " bytesUsed: " + StorageUtils.formatFileSize(bytesUsed) + " bytesTotal: " + StorageUtils.formatFileSize(bytesTotal));
            } else {
                Logger.logDebug("API", "Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2");
                // Each int is widened to long before multiplying; 4096 times 1,000,000 is
                // 4,096,000,000, past the int limit of 2,147,483,647, and would wrap as int
                // arithmetic.
                bytesAvailable = ((long) sdCardinfo.getBlockSize()) * ((long) sdCardinfo.getAvailableBlocks());
                bytesTotal = ((long) sdCardinfo.getBlockCount()) * ((long) sdCardinfo.getBlockSize());
                bytesUsed = bytesTotal - bytesAvailable;
                Logger.logDebug("bytesAvailable", "Available MB : " + StorageUtils.formatFileSize(bytesAvailable) + " bytesUsed: " + StorageUtils.formatFileSize(bytesUsed) + " bytesTotal: " + StorageUtils.formatFileSize(bytesTotal));
            }
            this.sdCardSizeText.setText("SD CARD: " + StorageUtils.formatFileSize(bytesUsed) + "/" + StorageUtils.formatFileSize(bytesTotal));
        } else {
            this.sdCardSizeText.setVisibility(View.GONE);
        }
        // Each group becomes one card: an icon, a title and key/value rows in the order addEntry
        // was called.
        DeviceInfoGroup group1 = new DeviceInfoGroup();
        group1.icon = R.drawable.touch;
        group1.title = "Device";
        group1.addEntry("Board", Build.BOARD);
        group1.addEntry("Brand", Build.BRAND);
        group1.addEntry("Device", Build.DEVICE);
        group1.addEntry("Model", Build.MODEL);
        group1.addEntry("Manufacturer", Build.MANUFACTURER);
        group1.addEntry("Product", Build.PRODUCT);
        group1.addEntry("Tags", Build.TAGS);
        group1.addEntry("Hardware", Build.HARDWARE);
        this.items.add(group1);
        DeviceInfoGroup group = new DeviceInfoGroup();
        group.icon = R.drawable.os;
        group.title = "OS";
        // Look up the code name of the running SDK level among the VERSION_CODES constants
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            String codeName = field.getName();
            // -1 is kept when the read fails, and no SDK level is -1, so such a field cannot
            // match.
            int fieldValue = -1;
            try {
                // The fields are static, so the object argument is ignored; a field that is not an
                // int would throw IllegalArgumentException and be caught by the first handler.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (NullPointerException exx) {
                exx.printStackTrace();
            }
            // The size check keeps only the first matching constant, so the three OS entries are
            // added at most once and stay at the top of the card; with no match, the card starts
            // at Build release.
            if (fieldValue == Build.VERSION.SDK_INT && group.entries.size() <= 0) {
                group.addEntry("OS Name", codeName);
                group.addEntry("OS Version", Build.VERSION.RELEASE);
                group.addEntry("OS SDK ", String.valueOf(fieldValue));
            }
        }
        group.addEntry("Build release", Build.VERSION.RELEASE + ", Inc: '" + Build.VERSION.INCREMENTAL + "'");
        group.addEntry("Display build", Build.DISPLAY);
        group.addEntry("Finger print", Build.FINGERPRINT);
        group.addEntry("Build ID", Build.ID);
        // Build.TIME is the build time in milliseconds since the epoch, handed to StorageUtils for
        // display.
        group.addEntry("Time", StorageUtils.formatTime(Build.TIME));
        group.addEntry("Type", Build.TYPE);
        group.addEntry("User", Build.USER);
        this.items.add(group);
        DeviceInfoGroup group2 = new DeviceInfoGroup();
        group2.icon = R.drawable.lcd;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Fills displaymetrics in place with the default display's current size and density.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        group2.title = "Display Screen & Density";
        group2.addEntry("Screen Width", displaymetrics.widthPixels + " Pixels");
        group2.addEntry("Screen Height", displaymetrics.heightPixels + " Pixels");
        group2.addEntry("Density", displaymetrics.density + "");
        group2.addEntry("Density Dpi", displaymetrics.densityDpi + "");
        group2.addEntry("Scaled Density", displaymetrics.scaledDensity + "");
        group2.addEntry("Xdpi", displaymetrics.xdpi + "");
        group2.addEntry("Ydpi", displaymetrics.ydpi + "");
        this.items.add(group2);
        // The list is complete before the adapter is attached, so the first layout already shows
        // all three cards.
        DeviceInfoAdapter deviceInfoAdapter = new DeviceInfoAdapter(this.items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(deviceInfoAdapter);
        deviceInfoAdapter.notifyDataSetChanged();
        // 900000 ms is fifteen minutes; at one tick per 2000 ms that is about 450 refreshes. The
        // timer stops with the screen, in onDestroy.
        ramTimer = new CountDownTimer(900000, 2000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // MemoryInfo.totalMem exists only from API 16; on older versions a tick only logs
                // StorageUtils.getTotalMemory().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    long totalMemory = memoryInfo.totalMem;
                    Logger.logDebug("RAMSIZE", "totalMemory: " + StorageUtils.formatFileSize(memoryInfo.totalMem));
                    Logger.logDebug("RAMSIZE", "availMem: " + StorageUtils.formatFileSize(memoryInfo.availMem));
                    // Used memory is total minus what the system reports as available.
                    long usedMemSize = memoryInfo.totalMem - memoryInfo.availMem;
                    // The division is done on longs, so the fraction is dropped before the double
                    // is stored: 3 GB used of 4 GB gives 75.0, and 2.9 GB of 4 GB gives 72.0.
                    double percentUsed = (100 * usedMemSize) / memoryInfo.totalMem;
                    Logger.logDebug("RAMSIZE", "percentAvail: " + percentUsed);
                    ramUsageText.setText("RAM: " + StorageUtils.formatFileSize(usedMemSize) + "/" + StorageUtils.formatFileSize(memoryInfo.totalMem));
                    // Steps the gauge through each whole value below percentUsed, each call
                    // animating over 300 ms; 75 gives calls for 0 through 74.
                    for (int i = 0; i < percentUsed; i++) {
                        ramProgressView.setValueAnimated(i, 300);
                    }
                }
                Logger.logDebug("RAMSIZE", "getTotalRAM: " + StorageUtils.getTotalMemory());
            }

            @Override
            public void onFinish() {
                Logger.logDebug("", "onScanCompleted onFinish");
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this call, ticks keep arriving after the activity is gone and go on writing to
        // its views.
        ramTimer.cancel();
    }


    /**
     * Binds one DeviceInfoGroup per position; the rows inside a card are created as views at bind
     * time rather than through a nested adapter.
     */
    final class DeviceInfoAdapter extends RecyclerView.Adapter<DeviceInfoAdapter.InfoViewHolder> {
        private List<DeviceInfoGroup> items;

        public DeviceInfoAdapter(List<DeviceInfoGroup> items) {
            this.items = items;
        }

        public final int getItemCount() {
            return this.items.size();
        }

        /**
         * Returning the position gives each card its own view type, so a holder is only reused for
         * the same group; that is why onBindViewHolder can skip a holder whose rows already exist.
         */
        public final int getItemViewType(int position) {
            return position;
        }

        public final void onBindViewHolder(InfoViewHolder holder, int position) {
            // Rows are added only to an empty container, so rebinding a recycled holder does not
            // append a second set.
            if (holder.subItemView.getChildCount() == 0) {
                DeviceInfoGroup group = this.items.get(position);
                ArrayList<DeviceInfoGroup.Entry> entries = group.entries;
                holder.icon.setImageResource(group.icon);
                holder.title.setText(group.title);
                int pos = 0;
                for (DeviceInfoGroup.Entry entry : entries) {
                    TextView ev = new TextView(DeviceInfoActivity.this);
                    ev.setTextColor(getResources().getColor(R.color.darkGray));
                    ev.setTypeface(Typeface.SANS_SERIF);
                    ev.setTextSize(14.0f);
                    ev.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    // Ids run 1, 2, 3 in entry order so that each row can point to the one before
                    // it; the first row's anchor is 0.
                    pos++;
                    ev.setId(pos);
                    // The height of 100 and the margins are raw pixels, not dp.
                    RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100);
                    rowParams.setMargins(40, 5, 5, 5);
                    // Stack each row below the previous one
                    rowParams.addRule(RelativeLayout.BELOW, pos - 1);
                    ev.setLayoutParams(rowParams);
                    // A row reads as "► Model : " followed by the value.
                    ev.setText("► " + entry.key + " : " + entry.value);
                    holder.subItemView.addView(ev, rowParams);
                }
            }
        }

        public final InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false; the RecyclerView adds the view itself.
            return new InfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item, parent, false));
        }

        /**
         * Caches the card's views; subItemView is the RelativeLayout that receives the generated
         * rows.
         */
        public final class InfoViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView icon;
            TextView title;
            RelativeLayout subItemView;


            public InfoViewHolder(View itemView) {
                super(itemView);
                this.cardView = (CardView) itemView.findViewById(R.id.mainItemView);
                this.icon = (ImageView) itemView.findViewById(R.id.deviceItemIcon);
                this.title = (TextView) itemView.findViewById(R.id.deviceTitle);
                this.subItemView = (RelativeLayout) itemView.findViewById(R.id.subItemView);
            }
        }
    }

}
