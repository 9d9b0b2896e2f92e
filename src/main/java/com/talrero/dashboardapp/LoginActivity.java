/*
 * Runs the login screen: onCreate fills the fields from the saved preferences, handleLogin checks
 * them and starts a LoginTask, and the task's onPostExecute passes its results to
 * handleLoginResponse, which chooses the next screen. The task runs on a background thread with
 * four string parameters in a fixed order (login id, password, MAC id, gateway URL), which
 * doInBackground reads by index. Every failure shown here ends in an alert, and each next screen
 * replaces the whole task stack.
 */
package com.talrero.dashboardapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talrero.encryption.EncryptionHandler;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.user.User;
import com.talrero.register.UserRegistration;
import com.talrero.tableau.TableauDashboard;

import java.net.URL;
import java.util.ArrayList;

/**
 * Logs a registered device's user in at the company gateway saved at registration, then opens the
 * dashboards.
 */
public class LoginActivity extends DashboardFoundationActivity {

    private EditText loginIdEntryField, passwordEntryField;
    private PreferencesHandler preferencesHandler;
    /**
     * Built in onCreate; its MAC id becomes the third LoginTask parameter.
     */
    private DeviceEnvironment deviceEnvironment;

    /**
     * Shows the saved login id and, when registration remembered it, the decrypted password.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginscreen);
        preferencesHandler = new PreferencesHandler(this);
        loginIdEntryField = (EditText) findViewById(R.id.loginIdEntryField);
        passwordEntryField = (EditText) findViewById(R.id.passwordEntryField);
        // A failing step skips everything after it: if the device can't be read, neither the saved
        // login id nor the password is shown, and the alert carries the reason.
        try {
            deviceEnvironment = new DeviceEnvironment(this);
            loginIdEntryField.setText(preferencesHandler.getSharedPreferenceValue(PreferencesHandler.LOGINID));
            String encryptedPassword = preferencesHandler.getSharedPreferenceValue(PreferencesHandler.LOGIN_PASSWORD);
            // An empty saved value means no password was remembered, so the field stays empty.
            if (encryptedPassword.compareTo("") != 0) {
                passwordEntryField.setText(new EncryptionHandler(this, encryptedPassword)
                        .getDecryptedString());
            }
        }
        catch (Exception exception) {
            TalreroAlertDialog loginSetUpFailed = new TalreroAlertDialog(this,
                    "Login Setup - Failed", "" + exception.getMessage());
            loginSetUpFailed.show();
        }
    }

    public void handleLogin(View view) {
        try {
            String loginId = loginIdEntryField.getText().toString();
            String password = passwordEntryField.getText().toString();
            // Empty fields stop here with the message as the alert text, and no task is started.
            if(loginId.compareTo("") == 0)
                throw new Exception("Please enter loginID");
            if(password.compareTo("") == 0)
                throw new Exception("Please enter password");
            // The order of these four values is the one doInBackground reads: params[0] login id,
            // params[1] password, params[2] MAC id, params[3] the gateway URL saved at
            // registration.
            new LoginTask().execute(loginId, password, deviceEnvironment.getMacId(),
                    preferencesHandler.getSharedPreferenceValue(PreferencesHandler.COMPANY_GATEWAY_URL));
            // Runs right after the task is queued, so the keyboard closes while the progress
            // spinner shows.
            Utilities.hideKeyboard(this);
        }
        catch (Exception exception) {
            TalreroAlertDialog loginFailedAlert = new TalreroAlertDialog(this,
                    "Login - Failed", "" + exception.getMessage());
            loginFailedAlert.show();
        }
    }

    /**
     * Validates the user, then fetches the dashboards. dashboards stays null when that fetch
     * fails after a valid login, whose message is then in dashboardsStatus.
     */
    class LoginTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialogue;
        /**
         * Written on the background thread in doInBackground and read by onPostExecute on the UI
         * thread.
         */
        ArrayList<TableauDashboard> dashboards;
        /**
         * Starts as OK, so a failed login or a missing network leaves it OK, and
         * handleLoginResponse then decides on the login status alone.
         */
        String dashboardsStatus = "OK";

        @Override
        protected void onPreExecute() {
            progressDialogue = new ProgressDialog(LoginActivity.this);
            // Not cancelable, so the user can't act on the screen until onPostExecute dismisses
            // it.
            progressDialogue.setCancelable(false);
            progressDialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialogue.setMessage("Verifying User. Please wait..");
            progressDialogue.show();
        }
        @Override
        protected String doInBackground(String... params) {
            // OK means the login was valid; any other value is the message shown in the failure
            // alert, such as the internet-unavailable text from the resources.
            String status = "OK";
            try {
                if (Utilities.isNetworkAvailable(LoginActivity.this)) {
                    User user = new User(LoginActivity.this, params[0], params[1], null,
                            new Server(new URL(params[3])), false, params[2]);
                    if(!user.isLoginValid())
                        throw new Exception("Login Failed.");
                    // The dashboards read the saved login id.
                    preferencesHandler.saveSharedPrefProperty(PreferencesHandler.LOGINID, params[0]);
                    // A separate try keeps a failed dashboard fetch from marking the login itself
                    // as failed; only dashboardsStatus takes its message.
                    try {
                        dashboards = new UserRegistration().getTableauDashboards(
                                new Server(new URL(params[3])));
                    }
                    catch (Exception exception) {
                        dashboardsStatus = "" + exception.getMessage();
                    }
                }
                else {
                    status = getResources().getString(R.string.internetUnavailableMessage);
                }
            }
            catch (Exception exception) {
                // Concatenating with "" turns a missing message into the text "null" instead of
                // throwing.
                status = "" + exception.getMessage();
            }
            return status;
        }
        @Override
        protected void onPostExecute(String responseStatus) {
            progressDialogue.dismiss();
            handleLoginResponse(responseStatus, dashboardsStatus, dashboards);
        }
    }

    /**
     * A valid login whose dashboards can't be fetched is offered the summary screen instead, as
     * registration does.
     */
    private void handleLoginResponse(String responseStatus, String dashboardsStatus,
                                     ArrayList<TableauDashboard> dashboards) {
        // Three outcomes: a failed login shows its message; a valid login with a failed dashboard
        // fetch shows that message with a Proceed button to the summary screen; otherwise the
        // fetched list goes to the tabs screen.
        if(responseStatus.compareTo("OK") != 0) {
            TalreroAlertDialog loginFailedAlert = new TalreroAlertDialog(this,
                    "Login - Failed", responseStatus);
            loginFailedAlert.show();
        }
        else if(dashboardsStatus.compareTo("OK") != 0) {
            TalreroAlertDialog dashboardsFailedAlert = new TalreroAlertDialog(this,
                    "Login - Successful", dashboardsStatus);
            // Not cancelable, so the only way out is Proceed to the summary screen.
            dashboardsFailedAlert.setCancelable(false);
            dashboardsFailedAlert.setPositiveButton("Proceed", new DialogInterface.
                    OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openScreen(new Intent(LoginActivity.this, DashboardSummaryActivity.class)
                            .putExtra("caller", "LoginActivity"));
                }
            });
            dashboardsFailedAlert.show();
        }
        else {
            // The list travels as a Serializable extra under the key tableauDashboards.
            openScreen(new Intent(this, DashboardTabsActivity.class)
                    .putExtra("tableauDashboards", dashboards));
        }
    }

    private void openScreen(Intent intent) {
        // NEW_TASK with CLEAR_TASK removes this login screen and everything below it, so back from
        // the next screen doesn't return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
