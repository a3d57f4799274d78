package com.quametix.one.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The RecyclerView that the cleaner layouts name as their list tag. */
public class RecyclerView extends android.support.v7.widget.RecyclerView {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
