// Stand-in for Google Mobile Ads' AdView (the SDK is not served here): an empty View usable in
// layouts. It shows no ad, so like an AdView with no ad loaded it wraps to nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
