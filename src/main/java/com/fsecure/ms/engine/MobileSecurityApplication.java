/*
 * Stores the application context in a static field during onCreate, so getContext and
 * getAppContext, which return the same object, give null until then. Building a NotificationHelper
 * and touching LicenseManager there runs their construction once at start-up.
 */
package com.fsecure.ms.engine;

import android.app.Application;
import android.content.Context;

import app.billing.LicenseManager;
import app.billing.NotificationHelper;

/**
 * The application: keeps its context for the parts that have none, makes the notification
 * channels and lets LicenseManager read the licence state.
 */
public class MobileSecurityApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Built only for the work its constructor does; the object itself is dropped.
        new NotificationHelper(context);
        LicenseManager.getInstance();
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }
}
