/*
 * Installed as an uncaught-exception handler, it formats the crashing Throwable as a stack-trace
 * string, passes it to FeedbackActivity in an Intent extra, and then ends the process. It keeps
 * only the application, which is the Context that starts the activity.
 */
package com.valnebex.master;

import android.content.Intent;
import android.util.Log;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    public final MyApplication application;

    public CrashReportHandler(MyApplication myApplication) {
        this.application = myApplication;
    }

    // Opens the feedback screen with the stack trace, then ends the process.
    @Override
    public final void uncaughtException(Thread thread, Throwable th) {
        Intent intent = new Intent(this.application, FeedbackActivity.class);
        intent.putExtra("stack_trace", Log.getStackTraceString(th));
        // Android requires NEW_TASK when an activity is started from a non-Activity Context such
        // as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.application.startActivity(intent);
        // System.exit(1) follows killProcess as a second way to end the process with a non-zero
        // status.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
}
