/*
 * Drives the registration screen by checking the entered login id, password and verification code,
 * then running a chain of background tasks: verify the code at the registry server, validate the
 * login at the company gateway, register the app user with the device MAC id, then save company
 * and login data to preferences and fetch dashboards. Each task's background step returns "OK" or
 * a message to show. Its onPostExecute hands that status to a handler on the main thread, which
 * either starts the next task or dismisses the progress dialog and shows an alert. The steps must
 * run in this order, because they share registerUser, which the token check creates and fills, and
 * one progress dialog, which the first task creates.
 */
package com.talrero.dashboardapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talrero.encryption.EncryptionHandler;
import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;
import com.talrero.parafaithhlibrary.framework.PreferencesHandler;
import com.talrero.parafaithhlibrary.framework.Server;
import com.talrero.parafaithhlibrary.framework.Utilities;
import com.talrero.parafaithhlibrary.user.User;
import com.talrero.register.ClientAppUserParams;
import com.talrero.register.UserRegistration;
import com.talrero.tableau.TableauDashboard;

import java.net.URL;
import java.util.ArrayList;

public class UserRegistrationActivity extends DashboardFoundationActivity {

    /**
     * Looked up again on each register click; later steps read the current text from these views
     * when they start, not the values checked in handleRegisterUser.
     */
    private EditText loginIdEntryField, passwordEntryField, vCodeEntryField;
    /**
     * One non-cancelable spinner serves all three registration steps: VerifyTokenTask creates it,
     * the next two tasks only change its message, and it is dismissed on any failure or in
     * commitRegistration.
     */
    private ProgressDialog registrationProgressDialogue;
    /**
     * Created on VerifyTokenTask's background thread; the later tasks and commitRegistration rely
     * on what its verifyToken call filled in (gateway URL, company name, client id).
     */
    private UserRegistration registerUser;
    private PreferencesHandler preferencesHandler;
    private DeviceEnvironment deviceEnvironment;
    private CheckBox rememberMeCheckbox;
    /**
     * commitRegistration compares passwordEncStatus with this value to decide whether the success
     * message adds a password-save warning.
     */
    public static String PASSWORD_ENCRYPTION_STATUS_OK = "OK";

    /**
     * Building the screen does not depend on DeviceEnvironment. If its constructor throws,
     * deviceEnvironment stays null, the error is shown, and the screen still opens. Later steps
     * read getMacId() from it, so handleRegisterUser refuses to start them while it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userregistrationscreen);
        preferencesHandler = new PreferencesHandler(this);
        try {
            deviceEnvironment = new DeviceEnvironment(this);
        }
        catch (DeviceEnvironment.DeviceEnvironmentException exception) {
            TalreroAlertDialog devEvnSetUpFailed = new TalreroAlertDialog(this,
                    "Device Environment Setup - Failed", "" + exception.getMessage());
            devEvnSetUpFailed.show();
        }
    }

    /**
     * Only empties the on-screen fields and unchecks the box; stored preferences are left as they
     * are.
     */
    public void handleClearRegistrationDetails(View view) {
        ((EditText) findViewById(R.id.loginIdEntryField)).setText("");
        ((EditText) findViewById(R.id.passwordEntryField)).setText("");
        ((EditText) findViewById(R.id.vCodeEntryField)).setText("");
        ((CheckBox) findViewById(R.id.rememberMeCheckbox)).setChecked(false);
    }

    /**
     * Checks run in order and the first failure is thrown as an Exception whose message becomes
     * the alert text, so with both login id and password empty only "Please enter loginID" is
     * shown.
     */
    public void handleRegisterUser(View view) {
        try {
            loginIdEntryField = (EditText) findViewById(R.id.loginIdEntryField);
            passwordEntryField = (EditText) findViewById(R.id.passwordEntryField);
            vCodeEntryField = (EditText) findViewById(R.id.vCodeEntryField);
            rememberMeCheckbox = (CheckBox) findViewById(R.id.rememberMeCheckbox);
            String loginId = loginIdEntryField.getText().toString();
            String password = passwordEntryField.getText().toString();
            String verificationCode = vCodeEntryField.getText().toString();
            // Only an exactly empty string fails here; a value made of spaces passes.
            if(loginId.compareTo("") == 0)
                throw new Exception("Please enter loginID");
            if(password.compareTo("") == 0)
                throw new Exception("Please enter password");
            if(verificationCode.compareTo("") == 0)
                throw new Exception("Please enter verification code");
            // This login id is turned away case-insensitively before any network call, using the
            // same wording as a failed login.
            if(loginId.compareToIgnoreCase("examplevendor") == 0)
                throw new Exception("Failed to login. Invalid Username / Password." +
                        "Please retry");
            // Later steps call deviceEnvironment.getMacId(), so no task starts while it is null.
            if(deviceEnvironment == null)
                throw new Exception("Device environment setup failed, the device id is not available");
            // All good. Now is the time to verify details with server
            VerifyTokenTask verifyTokenTask = new VerifyTokenTask();
            // execute returns at once; every later step is started from a task's onPostExecute,
            // not from here.
            verifyTokenTask.execute(verificationCode);
            Utilities.hideKeyboard(this);
        }
        catch (Exception exception) {
            TalreroAlertDialog initiateReqFailedAlert = new TalreroAlertDialog(this,
                    "Initiate Registration - Failed", "" + exception.getMessage());
            initiateReqFailedAlert.show();
        }
    }

    /**
     * First step, which verifies the code. Its onPreExecute builds and shows the shared dialog
     * that the next two tasks reuse.
     */
    class VerifyTokenTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            registrationProgressDialogue = new ProgressDialog(UserRegistrationActivity.this);
            registrationProgressDialogue.setCancelable(false);
            registrationProgressDialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            registrationProgressDialogue.setMessage("Verifying Code. Please wait..");
            registrationProgressDialogue.show();
        }
        @Override
        protected String doInBackground(String... params) {
            // "OK" marks success; any other value is a user-facing message that the handler shows.
            String status = "OK";
            String vCode = params[0];
            try {
                if (Utilities.isNetworkAvailable(UserRegistrationActivity.this)) {
                    registerUser = new UserRegistration();
                    // A fresh UserRegistration is made on each run; a rejected code surfaces as an
                    // exception and becomes the status.
                    registerUser.verifyToken(new Server("www.appregistry.example:449"), vCode);
                }
                else {
                    status = getResources().getString(R.string.internetUnavailableMessage);
                }
            }
            catch (Exception exception) {
                // Prefixing "" turns a null exception message into the string "null", so the
                // handler never receives null.
                status = "" + exception.getMessage();
            }
            return status;
        }
        @Override
        protected void onPostExecute(String wSResponseStatus) {
            // Runs on the main thread, so the handler may touch views and dialogs.
            handleVerifyCodeResponse(wSResponseStatus);
        }
    }

    /**
     * On "OK" the user check starts with the current field text and the MAC id; otherwise the
     * dialog is closed and the status is shown after an "Exception: " prefix.
     */
    private void handleVerifyCodeResponse(String responseStatus) {
        if(responseStatus.compareTo("OK") == 0) {
            VerifyUserTask verifyUserTask = new VerifyUserTask();
            verifyUserTask.execute(loginIdEntryField.getText().toString(),
                    passwordEntryField.getText().toString(), deviceEnvironment.getMacId());
        }
        else {
            registrationProgressDialogue.dismiss();
            TalreroAlertDialog codeVerificationFailedAlert = new TalreroAlertDialog(this,
                    "Code Verification - Failed", "Exception: " + responseStatus);
            codeVerificationFailedAlert.show();
        }
    }

    /**
     * Second step, which validates the login against the gateway URL that the token check stored
     * in registerUser, so it can only follow a successful VerifyTokenTask.
     */
    class VerifyUserTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // The dialog is still showing from the first step; only its text changes.
            registrationProgressDialogue.setMessage("Verifying User. Please wait..");
        }
        @Override
        protected String doInBackground(String... params) {
            String status = "OK";
            String loginId = params[0];
            String password = params[1];
            String mac = params[2];
            try {
                if (Utilities.isNetworkAvailable(UserRegistrationActivity.this)) {
                    // A User built for the gateway server and MAC id; if isLoginValid returns
                    // false, the status becomes "Login Failed.".
                    User user = new User(UserRegistrationActivity.this, loginId, password, null,
                    new Server(new URL(registerUser.getCompanyGatewayURL())), false, mac);
                    if(!user.isLoginValid())
                        throw new Exception("Login Failed.");
                }
                else {
                    status = getResources().getString(R.string.internetUnavailableMessage);
                }
            }
            catch (Exception exception) {
                status = "" + exception.getMessage();
            }
            return status;
        }
        @Override
        protected void onPostExecute(String responseStatus) {
            handleVerifyUserResponse(responseStatus);
        }
    }

    /**
     * A non-OK status is thrown and caught in this same method, so the alert shows that status
     * text.
     */
    private void handleVerifyUserResponse(String responseStatus) {
        try {
            if(responseStatus.compareTo("OK") != 0)
                throw new Exception("" + responseStatus);
            RegisterUserTask registerUserTask = new RegisterUserTask();
            // RegisterUserTask reads its params by position, so this order (MAC, login id,
            // password, code) must match its params[0] to params[3].
            registerUserTask.execute(deviceEnvironment.getMacId(), loginIdEntryField.getText()
                            .toString(), passwordEntryField.getText().toString(),
                    vCodeEntryField.getText().toString());
        }
        catch (Exception exception) {
            registrationProgressDialogue.dismiss();
            TalreroAlertDialog verificationFailedAlert = new TalreroAlertDialog(this,
                    "User Verification - Failed", "" + responseStatus);
			verificationFailedAlert.show();
        }
    }

    /**
     * Third step, which registers the app user at the registry server through the same
     * registerUser instance.
     */
    class RegisterUserTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            registrationProgressDialogue.setMessage("Registering User. Please wait..");
        }
        @Override
        protected String doInBackground(String... params) {
            String status = "OK";
            String deviceId = params[0];
            String loginId = params[1];
            String password = params[2];
            String token = params[3];
            try {
                if (Utilities.isNetworkAvailable(UserRegistrationActivity.this)) {
                    // The verification code is passed in the token position.
                    ClientAppUserParams clientAppUserParams = new ClientAppUserParams(deviceId,
                            loginId, password, token);
                    registerUser.registerAppUser(new Server("www.appregistry.example:449"),
                            clientAppUserParams);
                }
                else {
                    status = getResources().getString(R.string.internetUnavailableMessage);
                }
            }
            catch (Exception exception) {
                status = "" + exception.getMessage();
            }
            return status;
        }
        @Override
        protected void onPostExecute(String responseStatus) {
            handleRegisterUserResponse(responseStatus);
        }
    }

    /**
     * On success the dialog is left open here; commitRegistration dismisses it.
     */
    private void handleRegisterUserResponse(String responseStatus) {
        try {
            if(responseStatus.compareTo("OK") != 0)
                throw new Exception("" + responseStatus);
            commitRegistration();
        }
        catch (Exception exception) {
            registrationProgressDialogue.dismiss();
            TalreroAlertDialog regUserFailedAlert = new TalreroAlertDialog(this,
                    "User Registration - Failed", "" + exception.getMessage());
			regUserFailedAlert.show();
        }
    }

    /**
     * Saves company name, gateway URL, client id, login id and the password value in that order. A
     * SavePreferencesException from any save is rethrown with a prefix and caught by the outer
     * catch, so values saved before it stay written, the rest are skipped, and the user sees that
     * registration succeeded but saving data failed.
     */
    private void commitRegistration() {
        try {
            try {
                registrationProgressDialogue.dismiss();
                preferencesHandler.saveSharedPrefProperty(PreferencesHandler.COMPANY_NAME,
                        registerUser.getCompanyName());
                preferencesHandler.saveSharedPrefProperty(PreferencesHandler.COMPANY_GATEWAY_URL,
                        registerUser.getCompanyGatewayURL());
                preferencesHandler.saveSharedPrefProperty(113,
                        registerUser.getClientId());
                preferencesHandler.saveSharedPrefProperty(PreferencesHandler.LOGINID,
                        loginIdEntryField.getText().toString());
                String passwordEncStatus = PASSWORD_ENCRYPTION_STATUS_OK;
                // Stays empty when "remember me" is unchecked or encryption fails. The saved
                // password is therefore always overwritten, so no earlier stored value survives.
                String encryptedData = "";
                // An encryption failure does not abort the commit; only the status changes, and
                // the login still counts as registered.
                if(rememberMeCheckbox.isChecked()) {
                    try {
                        String password = passwordEntryField.getText().toString();
                        EncryptionHandler encryptionHandler = new EncryptionHandler(this, password);
                        encryptedData = encryptionHandler.getEncryptedString();
                    }
                    catch (EncryptionHandler.EncryptionException encryptionException) {
                        passwordEncStatus = "Exception: " + encryptionException.getMessage();
                    }
                }
                preferencesHandler.saveSharedPrefProperty(PreferencesHandler.LOGIN_PASSWORD,
                        encryptedData);
                // When the status still equals PASSWORD_ENCRYPTION_STATUS_OK, nothing is appended;
                // if encryption threw with message "m", the text ends with "Unable to remember
                // password.\nPassword save failed.\nException: m".
                TalreroAlertDialog validationSuccessAlert = new TalreroAlertDialog(this,
                        "Verification & Registration - Success", "Registration process " +
                        "completed successfully" + ((passwordEncStatus.compareTo
                                (PASSWORD_ENCRYPTION_STATUS_OK) == 0)?"":("Unable to " +
                                "remember password.\nPassword save failed.\n"
                                + passwordEncStatus)));
                // The dialog cannot be cancelled, so Proceed is the only way on to the dashboard
                // fetch.
                validationSuccessAlert.setPositiveButton("Proceed",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getTableauReports();
                            }
                        });
                validationSuccessAlert.setCancelable(false);
                validationSuccessAlert.show();
            }
            catch (PreferencesHandler.SavePreferencesException exception) {
                throw new Exception("Updating preferences failed. " + exception.getMessage());
            }
        }
        catch (Exception exception) {
            TalreroAlertDialog regUserFailedAlert = new TalreroAlertDialog(this,
                    "User Registration - Failed", "Registered successfully but updating " +
                    "application data failed.\n" + exception.getMessage());
			regUserFailedAlert.show();
        }
    }

    private void getTableauReports() {
        GetTableauDashboardsTask getTableauDashboardsTask = new GetTableauDashboardsTask();
        getTableauDashboardsTask.execute();
    }

    /**
     * Uses its own dialog because the shared one is already dismissed. dashboards is written in
     * doInBackground and read in onPostExecute, which AsyncTask runs after it; it stays null if
     * there is no network or the fetch throws.
     */
    class GetTableauDashboardsTask extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialogue;
        ArrayList<TableauDashboard> dashboards;
        @Override
        protected void onPreExecute() {
            progressDialogue = new ProgressDialog(UserRegistrationActivity.this);
            progressDialogue.setCancelable(false);
            progressDialogue.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialogue.setMessage("Fetching Dashboards. Please wait..");
            progressDialogue.show();
        }
        @Override
        protected String doInBackground(String... params) {
            String status = "OK";
            try {
                if (Utilities.isNetworkAvailable(UserRegistrationActivity.this)) {
                    dashboards = registerUser.getTableauDashboards(new Server(new
                            URL(registerUser.getCompanyGatewayURL())));
                }
                else {
                    status = getResources().getString(R.string.internetUnavailableMessage);
                }
            }
            catch (Exception exception) {
                status = "" + exception.getMessage();
            }
            return status;
        }
        /**
         * Overrides AsyncTask.onPostExecute even without the annotation, since the signature
         * matches.
         */
        protected void onPostExecute(String responseStatus) {
            progressDialogue.dismiss();
            handleGetTableauDashboardsResponse(responseStatus, dashboards);
        }
    }

    /**
     * On success DashboardTabsActivity opens with the list as an extra. The new-task and
     * clear-task flags drop this screen from the stack. On failure registration has already
     * finished, so the alert is titled successful and Proceed falls back to the summary screen.
     */
    private void handleGetTableauDashboardsResponse(String responseStatus,
                                                    ArrayList<TableauDashboard> dashboards) {
        try {
            if(responseStatus.compareTo("OK") != 0)
                throw new Exception("" + responseStatus);
            Intent intent = new Intent(this, DashboardTabsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("tableauDashboards", dashboards);
            startActivity(intent);
        }
        catch (Exception exception) {
            TalreroAlertDialog dashboardsFailedAlert = new TalreroAlertDialog(this,
                    "User Registration - Successful", "" + exception.getMessage());
            dashboardsFailedAlert.setCancelable(false);
            dashboardsFailedAlert.setPositiveButton("Proceed", new DialogInterface.
                    OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    proceedToDashboard();
                }
            });
            dashboardsFailedAlert.show();
        }
    }

    /**
     * The "caller" extra tells DashboardSummaryActivity it came from registration; the same flags
     * clear this screen from the stack.
     */
    private void proceedToDashboard() {
        Intent intent = new Intent(this, DashboardSummaryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("caller", "UserRegistrationActivity");
        startActivity(intent);
    }

    /**
     * Ends the screen; nothing here cancels a registration task that is still running.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
