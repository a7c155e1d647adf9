/*
 * Runs the installer plugin through the engine with packages described in its config, and serves
 * their archives from a FileServer over a temporary folder. It checks the results in the log, on
 * disk, in AlarmManager, in notifications, in InstallerActivity and over SOAP and the page. Every
 * archive is the same 20000 seeded random bytes. file() rebuilds the installer's path for a
 * package, the hex MD5 of name plus version under its downloads or packages folder, so tests can
 * seed or inspect it. archive() tells the shadow package manager what the archive at that path
 * holds. tearDown stops the server and clears InstallerDatabase's static instance so that each
 * test opens the database anew.
 */
package com.wellelix.android.athena.plugin.installer;

import static com.wellelix.android.athena.host.EngineFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.plugin.policy.AdminReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.FileServer;

/**
 * The installer plugin as the engine loads it: configured packages fetched from the loopback
 * FileServer, the install notification and InstallerActivity, and the status over SOAP and the page.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallerPluginTest {

	/**
	 * A fresh folder is made for each test, and the rule deletes it afterwards.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in setUp from seed 1, so every run serves the same bytes.
	 */
	private final byte[] apk = new byte[20000];
	private FileServer server;

	@Before
	public void setUp() throws Exception {
		new Random(1).nextBytes(apk);
		// The server serves the temporary folder's files, and getUrl gives each file's address on
		// it.
		server = new FileServer(0, folder.getRoot(), 0);
	}

	@After
	public void tearDown() throws Exception {
		reset();
		server.stop();
		// The singleton is cleared by reflection; otherwise it would survive across tests in the
		// same JVM, still tied to an earlier test's application.
		Field field = InstallerDatabase.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}

	@Test
	public void downloadsNewerVersionResumingThenRetriesAndWaitsAfterFailure() throws Exception {
		// Only a.apk is served, so the download of b.apk fails with 404.
		serve("a.apk");
		// Installed version 1 is older than the configured 2, so package a is downloaded.
		installed("com.example.a", 1);
		archive("com.example.a", 2);
		// a partial file of zeros: a resumed download keeps them, a fresh one would not
		Files.write(file("downloads", "com.example.a", 2).toPath(), new byte[5000]);
		// begin is taken before start so that the retry timing below can be measured from it.
		long begin = System.currentTimeMillis();
		start(config(0, new String[] { "a", "com.example.a", "2", server.getUrl("a.apk") },
				new String[] { "b", "com.example.b", "1", server.getUrl("b.apk") }));

		assertTrue(logged("Download succeeded: com.example.a"));
		byte[] expected = apk.clone();
		// The first 5000 bytes stay zero from the partial file and the rest come from the served
		// archive, which shows the download resumed at offset 5000.
		Arrays.fill(expected, 0, 5000, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(file("packages", "com.example.a", 2).toPath()));

		// b.apk is not served: three attempts 5 s apart, then the next try waits the 600 s delay
		assertTrue(logged("Download failed: com.example.b - java.io.IOException: 404 Not Found"));
		long failed = System.currentTimeMillis();
		// Three attempts 5 s apart span at least 10 s between start and the failure.
		assertTrue(failed - begin >= 10000);
		ScheduledAlarm alarm = await(() -> shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals("com.wellelix.android.athena.plugin.installer.InstallerEngine.DOWNLOAD",
				shadowOf(alarm.operation).getSavedIntent().getAction());
		// the failure is recorded just after its log line, so the upper bound is taken once the alarm is seen
		assertTrue(alarm.triggerAtTime >= begin + 10000 + 600000 && alarm.triggerAtTime <= System.currentTimeMillis() + 600000);
	}

	@Test
	public void notificationOpensListWhichStartsThePackageInstaller() throws Exception {
		// No version of c is installed, so version 3 is downloaded and offered for install.
		serve("c.apk");
		archive("com.example.c", 3);
		start(config(0, new String[] { "c", "com.example.c", "3", server.getUrl("c.apk") }));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = await(() -> shadowOf(manager).getNotification("installer", 1));
		// Sending the PendingIntent starts the activity, which is then read from the application's
		// shadow.
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(InstallerActivity.class.getName(), opened.getComponent().getClassName());

		InstallerActivity activity = Robolectric.buildActivity(InstallerActivity.class, opened).setup().get();
		ListView list = activity.findViewById(IdResources.installer_list);
		// The list fills asynchronously, so await polls until its adapter holds one entry.
		assertTrue(await(() -> list.getAdapter().getCount() == 1));
		assertEquals("com.example.c", activity.adapter.getPackage(0).getPackageInfo().packageName);
		shadowOf(list).performItemClick(0);
		// Tapping the entry must start the system installer view on the downloaded file:
		// ACTION_VIEW, the package-archive MIME type and the path under packages.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file("packages", "com.example.c", 3).getPath(), install.getData().getPath());
	}

	@Test
	public void installsSilentlyWhenTheEnterpriseAdminIsActive() throws Exception {
		// With the enterprise permission granted and AdminReceiver the active admin, the plugin
		// installs without any step by the user.
		shadowOf(app).grantPermissions("android.permission.sec.ENTERPRISE_DEVICE_ADMIN");
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
		serve("g.apk");
		archive("com.example.g", 7);
		start(config(0, new String[] { "g", "com.example.g", "7", server.getUrl("g.apk") }));

		assertTrue(logged("Silent install succeeded: com.example.g"));
		// The package must appear in the application policy's installed list, its archive must be
		// deleted afterwards, and no install notification may be posted.
		assertEquals(Arrays.asList("com.example.g"), new EnterpriseDeviceManager(app).getApplicationPolicy().getInstalledPackages());
		assertTrue(await(() -> !file("packages", "com.example.g", 7).exists()));
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("installer", 1));
	}

	@Test
	public void soapAndPageReportEachPackage() throws Exception {
		serve("e.apk");
		// Installed version 5 is newer than the configured 4, so d is not downloaded; d.apk is
		// never served.
		installed("com.example.d", 5);
		int port = freePort();
		// The location contains &, which entry escapes to &amp; in the config XML.
		start(config(port, new String[] { "d", "com.example.d", "4", server.getUrl("d.apk?x=1&y=2") },
				new String[] { "e", "com.example.e", "1", server.getUrl("e.apk") }));
		assertTrue(logged("Download succeeded: com.example.e"));
		assertTrue(logged("Listening on port " + port));
		// Replies show the location with & escaped as &amp;, so the expected string is built with
		// that escape.
		String location = server.getUrl("d.apk?x=1&amp;y=2");

		String reply = soap(port, "/installer/soap/", null, "urn:Installer", "GetStatus", "");
		assertTrue(reply, reply.contains("<InstallerPackage><PackageName>com.example.d</PackageName><PackageVersion>4</PackageVersion>"
				+ "<PackageLocation>" + location + "</PackageLocation><InstalledVersion>5</InstalledVersion>"));
		assertTrue(reply, reply.contains("<PackageName>com.example.e</PackageName>"));
		assertTrue(reply, reply.contains("<DownloadResult>Success</DownloadResult>"));

		reply = request(port, "GET", "/installer/", null, "", "");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200"));
		// Row d shows configured 4, installed 5 and its location, followed by two empty cells
		// because no download was made.
		assertTrue(reply, reply.contains("<td>com.example.d</td><td>4</td><td>5</td><td>" + location + "</td><td></td><td></td>"));
		assertTrue(reply, reply.contains("<td>com.example.e</td><td>1</td><td></td>"));
		assertTrue(reply, reply.contains("<td>Success</td>"));
	}

	@Test
	public void packageWithoutVersionRejectsThePlugin() throws Exception {
		int port = freePort();
		// A null version leaves the version key out entirely.
		start(config(port, new String[] { "f", "com.example.f", null, server.getUrl("f.apk") }));
		assertTrue(logged("Invalid Value: plugin_installer_package_f_version"));
		assertTrue(logged("Started"));
		assertTrue(logged("Listening on port " + port));
		// The missing version rejects only the installer plugin: the engine still starts and
		// listens, but /installer/ answers 404.
		assertTrue(request(port, "GET", "/installer/", null, "", "").startsWith("HTTP/1.0 404"));
	}

	/** The installer plugin, a listener when port > 0, and the packages, each {id, name, version, location}; a null value is left out. */
	private static String config(int port, String[]... packages) {
		// ids gathers the package ids separated by spaces; they are trimmed into the
		// plugin_installer_package value.
		StringBuilder ids = new StringBuilder();
		StringBuilder keys = new StringBuilder();
		for (String[] item : packages) {
			ids.append(item[0]).append(' ');
			String prefix = "plugin_installer_package_" + item[0];
			// Per-package keys carry the id in their prefix; for example, id "a" gives
			// plugin_installer_package_a_name, _version and _location.
			keys.append(entry(prefix + "_name", item[1])).append(entry(prefix + "_version", item[2])).append(entry(prefix + "_location", item[3]));
		}
		// A port of 0 leaves out the listener; every config sets the download delay to 600 s.
		return plugin("installer", ".plugin.installer.InstallerPlugin") + (port > 0 ? listen(port) : "")
				+ entry("plugin_installer_option_download_delay", "600") + entry("plugin_installer_package", ids.toString().trim()) + keys;
	}

	private static String entry(String key, String value) {
		// A null value yields no entry at all; only & is escaped for XML, so values must hold no
		// other XML-special characters.
		return value == null ? "" : "<add key='" + key + "'>" + value.replace("&", "&amp;") + "</add>";
	}

	/** Puts the archive bytes in the server's folder under the name. */
	private void serve(String name) throws Exception {
		// Every name is served with the same bytes.
		Files.write(new File(folder.getRoot(), name).toPath(), apk);
	}

	/** The installer's file of the package in its downloads or packages folder. */
	private File file(String dir, String name, int version) throws Exception {
		// The digest covers the name and version joined without a separator, for example
		// com.example.a2, and the file is its hex digest plus .apk.
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update((name + version).getBytes("UTF-8"));
		File parent = new File(new File(AppInfo.getDataDir(app), "installer"), dir);
		// mkdirs lets a test write a partial download before the engine has created the folder.
		parent.mkdirs();
		return new File(parent, AppInfo.toHexString(digest.digest()) + ".apk");
	}

	private static PackageInfo info(String name, int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionCode = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		return info;
	}

	private void installed(String name, int version) {
		// The shadow then reports versionCode as the installed version that the plugin compares
		// against.
		shadowOf(app.getPackageManager()).installPackage(info(name, version));
	}

	/** What the package manager reads from the downloaded archive of the package. */
	private void archive(String name, int version) throws Exception {
		// Registered at the absolute path under packages, this info is what the shadow returns
		// when the plugin reads that archive, so the version check passes on the random bytes.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(file("packages", name, version).getAbsolutePath(), info(name, version));
	}
}
