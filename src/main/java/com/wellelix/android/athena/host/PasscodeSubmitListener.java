/*
 * Returns the typed passcode to the caller. The launching intent is reused as the result and gets
 * the text as the "pass" extra, and the activity finishes with RESULT_OK, even for empty input.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class PasscodeSubmitListener implements View.OnClickListener
{
	final PasscodeActivity activity;

	PasscodeSubmitListener(PasscodeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		String passcode = this.activity.passcodeInput.getText().toString();

		Intent result = this.activity.getIntent();
		result.putExtra("pass", passcode);
		this.activity.setResult(Activity.RESULT_OK, result);
		this.activity.finish();
	}
}
