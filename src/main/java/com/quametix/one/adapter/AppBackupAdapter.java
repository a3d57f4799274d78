/*
 * Shows installed packages as rows with a label, package name, icon and checkbox. Each checkbox's
 * state is kept in the matching PackageEntry's enabled flag. selectAll sets every flag at once and
 * rebinds all rows. Tapping a row opens the system app details screen for that package. If no
 * activity handles that request, it falls back to the general applications settings list.
 */
package com.quametix.one.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quametix.one.R;
import com.quametix.one.activity.UtilityActivity;
import com.quametix.one.model.PackageEntry;

import java.util.List;

public final class AppBackupAdapter extends RecyclerView.Adapter {
    public List<PackageEntry> apps;
    PackageManager packageManager;
    UtilityActivity activity;

    public AppBackupAdapter(Context context, List<PackageEntry> appList, PackageManager packageManager) {
        this.apps = appList;
        this.packageManager = packageManager;
        // The context must be a UtilityActivity, or this cast throws ClassCastException. The
        // activity is later used to start the settings screens.
        activity = (UtilityActivity) context;
    }

    public final void selectAll(boolean selected) {
        for (PackageEntry packageEntry : apps) {
            packageEntry.enabled = selected;
        }
        // Every row has to be rebound so the visible checkboxes pick up the new flags, since
        // onBindViewHolder sets each checkbox from pkg.enabled.
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return apps.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        AppViewHolder holder = (AppViewHolder) viewHolder;
        PackageEntry pkg = apps.get(position);
        final ApplicationInfo appInfo = pkg.appInfo;
        final String packageName = appInfo.packageName;
        String label = packageManager
                .getApplicationLabel(appInfo).toString();
        holder.nameView.setText(label);
        holder.packageView.setText(packageName);
        holder.checkBox.setChecked(pkg.enabled);
        // The tag ties the checkbox to the entry bound now, so a recycled view's listener reads
        // the entry it currently shows.
        holder.checkBox.setTag(pkg);
        // A missing package or out-of-memory while loading leaves the icon view empty, not with
        // the icon of the row's previous app.
        holder.iconView.setImageDrawable(null);
        // NameNotFoundException for a package that is not installed and OutOfMemoryError are both
        // swallowed, which leaves the icon cleared above.
        try {
            Drawable icon = packageManager
                    .getApplicationIcon(appInfo.packageName);
            holder.iconView.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException ignored) {
        } catch (OutOfMemoryError ignored) {
        }
        // A fresh listener is attached on every bind, replacing the one from the view's previous
        // row.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CheckBox selected = (CheckBox) view;
                PackageEntry pkg = (PackageEntry) selected.getTag();
                pkg.enabled = selected.isChecked();
                apps.get(position).enabled = selected.isChecked();
            }
        });
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    Intent intent = new Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS");
                    // The details screen takes a package: URI, e.g. package:com.example.app for
                    // that package name.
                    Uri uri = Uri.parse("package:" + packageName);
                    intent.setData(uri);

                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(
                            "android.settings.MANAGE_APPLICATIONS_SETTINGS");
                    activity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.appbackup_layout, null);
        return new AppViewHolder(v);
    }

    /**
     * Looks up each row's views once at inflation, so binding only sets their content.
     */
    public final static class AppViewHolder extends RecyclerView.ViewHolder {
        public TextView packageView;
        public ImageView iconView;
        public TextView nameView;
        public CheckBox checkBox;
        public TextView sizeView;
        FrameLayout rowLayout;

        public AppViewHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.app_row);
            iconView = view.findViewById(R.id.imvAppIcon);
            nameView = view.findViewById(R.id.tvAppName);
            sizeView = view.findViewById(R.id.tvPackageSize);
            packageView = view.findViewById(R.id.tvPackageName);
            checkBox = view.findViewById(R.id.chkSelected);
        }
    }
}
