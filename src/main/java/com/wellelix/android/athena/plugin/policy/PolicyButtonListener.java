/*
 * Every click goes to startPolicyAction on the stored PolicyActivity, so what the button launches
 * is decided entirely there.
 */
package com.wellelix.android.athena.plugin.policy;

import android.view.View;

/**
 * Policy button: starts the system screen that fixes the reason the activity was opened for.
 */
class PolicyButtonListener implements View.OnClickListener {
	final PolicyActivity activity;

	PolicyButtonListener(PolicyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.startPolicyAction();
	}
}
