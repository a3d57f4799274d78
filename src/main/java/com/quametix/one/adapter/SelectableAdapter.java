/*
 * Base for grid adapters: it holds the item list, context, inflater and cell width that subclasses
 * use in getView.
 */
package com.quametix.one.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class SelectableAdapter<T> extends BaseAdapter {
    protected Context context;
    protected int columnWidth;
    protected LayoutInflater inflater;
    protected ArrayList<T> items;

    public SelectableAdapter(Context context, ArrayList<T> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Call only once the adapter is no longer shown, since getCount and getItem read items.
     */
    public final void release() {
        this.items = null;
        this.context = null;
    }

    /**
     * Until this is called, columnWidth is 0 and subclasses size their cells to 0 pixels.
     */
    public final void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }

    public int getCount() {
        return this.items.size();
    }

    public T getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Ids are positions, so they change whenever items shift.
     */
    public long getItemId(int position) {
        return position;
    }
}
