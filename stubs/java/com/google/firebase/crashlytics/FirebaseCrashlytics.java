package com.google.firebase.crashlytics;

/**
 * Plain stand-in for Google's crash reporting service, which no registry here serves. It keeps the
 * user id it is given and reports nothing.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }
}
