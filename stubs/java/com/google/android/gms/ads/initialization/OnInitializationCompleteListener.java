package com.google.android.gms.ads.initialization;

/**
 * Plain stand-in for the ad service's initialisation callback (there is no ad service here).
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
