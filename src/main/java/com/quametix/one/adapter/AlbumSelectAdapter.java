/*
 * Supplies grid cells for album selection on top of SelectableAdapter, which holds the list,
 * inflater and column width. Each cell is a square thumbnail, columnWidth pixels on each side,
 * with the album's name below. Glide loads the image from the album's value and crops it to the
 * center.
 */
package com.quametix.one.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quametix.one.R;
import com.quametix.one.model.Album;

import java.util.ArrayList;

public final class AlbumSelectAdapter extends SelectableAdapter<Album> {

    private static final class ViewHolder {
        public ImageView image;
        public TextView name;

        private ViewHolder() {
        }
    }

    public AlbumSelectAdapter(Context context, ArrayList<Album> albums) {
        super(context, albums);
    }

    public final View getView(final int position, View convertView,
                              ViewGroup parent) {
        ViewHolder holder;
        // New cells are inflated once and tagged with their holder; a recycled cell reuses the
        // holder and skips the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_view_item_album_select, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image_view_album_image);
            holder.name = (TextView) convertView.findViewById(R.id.text_view_album_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Size is set on every bind, so cells follow the latest setColumnWidth value even when
        // recycled.
        holder.image.getLayoutParams().width = columnWidth;
        holder.image.getLayoutParams().height = columnWidth;
        holder.name.setText(items.get(position).name);
        Glide.with(context).load(items.get(position).value).centerCrop()
                .into(holder.image);
        return convertView;
    }
}
