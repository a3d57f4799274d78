/*
 * Fades the scan label's text color through HSV space, one step per animation frame. The shared
 * hsv array is overwritten in place on each update, so the constructor keeps the caller's arrays
 * by reference and allocates nothing per frame.
 */
package com.quametix.one.fragment;

import android.animation.ValueAnimator;
import android.graphics.Color;

/**
 * Text color effect while scanning
 */
public final class ScanAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final StaticFragment fragment;
    final float[] endHsv;
    final float[] hsv;
    final float[] startHsv;

    public ScanAnimationListener(StaticFragment fragment, float[] hsv, float[] startHsv,
                            float[] endHsv) {
        this.fragment = fragment;
        this.hsv = hsv;
        this.startHsv = startHsv;
        this.endHsv = endHsv;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Each component moves linearly with the animated fraction: a hue going from 0 to 120 at
        // fraction 0.5 gives 60.
        hsv[0] = startHsv[0] + ((endHsv[0] - startHsv[0]) * valueAnimator.getAnimatedFraction());
        hsv[1] = startHsv[1] + ((endHsv[1] - startHsv[1]) * valueAnimator.getAnimatedFraction());
        hsv[2] = startHsv[2] + ((endHsv[2] - startHsv[2]) * valueAnimator.getAnimatedFraction());
        if (fragment.scanText != null) {
            fragment.scanText.setTextColor(Color.HSVToColor(hsv));
        }
    }
}
