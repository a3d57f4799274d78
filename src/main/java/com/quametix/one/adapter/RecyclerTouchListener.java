/*
 * Turns single taps on RecyclerView rows into position callbacks. For each touch event,
 * onInterceptTouchEvent records the row under the finger and its adapter position, then feeds the
 * event to a GestureDetector. When the detector sees a single tap, it reports the position last
 * recorded.
 */
package com.quametix.one.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private View childView;
    private int childPosition;
    private GestureDetector gestureDetector;

    /** A single tap on a row reports that row's position to clickListener. */
    public RecyclerTouchListener(Context context, final ClickListener clickListener) {
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                clickListener.onItemClick(childPosition);
                return true;
            }
        });
    }

    public final boolean onInterceptTouchEvent(final RecyclerView recyclerView, MotionEvent e) {
        // Looked up on every event, before the detector runs, so onSingleTapUp reads the position
        // under the finger when it lifts.
        this.childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        this.childPosition = recyclerView.getChildPosition(this.childView);
        // Short-circuit: the detector receives no events when no row is under the touch, and true
        // is returned only for a completed tap on a row.
        return this.childView != null && this.gestureDetector.onTouchEvent(e);
    }

    public final void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface ClickListener {
        void onItemClick(int position);
    }

}
