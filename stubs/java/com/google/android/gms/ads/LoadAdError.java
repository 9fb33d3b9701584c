package com.google.android.gms.ads;

/**
 * Plain stand-in for the ad service's load error (there is no ad server here).
 */
public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
