package com.mikepenz.materialdrawer.d.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Create Viewholders based on a given view
 * @param <T> The child class of RecyclerView.ViewHolder to create
 */
public interface b<T extends RecyclerView.ViewHolder> {
    /**
     * One-method factory, so any holder constructor that takes a View can back it.
     */
    T a(View view);
}
