package com.cytario.actransit;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for code that has no Activity at hand (Constants, Common).
 */
public class AppApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
