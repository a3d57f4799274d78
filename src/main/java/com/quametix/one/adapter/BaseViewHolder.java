package com.quametix.one.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Base of the list rows' view holders. */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
