/*
 * Drives the device-admin activities under Robolectric and checks what they start and broadcast.
 * Accepting the enable popup launches the system add-admin request; on RESULT_OK the activity
 * reports the admin enabled, asks for a policy update and finishes. Declining reports an error
 * instead. The disable confirmation's positive button sends the start-cleanup broadcast and shows
 * a progress dialog. The end-to-end test starts the policy plugin through the engine fixture,
 * replays the system's disable-requested and disabled broadcasts, runs the cleanup activity and
 * checks that the config, data file and databases are gone. Broadcasts are looked up by action
 * suffix in the application's recorded list.
 */
package com.wellelix.android.athena.mdmadmin;

import static com.wellelix.android.athena.host.EngineFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.StringResources;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Device administration screens: enabling from the confirmation popup, the disable confirmation,
 * and the cleanup of the agent's data once the admin is disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

	/**
	 * The application Robolectric creates for each test; its shadow records the broadcasts and
	 * started activities that the assertions read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// The fixture's reset runs after every test, including failed ones, because JUnit runs
		// @After regardless of the outcome.
		reset();
	}

	/** The last broadcast sent with an action ending in suffix. */
	private Intent sent(String suffix) {
		// Later matches overwrite earlier ones, so when several broadcasts end in the same suffix
		// the last one sent is returned; if none matches, the assertion fails with the suffix as
		// its message.
		Intent found = null;
		java.util.List<Intent> all = shadowOf(app).getBroadcastIntents();
		java.util.List<Intent> copy;
		// The list is copied while holding its lock so that a broadcast added during the loop
		// cannot change the list being iterated.
		synchronized (all) { copy = new java.util.ArrayList<>(all); }
		for (Intent intent : copy) {
			// endsWith lets callers pass only the tail of an action, such as
			// ".mdm.ENABLED_DEVICE_ADMIN", without its package prefix.
			if (intent.getAction().endsWith(suffix)) found = intent;
		}
		assertNotNull(suffix, found);
		return found;
	}

	@Test
	public void enableAcceptedRequestsAdminAndReportsEnabled() {
		// setup() runs create, start and resume, so the layout holding the accept button exists
		// before the click.
		AdminEnableConfirmationActivity activity = Robolectric.buildActivity(AdminEnableConfirmationActivity.class).setup().get();
		activity.findViewById(IdResources.accept_button).performClick();
		// The accept click must start the add-admin request for a result; its request code must be
		// 3, and receiveResult below delivers the result back to the activity under that request.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(new ComponentName(app, AdminReceiver.class), request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(3, request.requestCode);

		// Delivering RESULT_OK with no data plays the user granting admin in the system screen;
		// the activity must then send both broadcasts and finish.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		sent(".mdm.ENABLED_DEVICE_ADMIN");
		sent("PolicyEngine.ACTION_UPDATE");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void enableDeclinedReportsDeselected() {
		AdminEnableConfirmationActivity activity = Robolectric.buildActivity(AdminEnableConfirmationActivity.class).setup().get();
		activity.findViewById(IdResources.decline_button).performClick();
		// The decline path must send its error text in the ERROR extra and finish without starting
		// any request.
		assertEquals("Device Admin deselected", sent(".mdm.DIABLED_DEVICE_ADMIN").getStringExtra("ERROR"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void disableConfirmationStartsCleanup() {
		// The disable confirmation shows its AlertDialog during setup, so the latest alert dialog
		// is that one.
		Robolectric.buildActivity(AdminDisableConfirmationActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(StringResources.mdm_deactivate_confirmation), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted to the main looper; idling runs it before the
		// broadcast and the progress dialog are checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The default of 9 differs from the expected 0, so a missing ADMIN_STATE extra fails the
		// assertion instead of passing on the default.
		assertEquals(0, sent("ACTION_START_CLEANUP").getByteExtra("ADMIN_STATE", (byte) 9));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
	}

	@Test
	public void disableRequestedConfirmedAndDataCleanedUp() throws Exception {
		// Starting the policy plugin creates the agent's data file and at least one database,
		// which the cleanup is later shown to remove.
		start(plugin("policy", ".plugin.policy.PolicyPlugin"));
		assertTrue(logged("Started"));
		File dataFile = AppInfo.getDataFile(app);
		assertTrue(dataFile.exists());
		assertTrue(app.databaseList().length > 0);

		// Without the Samsung admin the receiver only gives the warning the system shows.
		Bundle[] result = new Bundle[1];
		// The final receiver of an ordered broadcast runs after the app's admin receiver, so it
		// sees the extras that receiver set. Passing false to getResultExtras keeps it from
		// creating an empty bundle, which leaves result[0] null if none were set.
		app.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultExtras(false);
			}
		}, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(StringResources.policy_warning), result[0].getString(DeviceAdminReceiver.EXTRA_DISABLE_WARNING));

		// The user confirmed: the system disables the admin.
		app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
		shadowOf(Looper.getMainLooper()).idle();
		// The disabled broadcast must start AgentCleanUpActivity; its intent is passed on to build
		// the activity, so any extras it carries reach it.
		Intent cleanup = shadowOf(app).getNextStartedActivity();
		assertEquals(AgentCleanUpActivity.class.getName(), cleanup.getComponent().getClassName());

		Robolectric.buildActivity(AgentCleanUpActivity.class, cleanup).setup();
		// await polls CleanupManager's cleanup flag until it is set; the finished broadcast and
		// the file checks are only made after that.
		assertTrue(await(() -> CleanupManager.getCleanupFlag(app)));
		sent("ACTION_FINISHED_CLEANUP");
		// The config under files/assets, the data file and every database must all be gone.
		assertFalse(new File(app.getFilesDir(), "assets/config.xml").exists());
		assertFalse(dataFile.exists());
		assertEquals(0, app.databaseList().length);
		// The notice's OK ends the process (System.exit), so the test stops at the notice.
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(app.getString(StringResources.cleanup_status_confirmation), shadowOf(notice).getMessage().toString());
	}
}
