/*
 * Every click delegates to showLatestMessage on the activity the listener was built with; the
 * clicked view is not looked at.
 */
package com.wellelix.android.athena.plugin.messenger;

import android.view.View;

/**
 * Dismiss button: moves on to the next undisplayed message, or closes the activity when none is
 * left.
 */
class DismissListener implements View.OnClickListener
{
	final MessengerActivity activity;
	/** Create listener */
	DismissListener(MessengerActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View view) {
		activity.showLatestMessage();
	}
}
