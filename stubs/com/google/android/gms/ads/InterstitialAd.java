// Stand-in for Google's ad service, which can't be had here: no interstitial is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "interstitial request for " + adUnitId + ", no ad served");
    }

    public void setAdListener(AdListener adListener) {
    }

    /**
     * This is fixed false, unlike the real class, which reports true once an ad loads.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
