/*
 * Builds the host's screens one at a time under Robolectric and checks what they show and start,
 * without running the engine. Started services and activities are only recorded, so tests read
 * them back from the shadow application. Engine state is fed in by sending the same ACTION_UPDATE
 * broadcast the engine sends, and a library URL put into HostDatabase changes where launching
 * leads. tearDown clears StubActivity.launched and EngineFixture, which tests change.
 */
package com.wellelix.android.athena.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.AgentPrefs;
import com.wellelix.android.athena.core.AppInfo;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * The launch, status, log and about screens as the launcher and the engine drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		StubActivity.launched = false;
		EngineFixture.reset();
	}

	/**
	 * Casts without a check, so the id must belong to a TextView.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launchOpensStatusBeforeEnrollmentAndTheCatalogWithALibrary() {
		// With launched false and no library URL, StubActivity opens StatusActivity with CLEAR_TOP
		// and finishes itself.
		Activity stub = Robolectric.buildActivity(StubActivity.class).create().get();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(StatusActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(stub.isFinishing());

		// with a library, the catalog comes first
		HostDatabase.getInstance(app).setProperty("library_manifest_url", "http://127.0.0.1/manifest.xml");
		Robolectric.buildActivity(StubActivity.class).create();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void statusShowsEngineStateAndRestarts() {
		StubActivity.launched = true;
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		ShadowApplication shadow = shadowOf(app);
		// Opening the status screen starts HostService.
		assertEquals(HostService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

		// the extras HostEngine.broadcastState sends
		app.sendBroadcast(new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE").putExtra("host_active", true)
				.putExtra("push_enabled", true).putExtra("push_active", false)
				.putExtra("tunnel_enabled", true).putExtra("tunnel_active", true)
				.putExtra("plugin_actions", new int[] { StringResources.updater_action_poll }));
		// The idle delivers the broadcast to the screen's receiver before its texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(StringResources.status_host_active), text(status, IdResources.status_host_text));
		// push_enabled true with push_active false gives the inactive text while the push box
		// stays visible.
		assertEquals(app.getString(StringResources.status_push_inactive), text(status, IdResources.status_push_text));
		assertEquals(app.getString(StringResources.status_tunnel_active), text(status, IdResources.status_tunnel_text));
		assertEquals(View.VISIBLE, status.findViewById(IdResources.status_push_box).getVisibility());

		// a plugin action of the menu goes to the engine, which hands it to the plugins
		status.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(status.onOptionsItemSelected(shadowOf(status).getOptionsMenu().findItem(StringResources.updater_action_poll)));
		List<Intent> sent = shadow.getBroadcastIntents();
		// The last broadcast sent is the one the menu click produced.
		Intent action = sent.get(sent.size() - 1);
		assertEquals("com.wellelix.android.athena.host.HostEngine.ACTION_PLUGIN", action.getAction());
		assertEquals(StringResources.updater_action_poll, action.getIntExtra("id", 0));

		assertTrue(shadowOf(status).clickMenuItem(IdResources.status_menu_restart));
		// Restart stops HostService and then starts it again, recorded in that order.
		assertEquals(HostService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
		assertEquals(HostService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

		// once a library URL arrives, the screen opens the catalog and finishes
		HostDatabase.getInstance(app).setProperty("library_manifest_url", "http://127.0.0.1/manifest.xml");
		// An update with no extras is enough to make the screen act on the new URL.
		app.sendBroadcast(new Intent("com.wellelix.android.athena.host.HostEngine.ACTION_UPDATE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertTrue(status.isFinishing());
	}

	@Test
	public void logListsNewLines() {
		StubActivity.launched = true;
		LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Level 3 is expected to read back as the status_log_notice text.
		HostLogger.getInstance(app).write(3, "Test", "first line");
		shadowOf(Looper.getMainLooper()).idle();
		// The newest line is the last entry in the adapter.
		LogEntry entry = (LogEntry) log.logList.getAdapter().getItem(log.logList.getAdapter().getCount() - 1);
		assertEquals("Test", entry.getSource());
		assertEquals("first line", entry.getMessage());
		assertEquals(app.getString(StringResources.status_log_notice), entry.getLevel());
	}

	@Test
	public void aboutShowsDeviceAndOpensLog() {
		StubActivity.launched = true;
		// Stored before the activity is built, because setup fills the screen.
		AgentPrefs.setCustomerName(app, "Example Customer");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Example Customer", text(about, IdResources.user_info_text));
		assertEquals(AppInfo.getDeviceId(app), text(about, IdResources.deviceIdtv));
		// startsWith, since the footer carries more text after the app name.
		assertTrue(text(about, IdResources.footer_title).startsWith(app.getString(StringResources.about_app_name)));

		about.findViewById(IdResources.view_log_tv).performClick();
		assertEquals(LogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
