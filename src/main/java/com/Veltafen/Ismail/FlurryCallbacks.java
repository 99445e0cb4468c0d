/*
 * Logs an info line each time the analytics agent reports that a session has started.
 */
package com.Veltafen.Ismail;

import android.util.Log;

import com.flurry.android.a.FlurryAgentListener;

/**
 * The app's analytics listener.
 */
final class FlurryCallbacks implements FlurryAgentListener {

    @Override
    public final void onSessionStarted() {
        Log.i("FlurryCallbacks", "Analytics session started");
    }
}
