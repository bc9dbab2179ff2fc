/*
 * Keeps one static application context, set by init, and uses it for every isAvailable check.
 */
package com.rennotia.djopusviral;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context. AudioplayerApplication hands it the
 * application context when the process starts.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // Keeping the application context holds no Activity alive. init must run before
        // isAvailable, which otherwise dereferences a null context.
        NetworkUtils.context = context.getApplicationContext();
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) NetworkUtils.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as offline.
        NetworkInfo networkInfo = (connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null);
        return (networkInfo != null && networkInfo.isConnected());
    }
}
