/*
 * Application setup: multidex is installed when the base context attaches, and onCreate then
 * stores the resources and application context in static fields. It also loads the AppRate and
 * StartupSingleton holders, passes FlurryCallbacks and the builder fields to Flurry, and calls
 * AdManager.init.
 */
package com.Veltafen.Ismail;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;
    private a helper;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        helper = a.a;

        resources = getResources();
        appContext = getApplicationContext();

        // Touching the singletons creates them at startup
        AppRate appRate = AppRate.Holder.INSTANCE;

        com.flurry.android.a.a("5.0.10");
        com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
        builder.b = false;
        builder.c = 2;
        com.flurry.android.a.a_2.a = new FlurryCallbacks();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d,
                builder.e, builder.f, builder.g, builder.h, this,
                "YOUR_FLURRY_API_KEY");

        AdManager.init();

        StartupSingleton startupSingleton = StartupSingleton.Holder.INSTANCE;

    }

    /**
     * Returns null until onCreate has run; package-private, so only this package can call it.
     */
    static Context getAppContext() {
        return appContext;
    }


}
