// Stand-in for the obfuscated analytics library, a service that is not rebuilt here. It keeps the
// settings it is given, sends nothing anywhere, and calls the listener once.
package com.flurry.android;

import android.content.Context;

public class a {

    /** The app's analytics listener, called once the session has started. */
    public interface FlurryAgentListener {
        void onSessionStarted();
    }

    /** The settings of one start, filled in by the app before it calls a(...). */
    public static class a_2 {
        public static FlurryAgentListener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public int h;
    }

    static String version;
    static a_2 settings;
    static Context context;
    static String apiKey;

    public static void a(String version) {
        a.version = version;
    }

    public static void a(FlurryAgentListener listener, boolean b, int c, long d, boolean e,
            boolean f, boolean g, int h, Context context, String apiKey) {
        a_2 settings = new a_2();
        settings.b = b;
        settings.c = c;
        settings.d = d;
        settings.e = e;
        settings.f = f;
        settings.g = g;
        settings.h = h;
        a.settings = settings;
        a.context = context;
        a.apiKey = apiKey;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }
}
