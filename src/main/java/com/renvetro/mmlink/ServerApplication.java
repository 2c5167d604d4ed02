package com.renvetro.mmlink;

import android.app.Application;

import unnamed.AppSettings;

/**
 * Loads the settings file before any activity, receiver or service of the app runs.
 */
public class ServerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.load(this);
    }
}
