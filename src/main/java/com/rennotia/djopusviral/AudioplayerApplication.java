/*
 * Sets up NetworkUtils with the application once per process, before anything else uses it.
 */
package com.rennotia.djopusviral;

import android.app.Application;

/**
 * Runs before any of the app's components.
 */
public class AudioplayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }
}
