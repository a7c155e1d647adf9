package com.wellelix.android.athena.host;

import android.content.Intent;
import android.view.View;

/**
 * About activity log click listener.
 *
 */
class AboutLogClickListener implements View.OnClickListener {

    /** Activity. */
    final AboutActivity aboutActivity;

    /**
     * Initialize the listener.
     *
     * @param aboutActivity The about activity.
     */
    AboutLogClickListener(AboutActivity aboutActivity) {

        // Initialize the activity.
        this.aboutActivity = aboutActivity;
    }

    /**
     * Called when the item is clicked.
     *
     * @param view The view.
     */
    @Override
    public void onClick(View view) {

        // Launch log activity.
        this.aboutActivity.startActivity(new Intent(this.aboutActivity,
            LogActivity.class));
    }
}
