/*
 * Process entry point. It initializes Firebase first, then installs CrashReportHandler for
 * uncaught exceptions on every thread that has no handler of its own.
 */
package com.valnebex.master;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class MyApplication extends Application {
    public static final int defaultFlags = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
    }
}
