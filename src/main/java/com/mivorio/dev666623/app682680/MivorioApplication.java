/*
 * Application subclass that installs MultiDex at attach time, then on creation caches resources
 * and the application context in static fields, initializes ads, and offers a switch that turns
 * analytics on or off.
 */
package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
    // Keep track of the context (singleton)
    private static Context appContext;
    private static Resources resources;

    public static Context getAppContext() {
        // Null until onCreate has run.
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();

        appContext = getApplicationContext();

        AdHelper.initialize();
    }

    static void applyAnalyticsSetting(boolean isAnalyticsEnabled) {
        if (isAnalyticsEnabled) {
            AnalyticsManager.enable();
        } else {
            AnalyticsManager.disable(appContext);
        }
    }
}
