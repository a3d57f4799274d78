/*
 * Supplies grid cells for image selection on top of SelectableAdapter. Each cell is a square of
 * columnWidth pixels holding the picture and an overlay view of the same size. A selected image
 * gets a half-opaque overlay and a done icon as the cell's foreground. Glide loads each picture
 * from its path, cropped to the center.
 */
package com.quametix.one.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quametix.one.R;
import com.quametix.one.model.Image;

import java.util.ArrayList;

public final class ImageSelectAdapter extends SelectableAdapter<Image> {

    private static final class ViewHolder {
        public ImageView image;
        public View overlay;

        private ViewHolder() {
        }
    }

    public ImageSelectAdapter(Context context, ArrayList<Image> images) {
        super(context, images);
    }

    public final View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_view_item_image_select, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image_view_image_select);
            holder.overlay = convertView.findViewById(R.id.view_alpha);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Image and overlay get the same size so that the overlay covers the whole picture.
        holder.image.getLayoutParams().width = columnWidth;
        holder.image.getLayoutParams().height = columnWidth;
        holder.overlay.getLayoutParams().width = columnWidth;
        holder.overlay.getLayoutParams().height = columnWidth;
        // Both branches set alpha and foreground, since a recycled cell still carries the previous
        // item's selection look. The cast requires the layout's root to be a FrameLayout.
        if (items.get(position).isSelected) {
            holder.overlay.setAlpha(0.5f);
            ((FrameLayout) convertView).setForeground(context.getResources().getDrawable(R.drawable.ic_action_action_done));
        } else {
            holder.overlay.setAlpha(0.0f);
            ((FrameLayout) convertView).setForeground(null);
        }
        Glide.with(context).load(items.get(position).path).centerCrop().into(holder.image);
        return convertView;
    }
}
