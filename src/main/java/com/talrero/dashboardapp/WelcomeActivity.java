/*
 * Shows a registration prompt, and tapping it opens UserRegistrationActivity in a fresh task.
 * During creation it reads the device's MAC id and, when that id is 13 characters long, stores app
 * id 1 through DeviceEnvironment. If setting up the environment fails, an alert is shown instead
 * and the prompt is never made clickable.
 */
package com.talrero.dashboardapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrero.parafaithhlibrary.framework.DeviceEnvironment;
import com.talrero.parafaithhlibrary.framework.TalreroAlertDialog;

/**
 * Display welcome message and prompt the user to register.
 */
public class WelcomeActivity extends DashboardFoundationActivity {

    private DeviceEnvironment deviceEnvironment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcomescreen);
        try {
            deviceEnvironment = new DeviceEnvironment(this);
            int appId = 0;
            // Devices with a 13 character MAC id get app id 1
            if(deviceEnvironment.getMacId().length() == 13) {
                appId = 1;
                deviceEnvironment.setAppId(appId, WelcomeActivity.this);
            }
            TextView welcomeView = (TextView)findViewById(R.id.labelWelcomeText);
            welcomeView.setText(getResources().getString(R.string.pleaseRegisterMessage));
            welcomeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    proceedToRegistration();
                }
            });
        }
        catch(DeviceEnvironment.DeviceEnvironmentException deviceEnvE){
            TalreroAlertDialog envSetUpFailed = new TalreroAlertDialog(this,
                    getResources().getString(R.string.envSetUpFailedCaption), "" + deviceEnvE.getMessage());
            envSetUpFailed.show();
        }

    }

    private void proceedToRegistration(){
        // Start registration activity
        Intent intent = new Intent(WelcomeActivity.this, UserRegistrationActivity.class);
        // NEW_TASK together with CLEAR_TASK clears the current task before registration starts, so
        // pressing back there does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back finishes this activity directly instead of using the default handling.
        finish();
    }
}
