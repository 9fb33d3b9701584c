package com.google.android.gms.ads.initialization;

/**
 * Plain stand-in for the ad service's initialisation status (there is no ad service here).
 */
public interface InitializationStatus {
}
