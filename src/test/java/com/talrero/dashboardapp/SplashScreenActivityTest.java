/*
 * Robolectric tests for SplashScreenActivity's version check against the shared StandInServer. A
 * published version no newer than the app leads to the welcome screen, or to login once key 113 is
 * saved. A newer published version shows an update prompt. An unreachable server shows a failure
 * dialog whose button closes the app.
 */
package com.talrero.dashboardapp;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static com.talrero.dashboardapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    @BeforeClass
    public static void startStandIn() {
        StandInServer.startShared();
    }

    private static SplashScreenActivity launch() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    @Test
    public void publishedVersionNotNewerOpensWelcomeThenLoginOnceRegistered() throws Exception {
        SplashScreenActivity splash = launch();
        Intent next = waitForStart(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The welcome screen clears the task, so back cannot return to the splash.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Saving key 113, as registerDevice does, is what makes the splash screen treat the device
        // as registered.
        new PreferencesHandler(splash).saveSharedPrefProperty(113, "3001");
        assertEquals(LoginActivity.class.getName(), waitForStart(launch()).getComponent().getClassName());
    }

    @Test
    public void newerPublishedVersionShowsTheUpdatePrompt() {
        // startShared returns the running server, whose data the test edits in place.
        JsonObject apps = StandInServer.startShared().data().getAsJsonObject("apps");
        apps.addProperty("Talrero Dashboard", 2);
        try {
            SplashScreenActivity splash = launch();
            assertTrue(message(waitForAlert("Update Available")).contains("Talrero Dashboard"));
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            // All tests share the server, so the published version is put back to 1.
            apps.addProperty("Talrero Dashboard", 1);
        }
    }

    @Test
    public void failedVersionCheckOffersOnlyToCloseTheApp() {
        // Stopping the shared server makes the version check fail.
        StandInServer.startShared().stop();
        try {
            SplashScreenActivity splash = launch();
            AlertDialog failed = waitForAlert("APK Validation - Failed");
            failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil(splash::isFinishing);
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            // Restarted so that later tests find the server running.
            StandInServer.startShared();
        }
    }
}
