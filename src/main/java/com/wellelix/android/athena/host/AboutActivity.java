/*
 * Fills the about screen once, in onCreate, from AgentPrefs, AppInfo and the static Wi-Fi and
 * mobile state helpers of StatusActivity, then hooks the log link to AboutLogClickListener.
 * Nothing updates the fields later, so they show the values from when the screen was created. The
 * launch guard runs before any view work, because the screen has no layout until setContentView.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.AgentPrefs;
import com.wellelix.android.athena.core.AppInfo;

/**
 * About screen for a device enrolled through the agent: customer name, device id, IP address, Wi-Fi
 * and mobile state, and a link to the log screen.
 */
public class AboutActivity extends Activity {

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState The saved state.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Call superclass method.
        super.onCreate(savedInstanceState);

        // Ensure the stub has been launched.
        if (!StubActivity.launched) {
            // finish alone does not end onCreate; the return keeps the findViewById calls below
            // from running on a screen with no layout, where they would find nothing.
            finish();
            return;
        }

        // Set view.
        setContentView(LayoutResources.layout_about);

        // Show customer name, if one has been stored; otherwise the layout's text stays.
        final String customerName = AgentPrefs.getCustomerName(this);
        // This is a null check only, so an empty stored name is still set and blanks the layout's
        // text.
        if (customerName != null) {
            ((TextView) findViewById(IdResources.user_info_text)).setText(customerName);
        }

        // Show device information. As on the status screen, a failure (the mobile state needs
        // READ_PHONE_STATE) leaves the rest of the fields empty instead of closing the screen.
        try {
            ((TextView) findViewById(IdResources.deviceIdtv)).setText(AppInfo.getDeviceId(this));
            ((TextView) findViewById(IdResources.ipAddtv)).setText(AppInfo.getInetAddresses());
            ((TextView) findViewById(IdResources.wifiStatetv)).setText(StatusActivity.getWifiState(this));
            ((TextView) findViewById(IdResources.mobNettv)).setText(StatusActivity.getMobileState(this));
        } catch (Exception ex) {
            // Empty catch block.
        }

        // Show footer.
        ((TextView) findViewById(IdResources.footer_title)).setText(getString(StringResources.about_app_name) + " "
            + AppInfo.getVersion(this) + "  |  " + getString(StringResources.app_legal));

        // Open the log screen from the link.
        findViewById(IdResources.view_log_tv).setOnClickListener(new AboutLogClickListener(this));
    }
}
