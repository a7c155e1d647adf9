/*
 * Routes any editor action from the passcode field to the submit button's click handler. Returning
 * false reports the action as not handled, which leaves the default behaviour in place.
 */
package com.wellelix.android.athena.host;

import android.view.KeyEvent;
import android.widget.TextView;

class PasscodeEditorListener implements TextView.OnEditorActionListener
{
	final PasscodeActivity activity;

	PasscodeEditorListener(PasscodeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView editText, int actionID, KeyEvent event)
	{
		this.activity.submitButton.performClick();

		return (false);
	}
}
