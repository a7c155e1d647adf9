/*
 * Keeps the log list following new rows only while its last row is visible.
 */
package com.wellelix.android.athena.host;

import android.widget.AbsListView;

class LogScrollListener implements AbsListView.OnScrollListener
{
	final android.app.Activity activity;

	LogScrollListener(android.app.Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onScroll(AbsListView view, int scrollIndex, int scrollCount, int scrollTotal)
	{
		// With rows 10 to 29 of 50 visible, 30 < 50 and auto-scroll stops. Once row 49 shows, or
		// no rows are laid out, it resumes.
		if (scrollCount > 0 && scrollIndex + scrollCount < scrollTotal)
			view.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		else
			view.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
}
