package com.wellelix.android.athena.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.wellelix.android.athena.core.AgentPrefs;

/**
 * Entry screen. It sets launched before anything else so that the check in StatusActivity passes,
 * then forwards to main, about or status and closes itself.
 */
public class StubActivity extends Activity {

    /** Launched. */
    public static volatile boolean launched = false;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState The saved state.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        // Set launched.
        launched = true;

        // Call superclass method.
        super.onCreate(savedInstanceState);

        // Create intent.
        Intent intent;

        // If there is a URL for a library manifest, launch main.
        String libUrl = HostDatabase.getInstance(this).getProperty(
            "library_manifest_url");
        // A library manifest URL takes priority over enrollment; status opens only when neither
        // applies.
        if (libUrl.length() > 0) {
            intent = new Intent(this, MainActivity.class);

        // Otherwise, if enrolled, launch about.
        } else if (AgentPrefs.isEnrolled(this)) {
            intent = new Intent(this, AboutActivity.class);

        // Otherwise, launch status.
        } else {
            intent = new Intent(this, StatusActivity.class);
        }
        // CLEAR_TOP reuses an existing instance in the task and drops the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Start activity.
        startActivity(intent);

        // Stop activity.
        finish();
    }
}
