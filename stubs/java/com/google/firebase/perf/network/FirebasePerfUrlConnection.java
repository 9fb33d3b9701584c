package com.google.firebase.perf.network;

/**
 * Plain stand-in for Google's performance monitoring, which no registry here serves: it measures
 * nothing and hands back the connection it is given.
 */
public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
