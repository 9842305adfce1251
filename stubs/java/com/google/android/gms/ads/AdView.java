// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK).
// It is a stand-in: an empty view that shows no ad; the ad service is not rebuilt.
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
