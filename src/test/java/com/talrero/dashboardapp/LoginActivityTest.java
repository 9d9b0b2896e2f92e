/*
 * Robolectric tests for LoginActivity on a registered device. A remembered encrypted password
 * fills the form and logs in to the tabs screen with two dashboards. A different user typed in
 * gets dashboard links and pages signed for that user. A wrong or empty password keeps the user on
 * the login screen with a dialog.
 */
package com.talrero.dashboardapp;

import android.content.Intent;
import android.widget.EditText;

import com.talrero.encryption.EncryptionHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.talrero.dashboardapp.AppTestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void registeredUserLogsInWithTheRememberedPassword() throws Exception {
        PreferencesHandler preferences = registerDevice();
        // Built but not set up; it serves only as the context that EncryptionHandler needs.
        LoginActivity probe = Robolectric.buildActivity(LoginActivity.class).get();
        // Key 118 holds the encrypted remembered password. It is stored before the real login
        // screen is created, so that screen's fields are filled from it.
        preferences.saveSharedPrefProperty(118, new EncryptionHandler(probe, PASSWORD).getEncryptedString());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText loginId = (EditText) login.findViewById(R.id.loginIdEntryField);
        EditText password = (EditText) login.findViewById(R.id.passwordEntryField);
        // Both fields are prefilled from the preferences.
        assertEquals(USER, loginId.getText().toString());
        assertEquals(PASSWORD, password.getText().toString());
        click(login, "Login");
        Intent tabs = waitForStart(login);
        assertEquals(DashboardTabsActivity.class.getName(), tabs.getComponent().getClassName());
        // The dashboard list the server returned reaches the tabs screen as a Serializable extra.
        assertEquals(2, ((ArrayList<?>) tabs.getSerializableExtra("tableauDashboards")).size());
    }

    @Test
    public void anotherUserOfTheDeviceGetsDashboardsSignedForThatUser() throws Exception {
        registerDevice();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginIdEntryField)).setText("devon.park");
        ((EditText) login.findViewById(R.id.passwordEntryField)).setText("Tickets!88");
        click(login, "Login");
        // The tabs activity is built from the started intent, so the test follows the same extras
        // the app passed.
        DashboardTabsActivity tabs = Robolectric.buildActivity(DashboardTabsActivity.class, waitForStart(login)).setup().get();
        String url = DashboardTabsActivityTest.loadedUrl(tabs, null);
        assertTrue(url, url.endsWith("&user=devon.park"));
        try (java.io.InputStream page = new java.net.URL(url).openStream()) {
            // The page served for the link names the typed login id, so the link was signed for
            // that user and not for the registered one.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Signed in as devon.park"));
        }
    }

    @Test
    public void wrongOrMissingPasswordStaysOnTheScreen() throws Exception {
        registerDevice();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = (EditText) login.findViewById(R.id.passwordEntryField);
        password.setText("wrong");
        click(login, "Login");
        // waitForAlert waits for an alert newer than the last one it returned, so the second
        // dialog with the same title can be told apart.
        assertEquals("Login Failed.", message(waitForAlert("Login - Failed")));
        password.setText("");
        click(login, "Login");
        assertEquals("Please enter password", message(waitForAlert("Login - Failed")));
        // Neither attempt starts another screen.
        assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
    }
}
