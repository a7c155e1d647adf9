/*
 * Holds the activity it was made for and writes to that activity's submitButton field after every
 * edit; the before and during callbacks do nothing.
 */
package com.wellelix.android.athena.host;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the address field and enables the submit button only while the trimmed text is not
 * empty.
 */
class EnrollInputWatcher implements TextWatcher
{
	final EnrollActivity activity;

	EnrollInputWatcher(EnrollActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable text)
	{
		// Whitespace-only input such as "  " trims to empty and disables the button.
		this.activity.submitButton.setEnabled(text.toString().trim().length() > 0);
	}
}
