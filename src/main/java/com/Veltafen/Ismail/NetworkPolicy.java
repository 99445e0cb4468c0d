/*
 * Answers, from the application context's connectivity service, whether the active network is
 * connected; the class has no instances and no state.
 */
package com.Veltafen.Ismail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Decides whether files may be fetched over the network.
 */
final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * True when the active network is connected.
     */
    static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing active network both count as unavailable.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
