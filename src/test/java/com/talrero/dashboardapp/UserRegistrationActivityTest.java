package com.talrero.dashboardapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talrero.encryption.EncryptionHandler;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import standin.StandInServer;

import static com.talrero.dashboardapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserRegistrationActivityTest {
    @BeforeClass
    public static void startStandIn() {
        StandInServer.startShared();
    }

    /**
     * Each call builds a new activity, so nothing from an earlier attempt carries over.
     */
    private static UserRegistrationActivity enter(String loginId, String password, String code) {
        UserRegistrationActivity activity = Robolectric.buildActivity(UserRegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginIdEntryField)).setText(loginId);
        ((EditText) activity.findViewById(R.id.passwordEntryField)).setText(password);
        ((EditText) activity.findViewById(R.id.vCodeEntryField)).setText(code);
        return activity;
    }

    @Test
    public void newUserRegistersFromTheWelcomeScreenAndReachesTheDashboards() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView welcomeText = (TextView) welcome.findViewById(R.id.labelWelcomeText);
        assertEquals(welcome.getString(R.string.pleaseRegisterMessage), welcomeText.getText().toString());
        // The welcome label shows the please-register message, and tapping it starts the
        // registration screen.
        welcomeText.performClick();
        Intent registration = shadowOf(welcome).getNextStartedActivity();
        assertEquals(UserRegistrationActivity.class.getName(), registration.getComponent().getClassName());

        UserRegistrationActivity activity = enter(USER, PASSWORD, CODE);
        ((CheckBox) activity.findViewById(R.id.rememberMeCheckbox)).setChecked(true);
        click(activity, "Register");
        AlertDialog success = waitForAlert("Verification & Registration - Success");
        assertEquals("Registration process completed successfully", message(success));

        // Registration leaves the login at id 0, the company name at 114, the gateway at 115 and
        // the password at 118 in encrypted form, which EncryptionHandler decrypts back to the
        // entered password.
        PreferencesHandler preferences = new PreferencesHandler(activity);
        assertEquals(USER, preferences.getSharedPreferenceValue(0));
        assertFalse(preferences.getSharedPreferenceValue(113).isEmpty());
        assertEquals("Lakeshore Family Fun Centers", preferences.getSharedPreferenceValue(114));
        assertEquals(GATEWAY, preferences.getSharedPreferenceValue(115));
        String savedPassword = preferences.getSharedPreferenceValue(118);
        assertNotEquals(PASSWORD, savedPassword);
        assertEquals(PASSWORD, new EncryptionHandler(activity, savedPassword).getDecryptedString());

        // Confirming the success alert opens the dashboard tabs with two dashboards in the
        // tableauDashboards extra.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent tabs = waitForStart(activity);
        assertEquals(DashboardTabsActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) tabs.getSerializableExtra("tableauDashboards")).size());
    }

    @Test
    public void inputChecksAndRefusalsShowTheirFailure() {
        // Each row holds login, password, code and the expected message; all four fail under the
        // same Initiate Registration title.
        String[][] refused = {{"", PASSWORD, CODE, "Please enter loginID"}, {USER, "", CODE, "Please enter password"},
                {USER, PASSWORD, "", "Please enter verification code"},
                {"ExampleVendor", PASSWORD, CODE, "Failed to login. Invalid Username / Password.Please retry"}};
        for (String[] entry : refused) {
            click(enter(entry[0], entry[1], entry[2]), "Register");
            assertEquals(entry[3], message(waitForAlert("Initiate Registration - Failed")));
        }
        // A wrong code and a wrong password pass the input checks and fail at later verification
        // steps, each under its own title.
        click(enter(USER, PASSWORD, "WRONG-1"), "Register");
        assertTrue(message(waitForAlert("Code Verification - Failed")).contains("Invalid verification code"));
        click(enter(USER, "wrong", CODE), "Register");
        assertEquals("Login Failed.", message(waitForAlert("User Verification - Failed")));

        UserRegistrationActivity activity = enter(USER, PASSWORD, CODE);
        ((CheckBox) activity.findViewById(R.id.rememberMeCheckbox)).setChecked(true);
        // Clear empties all three fields and unticks remember me.
        click(activity, "Clear");
        for (int id : new int[] {R.id.loginIdEntryField, R.id.passwordEntryField, R.id.vCodeEntryField}) {
            assertEquals("", ((EditText) activity.findViewById(id)).getText().toString());
        }
        assertFalse(((CheckBox) activity.findViewById(R.id.rememberMeCheckbox)).isChecked());

        // The connection info is replaced by one with no MAC address; the next activity reports
        // the failed device setup as it starts, and Register then refuses for the missing device
        // id.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo noMac = wifi.getConnectionInfo();
        shadowOf(noMac).setMacAddress(null);
        shadowOf(wifi).setConnectionInfo(noMac);
        activity = enter(USER, PASSWORD, CODE);
        assertTrue(message(waitForAlert("Device Environment Setup - Failed")).contains("MAC address not available"));
        click(activity, "Register");
        assertEquals("Device environment setup failed, the device id is not available",
                message(waitForAlert("Initiate Registration - Failed")));
    }
}
