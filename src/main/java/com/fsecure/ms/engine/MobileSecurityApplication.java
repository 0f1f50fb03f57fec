package com.fsecure.ms.engine;

import android.app.Application;
import android.content.Context;

import app.billing.LicenseManager;
import app.billing.NotificationHelper;

/**
 * The application: keeps the instance and its context for the parts that have none, makes the
 * notification channels and lets LicenseManager read the licence state.
 */
public class MobileSecurityApplication extends Application {
    private static MobileSecurityApplication instance;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        new NotificationHelper(context);
        LicenseManager.getInstance();
    }

    public static MobileSecurityApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }
}
