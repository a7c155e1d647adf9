/*
 * Runs the app for a set time as if on a device, for trying it by hand rather than asserting
 * anything. It registers providers, optionally copies a configuration file into place, launches
 * StubActivity and then loops: each pass idles the main looper, builds and starts every service
 * the app asked for, builds every activity it asked to open as the current screen, and prints that
 * screen's visible text when it changes. A receiver prints each line HostLogger broadcasts.
 */
package com.wellelix.android.athena.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command's example (not part of the test run): it launches StubActivity as the
 * launcher would, creates the services the app starts, and keeps the main looper going while the
 * engine runs, printing what the screen shows and each log line. Robolectric is the device.
 *
 *   mvn -B -ntp -q test -Dtest=Start -Dathena.seconds=30 [-Dathena.config=my-config.xml]
 *
 * athena.config, when given, is put where enrollment leaves the delivered configuration
 * (files/assets/config.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		EngineFixture.hostProviders();
		Application app = RuntimeEnvironment.getApplication();
		String config = System.getProperty("athena.config");
		if (config != null) {
			File dir = new File(app.getFilesDir(), "assets");
			dir.mkdirs();
			Files.copy(new File(config).toPath(), new File(dir, "config.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Registered before the launch so log lines from the first start are printed too.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				HostLogger.LogEvent event = intent.getParcelableExtra("Event");
				if (event != null) System.out.println("log: [" + event.getTag() + "] " + event.getMessage());
			}
		}, new IntentFilter("com.wellelix.android.athena.host.HostLogger.ACTION_UPDATE"));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StubActivity.class);
		Activity screen = Robolectric.buildActivity(StubActivity.class, launcher).setup().get();
		String shown = "";
		// athena.seconds defaults to 10; with 200 ms between passes, a requested service or screen
		// waits at most that long before it is built.
		for (long end = System.currentTimeMillis() + Long.getLong("athena.seconds", 10) * 1000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				// Intents without a component give no class to build, so they are dropped.
				if (intent.getComponent() != null) {
					Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
				}
			}
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
				// Every activity started in a pass is built and named, but only the last one stays
				// as the screen whose text is collected.
				screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				System.out.println("screen: " + intent.getComponent().getShortClassName());
			}
			StringBuilder text = new StringBuilder();
			collect(screen.getWindow().getDecorView(), text);
			// Printing only on change gives one block of text per new screen state.
			if (!text.toString().equals(shown)) System.out.print(shown = text.toString());
		}
	}

	/** Appends the text of every shown TextView under view, one per line. */
	private static void collect(View view, StringBuilder text) {
		// A view that is not visible hides its subtree too, so returning here skips its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append("  | ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
