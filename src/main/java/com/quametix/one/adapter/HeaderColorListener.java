/*
 * Animates the cache adapter's header text color. On each animator frame it interpolates hue,
 * saturation and value linearly between two HSV arrays. It writes the result into the shared
 * currentHsv array and applies it to the three header text views.
 */
package com.quametix.one.adapter;

import android.animation.ValueAnimator;
import android.graphics.Color;

public final class HeaderColorListener implements ValueAnimator.AnimatorUpdateListener {
    final float[] startHsv;
    final float[] endHsv;
    final float[] currentHsv;
    final AppCacheAdapter adapter;

    public HeaderColorListener(AppCacheAdapter cacheAdapter, float[] currentHsv, float[] startHsv, float[] endHsv) {
        this.adapter = cacheAdapter;
        this.currentHsv = currentHsv;
        this.startHsv = startHsv;
        this.endHsv = endHsv;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // E.g. a hue going from 0 to 120 gives 30 at fraction 0.25; hue is interpolated directly,
        // not around the color circle.
        currentHsv[0] = startHsv[0] + (endHsv[0] - startHsv[0]) * valueAnimator.getAnimatedFraction();
        currentHsv[1] = startHsv[1] + (endHsv[1] - startHsv[1]) * valueAnimator.getAnimatedFraction();
        currentHsv[2] = startHsv[2] + (endHsv[2] - startHsv[2]) * valueAnimator.getAnimatedFraction();

        // headerHolder must exist before the animator runs, or this throws a NullPointerException.
        adapter.headerHolder.appNameText.setTextColor(Color.HSVToColor(currentHsv));
        adapter.headerHolder.scanCacheText.setTextColor(Color.HSVToColor(currentHsv));
        adapter.headerHolder.scanCacheSizeText.setTextColor(Color.HSVToColor(currentHsv));
    }
}
