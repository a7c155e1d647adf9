/*
 * Shows one stored message at a time: each call takes the oldest message not yet displayed, shows
 * it, stamps it displayed and broadcasts an update so the notification is refreshed; when none
 * remain the activity closes.
 */
package com.wellelix.android.athena.plugin.messenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;
import com.wellelix.android.athena.core.NamedList;

/**
 * Activity for displaying the next message
 */
public class MessengerActivity extends Activity
{
	/** Show the oldest message not yet displayed, or close when none is left */
	final void showLatestMessage() {
		MessageDatabase store = MessageDatabase.getInstance(this);
		// Passing true gives only undisplayed messages ordered by ascending id, so index 0 is the
		// oldest.
		NamedList history = store.loadMessages(true);
		if(history.getSize() < 1) {
			finish();
			return;
		}
		NamedList mesg = (NamedList)history.valueAt(0);
		String content = (String)mesg.valueOf("Content");
		TextView display = findViewById(IdResources.messenger_message);
		display.setText(content);
		store.markDisplayed(((Long)mesg.valueOf("ID")).longValue(),
			System.currentTimeMillis());
		Intent notifyIntent = new
			Intent("com.wellelix.android.athena.plugin.messenger.MessengerEngine.ACTION_UPDATE");
		// Setting quiet keeps the refreshed notification from sounding or flashing again.
		notifyIntent.putExtra("quiet", true);
		sendBroadcast(notifyIntent);
	}
	/** Create activity */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.messenger);
		findViewById(IdResources.messenger_dismiss)
			.setOnClickListener(new DismissListener(this));
		showLatestMessage();
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The notification launches this activity with SINGLE_TOP, so a running instance gets the
		// next message here instead of a new activity.
		showLatestMessage();
	}
}
