package com.google.android.gms.ads;

/**
 * Plain stand-in for the ad service's banner callbacks (there is no ad server here).
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
