package com.wellelix.android.athena.host;

import android.content.Intent;
import android.util.Base64;

import com.wellelix.android.athena.core.AgentPrefs;
import com.wellelix.android.athena.core.BooleanLatch;
import com.wellelix.android.athena.mdmadmin.CleanupManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for an enrollment that another app asked CatalystService for.
 *
 */
class RegistrationCallback implements EnrollListener {

    /**
     *
     * @param service the CatalystService 
     * @param latch the latch signalled once registration completes
     * @param keep whether the outcome is broadcast and stored
     * @param request the JSON request, whose Base64 customer_name is stored on success
     */
    RegistrationCallback(CatalystService service, BooleanLatch latch, boolean keep, JSONObject request) {
        this.service = service;
        this.latch = latch;
        this.showResult = keep;
        this.request = request;
    }

    /**
     *
     * @param manager the manager that ran the enrollment
     * @param result the enrollment result, carrying the error text if any
     */
    @Override
    public void onEnrolled(EnrollManager manager, PluginSet result) {
        // A null message means success; any non-null value is the error text.
        String error = result.getMessage();
        // The latch is signalled first, so waiters are released whatever happens below.
        this.latch.setSignaled(true);
        this.service.onRegistrationResult(1, error);
        // Without showResult only the latch and the service learn the outcome: nothing is
        // broadcast, stored or shown.
        if (this.showResult) {
            if (error != null) {
                Intent intent = new Intent("com.symantec.mobile.mdm.UNREGISTERED");
                intent.putExtra("ERROR", error);
                this.service.sendBroadcast(intent, "com.nukona.installer.permission.CUSTOM_PERMISSION");
            } else {
                // In this branch showResult is true, so the device is marked enrolled.
                AgentPrefs.setEnrolled(this.service, this.showResult);
                byte customer_name[] = null;
                try {
                    // customer_name holds Base64 text; if the key is missing, getString throws and
                    // no customer name is stored.
                    String customer_name_b64 = request.getString("customer_name");
                    if (customer_name_b64 != null) {
                        customer_name = customer_name_b64.getBytes();
                    }
                    String customer_name_string = new String(Base64.decode(customer_name, Base64.DEFAULT));
                    AgentPrefs.setCustomerName(this.service, customer_name_string);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The cleanup flag is cleared before success is broadcast and the confirmation
                // screen opens.
                CleanupManager.setCleanupFlag(this.service, false);
                Intent intent = new Intent("com.symantec.mobile.mdm.REGISTERED");
                this.service.sendBroadcast(intent, "com.nukona.installer.permission.CUSTOM_PERMISSION");
                startEnrollConfirmationActivity();
            }
        }
    }

    /*
     * Method to start the Enroll Confirmation dialog activity.
     */
    private void startEnrollConfirmationActivity() {
        Intent intent = new Intent(this.service, com.wellelix.android.athena.mdmadmin.AdminEnableConfirmationActivity.class);
        // Needed because the activity is started from a service context rather than from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.service.startActivity(intent);
    }

    // member variables
    final CatalystService service;
    final BooleanLatch latch;
    final boolean showResult;
    final JSONObject request;
}
