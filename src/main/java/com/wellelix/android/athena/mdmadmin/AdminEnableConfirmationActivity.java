/*
 * Shows the accept or decline screen for enabling device administration and reports the outcome by
 * broadcast. Decline, the back key and a cancelled result send an error intent, and an approved
 * result sends an enabled intent; these reach only receivers holding the named custom permission.
 * Every return through onActivityResult also asks the policy engine to update and closes the
 * screen.
 */
package com.wellelix.android.athena.mdmadmin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;

public class AdminEnableConfirmationActivity extends Activity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 is reported; results for other codes skip the report but still reach
        // the policy update and finish below.
        if (requestCode == 3) {
            if(resultCode == RESULT_CANCELED) {
                Intent errorIntent = new Intent("com.symantec.mobile.mdm.DIABLED_DEVICE_ADMIN");
                errorIntent.putExtra("ERROR", "Device Admin cancelled");   //NON-NLS
                sendBroadcast(errorIntent, "com.nukona.installer.permission.CUSTOM_PERMISSION");  //NON-NLS
            }
            else if (resultCode == RESULT_OK) { // Approved by the user
                Intent reportIntent = new Intent("com.symantec.mobile.mdm.ENABLED_DEVICE_ADMIN");
                sendBroadcast(reportIntent, "com.nukona.installer.permission.CUSTOM_PERMISSION"); //NON-NLS
            }
        }
        // Sent without a permission, after the report, whatever the request or result code.
        Intent policyEngineUpdateIntent = new Intent("com.wellelix.android.athena.plugin.policy.PolicyEngine.ACTION_UPDATE");
        sendBroadcast(policyEngineUpdateIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent errorIntent = new Intent("com.symantec.mobile.mdm.DIABLED_DEVICE_ADMIN");
        errorIntent.putExtra("ERROR", "Device Admin deselected");  //NON-NLS
        sendBroadcast(errorIntent, "com.nukona.installer.permission.CUSTOM_PERMISSION");  //NON-NLS
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.layout_admin_enable_popup);
        Button declineButton = findViewById(IdResources.decline_button);
        declineButton.setOnClickListener(new EnableDeclineListener(this));
        Button acceptButton = findViewById(IdResources.accept_button);
        acceptButton.setOnClickListener(new EnableAcceptListener(this));
    }
}
