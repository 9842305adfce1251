/*
 * Application subclass whose onCreate only runs the default startup.
 */
package com.zensario.zennotes;

import android.app.Application;

public class ZenNotesApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
