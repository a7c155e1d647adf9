/*
 * Serves the apps plugin through the engine and checks its output against four packages installed
 * in setUp with known labels, flags and code sizes. It covers the SOAP GetAppList with ordering, a
 * package-name wildcard filter and system apps, and the HTML page with its sort, system and icon
 * switches. It also covers the icon endpoint, which scales a PNG down to a cap or answers 404.
 * Labels are crossed against package names (com.example.zeta is labelled "Alpha"), so sorting by
 * name and sorting by package give different orders. Listing requests go through listing, because
 * the plugin waits on package sizes that only the main looper answers.
 */
package com.wellelix.android.athena.plugin.apps;

import static com.wellelix.android.athena.host.EngineFixture.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The apps plugin as the engine serves it: the SOAP list, the page and the icons.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsPluginTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private int port;

	@Before
	public void setUp() throws Exception {
		// Each package gets its own code size, 100 to 400, so a CodeSize in a reply identifies
		// which package it belongs to.
		install("com.example.zeta", "Alpha", 0, 100);
		install("com.example.alpha", "Zulu", 0, 200);
		// Only this package has FLAG_SYSTEM, so it appears only when system apps are asked for.
		install("com.example.sys", "Middle", ApplicationInfo.FLAG_SYSTEM, 300);
		install("org.example.other", "Other", 0, 400);
		port = freePort();
		start(plugin("apps", ".plugin.apps.AppsPlugin") + listen(port));
		assertTrue(logged("Listening on port " + port));
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	private void install(String pkg, String label, int flags, long codeSize) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// FLAG_INSTALLED is always added so that every package counts as installed, alongside any
		// flags the caller gives.
		info.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
		info.requestedPermissions = new String[] { "android.permission.INTERNET" };
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = codeSize;
		// Registering the PackageStats gives the shadow the code size it answers with when the
		// plugin asks for package sizes.
		shadowOf(app.getPackageManager()).addPackage(info, stats);
	}

	/**
	 * Runs the request on another thread while the main looper turns: the package sizes are
	 * answered there, and the plugin waits for each of them.
	 */
	private static String listing(Callable<String> request) throws Exception {
		FutureTask<String> task = new FutureTask<>(request);
		new Thread(task).start();
		// await keeps the test thread polling while the request runs; task.get then returns the
		// reply, or rethrows the request's exception wrapped in an ExecutionException.
		await(task::isDone);
		return task.get();
	}

	private static void assertOrder(String text, String... parts) {
		// Each neighbouring pair is checked: the earlier part must be found, and it must come
		// before the first occurrence of the next part. A missing later part gives -1 and fails.
		for (int i = 1; i < parts.length; i++) {
			int before = text.indexOf(parts[i - 1]);
			assertTrue(text, before >= 0 && before < text.indexOf(parts[i]));
		}
	}

	@Test
	public void soapListsFilteredAppsInOrder() throws Exception {
		String reply = listing(() -> soap(port, "/apps/soap/", null, "urn:Apps", "GetAppList",
				"<order>AppName</order><filter>com.example.*</filter><system>1</system>"));
		assertTrue(reply, reply.startsWith("HTTP/1.0 200"));
		assertOrder(reply, "<AppName>Alpha</AppName>", "<AppName>Middle</AppName>", "<AppName>Zulu</AppName>");
		assertFalse(reply, reply.contains("org.example.other"));
		assertTrue(reply, reply.contains("<CodeSize>100</CodeSize>"));
		assertTrue(reply, reply.contains("<string>android.permission.INTERNET</string>"));
	}

	@Test
	public void pageSwitchesSortSystemAndIcons() throws Exception {
		// With no query the page sorts by name, hides system apps and shows no icons.
		String page = listing(() -> request(port, "GET", "/apps/", null, "", ""));
		assertOrder(page, "<td>Alpha</td>", "<td>Other</td>", "<td>Zulu</td>");
		assertFalse(page, page.contains("com.example.sys"));
		assertFalse(page, page.contains("<img"));
		// Sorting by package gives alpha, sys, zeta; the links in the page escape & as &amp;, and
		// icons are requested at size 24.
		page = listing(() -> request(port, "GET", "/apps/index.html?sort=package&system=show&icons=show", null, "", ""));
		assertOrder(page, "<td>com.example.alpha</td>", "<td>com.example.sys</td>", "<td>com.example.zeta</td>");
		assertTrue(page, page.contains("<img src=\"icon.png?name=com.example.sys&amp;size=24\""));
		assertTrue(page, page.contains("<a href=\"index.html?sort=name&amp;system=show&amp;icons=show\">name</a>"));
	}

	@Test
	public void servesScaledIconOrNotFound() throws Exception {
		// The source icon is 128 pixels and is asked for at 200, so a 96-pixel result shows that
		// neither the source nor the request sets the output size.
		Bitmap icon = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		shadowOf(app.getPackageManager()).setApplicationIcon("com.example.zeta", new BitmapDrawable(app.getResources(), icon));
		String reply = request(port, "GET", "/apps/icon.png?name=com.example.zeta&size=200", null, "", "");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200"));
		assertTrue(reply, reply.contains("\r\nContent-Type: image/png\r\n"));
		// The Expires header must be a date in the three-letter day, day, month, year and time
		// form, ending in GMT.
		assertTrue(reply, Pattern.compile("\r\nExpires: \\w{3}, \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d GMT\r\n").matcher(reply).find());
		// the PNG header gives 96 x 96 (0x60 = '`'): the size is capped
		assertTrue(reply, reply.contains("IHDR\0\0\0`\0\0\0`"));
		// A name with no installed package must answer 404.
		reply = request(port, "GET", "/apps/icon.png?name=com.example.unknown", null, "", "");
		assertTrue(reply, reply.startsWith("HTTP/1.0 404"));
	}
}
