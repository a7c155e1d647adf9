/*
 * Keeps a persistent notification in step with the undisplayed messages in MessageDatabase. start
 * registers an UpdateReceiver and posts the notification, broadcasts from MessengerActivity come
 * back through that receiver into updateNotification, and stop unregisters it and removes the
 * notification. A non-null receiver doubles as the started flag, and every method that touches it
 * is synchronized on the controller.
 */
package com.wellelix.android.athena.plugin.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.wellelix.android.athena.DrawableResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.NamedList;
import com.wellelix.android.athena.core.ServerHost;

/**
 * Messenger controller for tracking messages
 */
public class MessengerController
{
	private ServerHost host = null;
	private MessengerSettings settings = null;
	Context context = null;
	private MessageDatabase messageStore = null;
	private UpdateReceiver receiver = null;
	/** Create controller */
	public MessengerController(ServerHost host, MessengerSettings settings)	
	{
		if(host == null)
			throw new NullPointerException();
		if(settings == null)
			throw new NullPointerException();
		this.host = host;
		this.settings = settings;
		this.context = this.host.getContext();
		this.messageStore = MessageDatabase.getInstance(this.context);
		// Copies the configured limit into the database properties, where addMessage reads it to
		// trim old rows.
		this.messageStore.setProperty("message_limit", Integer.toString(
			this.settings.getOptions().getLimit()));
	}
	/** Create a message notification */
	synchronized void updateNotification(boolean quiet) {
		String tag = "messenger";
		int id = 1;
		NotificationManager manager = ((NotificationManager)
			context.getSystemService(
				Context.NOTIFICATION_SERVICE));
		// Cancelling first means a stopped controller or an empty queue leaves no notification
		// behind.
		manager.cancel(tag, id);
		if(receiver != null) {
			NamedList messages = messageStore.loadMessages(true);
			if(messages.getSize() >= 1) {
			String title = context
				.getString(StringResources.app_name);
			String text = context
				.getString(StringResources.messenger_title);
			Intent intent = new Intent(this.context, MessengerActivity.class);
			intent.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pending = PendingIntent.getActivity(context, 
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification note = new Notification();
			note.icon = DrawableResources.icon_notify;
			// FLAG_NO_CLEAR keeps the user from swiping it away; it goes only when every message
			// is displayed or the controller stops.
			note.flags = Notification.FLAG_NO_CLEAR;
			if(quiet)
				;
			else
				note.defaults = Notification.DEFAULT_SOUND |
					Notification.DEFAULT_LIGHTS;
			note.tickerText = text;
			note.setLatestEventInfo(context, title, text, 
				pending);
			manager.notify(tag, id, note);
			}
		}
	}
	/** Start controller */
	public synchronized void start() { 
		// Stopping first avoids registering a second receiver when start is called twice.
		this.stop();
		this.receiver = new UpdateReceiver(this);
		// A soft start posts the notification without sound or lights.
		updateNotification(this.settings.getString("_start_type").equals(
			"soft"));
	}
	/** Send a message */
	synchronized public void sendMessage(String content) {
		if(content == null)
			content = "";
		content = content.trim();
		if(content.length() > 0)	{
			this.messageStore.addMessage(content, System.currentTimeMillis());
			// A newly stored message always alerts with sound and lights.
			updateNotification(false);
		}
	}
	/** Stop controller */
	public synchronized void stop()	{
		if(this.receiver != null) {
			this.receiver.unregister();
			this.receiver = null;
		}
		// With the receiver now null this call only cancels the notification.
		updateNotification(true);
	}
	/** Get message history */
	synchronized public NamedList getHistory() {
		return this.messageStore.loadMessages(false);
	}
}
