// Stand-in for Google's ad service, which can't be had here: a view that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This only logs, unlike the real AdView, which fetches and shows a banner.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "banner request, no ad served");
    }
}
