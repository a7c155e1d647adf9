/*
 * Closes the scan screen when its close view is clicked.
 */
package com.wellelix.android.athena.host;

import android.view.View;

class ScanCloseListener implements View.OnClickListener
{
	final ScanActivity activity;

	ScanCloseListener(ScanActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{
		this.activity.finish();
	}
}
