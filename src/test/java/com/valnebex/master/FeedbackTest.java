/*
 * Checks that the app's uncaught-exception handler kills the process, exits with status 1 and
 * opens FeedbackActivity showing the stack trace. Its submit and cancel buttons each finish that
 * activity.
 */
package com.valnebex.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

public class FeedbackTest extends AppTestBase {
    @Test
    public void uncaughtExceptionOpensFeedbackWithTheStackTrace() {
        SecurityManager previous = System.getSecurityManager();
        // The handler ends the process; here its System.exit is refused instead.
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission lets this manager be installed and later replaced
            // without blocking anything else the test does.
            @Override
            public void checkPermission(Permission permission) {
            }

            // The message records the exit status, so the catch below can check that it was 1.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // installedHandler was captured before the base setup cleared the default handler, so
            // it is the app's own handler.
            installedHandler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the handler returned");
        } catch (SecurityException expected) {
            assertEquals("exit 1", expected.getMessage());
        } finally {
            // The previous manager is restored in finally, so later tests run without the refusing
            // manager.
            System.setSecurityManager(previous);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());

        // Both activities are built from the same captured intent, so each receives the same
        // trace.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        assertTrue(text(feedback, R.id.issue_edit).startsWith("java.lang.IllegalStateException: boom"));
        feedback.findViewById(R.id.submit_button).performClick();
        assertTrue(feedback.isFinishing());
        FeedbackActivity cancelled = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
    }
}
