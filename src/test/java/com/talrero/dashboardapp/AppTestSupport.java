package com.talrero.dashboardapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: waiting for background calls, dialogs, a registered device. */
public class AppTestSupport {
    public static final String CODE = "TRQ-58213", USER = "mara.quinn", PASSWORD = "Harbor#2024";
    public static final String GATEWAY = "http://gateway.example:449/gateway";

    /** Runs the main looper until the condition holds (AsyncTasks call the stand-in meanwhile). */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static AlertDialog lastAlert;

    /** Waits for a new alert with this title. */
    public static AlertDialog waitForAlert(String title) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != lastAlert
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return lastAlert = ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the view showing this text, as a user would. */
    public static void click(Activity activity, String text) {
        java.util.ArrayList<android.view.View> views = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no view shows " + text, views.size() > 0);
        views.get(0).performClick();
    }

    public static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    public static Intent waitForStart(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Saves what registration leaves behind, and logs in once so that the gateway's settings are saved too. */
    public static PreferencesHandler registerDevice() throws Exception {
        StandInServer.startShared();
        // FileProvider keeps the roots it found for the whole JVM; each test has other directories.
        java.lang.reflect.Field providerRoots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        providerRoots.setAccessible(true);
        ((java.util.Map<?, ?>) providerRoots.get(null)).clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferencesHandler preferences = new PreferencesHandler(activity);
        preferences.saveSharedPrefProperty(0, USER);
        preferences.saveSharedPrefProperty(113, "3001");
        preferences.saveSharedPrefProperty(114, "Lakeshore Family Fun Centers");
        preferences.saveSharedPrefProperty(115, GATEWAY);
        new com.talrero.parafaithhlibrary.user.User(activity, USER, PASSWORD, null,
                new com.talrero.parafaithhlibrary.framework.Server(new java.net.URL(GATEWAY)), false, "MAC");
        return preferences;
    }
}
