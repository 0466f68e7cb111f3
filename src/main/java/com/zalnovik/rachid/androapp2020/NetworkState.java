/*
 * Static helpers that ask ConnectivityManager about the active network, each answering false when
 * there is no network or init() has not run.
 */
package com.zalnovik.rachid.androapp2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The system's connectivity state. init() is called with any context of the app before use.
 */
final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void init(Context anyContext) {
        // Stores the application context, which lives as long as the process, instead of the
        // caller's context.
        context = anyContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        // Connected means data can flow now; isAvailable only says a connection is possible.
        return info != null && info.isConnected();
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    // downloads are not started while roaming
    static boolean isDownloadAllowed() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && !info.isRoaming();
    }
}
