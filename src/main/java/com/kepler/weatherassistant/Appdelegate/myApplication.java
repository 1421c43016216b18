/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package com.kepler.weatherassistant.Appdelegate;

import android.app.Application;

/**
 * myApplication 继承自 Application
 */

public class myApplication extends Application{

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
