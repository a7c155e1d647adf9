/*
 * Drives the library screens end to end under Robolectric. setUp serves a manifest, three files
 * and two PNG icons from a temporary folder through FileServer, puts that manifest's URL into the
 * host database and runs LibraryUpdater once, so every test starts with a filled catalog. Tests
 * then open MainActivity or DetailActivity, click buttons and answer dialogs through small
 * helpers, and run LibraryFetcher to work off the queue DetailActivity fills. Services are awaited
 * by polling isStoppedBySelf while idling the main looper, because their work runs on other
 * threads and posts results back. tearDown destroys the fetcher, stops the server and resets the
 * static state tests touch.
 */
package com.wellelix.android.athena.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.StringResources;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FileServer;

/**
 * The catalog and the library through MainActivity and DetailActivity, with LibraryUpdater and
 * LibraryFetcher fetching from the loopback FileServer.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Four items, one for each case the tests need: notes has a file, a MIME type and an icon; app
	 * has a package and required priority; big is the large file with featured priority; site has
	 * only a link. File links are relative, and the catalog test expects notes' link resolved
	 * against the server, so the updater must resolve them against the manifest URL.
	 */
	private static final String MANIFEST = "<manifest>"
		+ "<item name='notes' title='Notes' author='Ann' version='1.0' link='files/notes.txt' file='notes.txt' type='text/plain' icon='icons/notes.png' blurb='Read me'/>"
		+ "<item name='app' title='App' author='Bob' version='2.0' link='files/app.apk' file='app.apk' package='com.example.app' icon='icons/app.png' priority='required'/>"
		+ "<item name='big' title='Big' author='Cy' version='3' link='files/big.bin' file='big.bin' priority='featured'/>"
		+ "<item name='site' title='Site' author='Di' version='4' link='https://example.com/help'/>"
		+ "</manifest>";

	/**
	 * FileServer's document root; JUnit deletes it after each test, so files written by one test
	 * never reach the next.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * 256 KiB, which FileServer sends as 32 blocks of 8 KiB; filled from a fixed seed in setUp so
	 * the downloaded file can be compared byte for byte.
	 */
	private final byte[] big = new byte[256 * 1024];
	private FileServer server;
	/**
	 * A field only so tearDown can destroy a fetcher the test built; it stays null in tests that
	 * never run one.
	 */
	private ServiceController<LibraryFetcher> fetcher;

	@Before
	public void setUp() throws Exception {
		// Set before any activity is built and cleared in tearDown, so the static flag never
		// carries over between tests.
		StubActivity.launched = true;
		new Random(1).nextBytes(big);
		write("manifest.xml", MANIFEST.getBytes("UTF-8"));
		write("files/notes.txt", "notes".getBytes("UTF-8"));
		write("files/app.apk", "PK apk".getBytes("UTF-8"));
		write("files/big.bin", big);
		// Real PNGs, so the notes row's ImageView gets a drawable it can decode; big and site have
		// no icon.
		for (String icon : new String[] { "icons/notes.png", "icons/app.png" }) {
			try (FileOutputStream out = new FileOutputStream(file(icon))) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// big.bin goes out in 32 blocks of 8 KiB, 150 ms apart, so the fetcher sees it under way
		server = new FileServer(0, folder.getRoot(), 150);
		// Must be in place before runUpdater, as this is the only manifest address the tests give.
		HostDatabase.getInstance(app).setProperty("library_manifest_url", server.getUrl("manifest.xml"));
		runUpdater();
	}

	@After
	public void tearDown() throws Exception {
		if (fetcher != null) fetcher.destroy();
		server.stop();
		StubActivity.launched = false;
		EngineFixture.reset();
	}

	private File file(String path) {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		return file;
	}

	private void write(String path, byte[] data) throws Exception {
		Files.write(file(path).toPath(), data);
	}

	/**
	 * Polls every 10 ms while running pending main-looper tasks, so results that services post
	 * back from worker threads get delivered, and fails after 20 s. The last idle flushes anything
	 * posted between the final check and the return, so callers can assert on views at once.
	 */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) fail("timed out");
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runUpdater() {
		ServiceController<LibraryUpdater> updater = Robolectric.buildService(LibraryUpdater.class).create();
		// isStoppedBySelf turning true is taken as the end of the update.
		waitFor(() -> shadowOf(updater.get()).isStoppedBySelf());
		updater.destroy();
	}

	/** Starts the fetcher as DetailActivity asked, and waits until it has worked off the queue. */
	private void fetch() {
		// Robolectric only records startService, so this checks DetailActivity asked for the
		// fetcher before it is built by hand. Reading the record consumes it, so each call expects
		// a new request.
		assertEquals(LibraryFetcher.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		fetcher = Robolectric.buildService(LibraryFetcher.class).create();
		waitFor(() -> shadowOf(fetcher.get()).isStoppedBySelf());
	}

	private LibraryItem item(String name, String version) {
		return LibraryStore.getInstance(app).getItem(name, version);
	}

	private static DetailActivity detail(String name, String version) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("name", name).putExtra("version", version);
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	/** The number of the one visible group detail_1..detail_5. */
	private static int group(Activity detail) {
		// The groups must be mutually exclusive: assertEquals(0, shown) fails if a second one is
		// visible. Returns 0 when none is; with only detail_2 visible the result is 2.
		int[] groups = { IdResources.detail_1, IdResources.detail_2, IdResources.detail_3, IdResources.detail_4, IdResources.detail_5 };
		int shown = 0;
		for (int i = 0; i < groups.length; i++) {
			if (detail.findViewById(groups[i]).getVisibility() == View.VISIBLE) {
				assertEquals(0, shown);
				shown = i + 1;
			}
		}
		return shown;
	}

	/**
	 * The idle lets posted work and dialog shows finish before the next assertion.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks a button of the most recently shown AlertDialog, so the caller must have opened its
	 * dialog first.
	 */
	private static void answer(int button) {
		((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DetailActivity downloaded(String name, String version) {
		DetailActivity detail = detail(name, version);
		click(detail, IdResources.detail_1_add);
		fetch();
		return detail;
	}

	private static List<String> titles(MainActivity main) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < main.catalogAdapter.getCount(); i++) titles.add(main.catalogAdapter.getItemAt(i).getTitle());
		return titles;
	}

	@Test
	public void catalogRefreshesFromTheManifestAndRejectsAnInvalidItem() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// required comes first, then the new items in manifest order
		assertEquals(Arrays.asList("App", "Notes", "Big", "Site"), titles(main));
		assertEquals(main.getString(StringResources.library_priority_3), main.catalogAdapter.getItemAt(0).getNote());
		assertEquals(server.getUrl("files/notes.txt"), main.catalogAdapter.getItemAt(1).getLink());
		ListView list = (ListView)main.findViewById(IdResources.main_catalog_list);
		// A null convertView builds a fresh row, and its drawable shows notes' icon was fetched
		// and decoded.
		View row = main.catalogAdapter.getView(1, null, list);
		assertNotNull(((ImageView)row.findViewById(IdResources.library_icon)).getDrawable());

		// a later new item goes before the older ones, which fall back to their manifest priority
		write("manifest.xml", MANIFEST.replace("</manifest>", "<item name='more' title='More' author='Ed' version='5' link='m'/></manifest>").getBytes("UTF-8"));
		runUpdater();
		// App stays first as required, More is now the only new item, and Big's featured priority
		// puts it ahead of Notes and Site.
		assertEquals(Arrays.asList("App", "More", "Big", "Notes", "Site"), titles(main));

		// one item without a title spoils the whole manifest and the catalog stays as it was
		write("manifest.xml", "<manifest><item name='x' title='X' author='a' version='1' link='x'/><item name='y' author='a' version='1' link='y'/></manifest>".getBytes("UTF-8"));
		runUpdater();
		// Still the five items from the previous update, and the valid item x in the rejected
		// manifest was not taken either.
		assertEquals(5, LibraryStore.getInstance(app).getCatalogItems().size());
		assertNull(LibraryStore.getInstance(app).getCatalogItem("x", "1"));

		// a tap on a catalog row opens its detail screen
		list.performItemClick(row, 3, 3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("notes", intent.getStringExtra("name"));
		assertEquals("1.0", intent.getStringExtra("version"));
	}

	@Test
	public void addedItemDownloadsWithProgressAndResumesAPartialFile() throws Exception {
		// a partial file of zeros: only a resumed download keeps them
		File cached = new File(LibraryStore.getInstance(app).getCacheFile("big", "3"), "big.bin");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[16 * 1024]);

		DetailActivity detail = detail("big", "3");
		assertEquals(1, group(detail));
		click(detail, IdResources.detail_1_add);
		assertEquals(2, group(detail));
		// Built here rather than through fetch() so the test can watch progress while the service
		// is still working.
		fetcher = Robolectric.buildService(LibraryFetcher.class).create();
		ProgressBar bar = (ProgressBar)detail.findViewById(IdResources.detail_2_percent);
		// 16 of 256 KiB already on disk is about 6%, so a bar above 16% means new blocks arrived.
		waitFor(() -> bar.getProgress() > 16);
		assertTrue(item("big", "3").getProgress() > 16 * 1024);
		assertEquals(2, group(detail));
		int percent = bar.getProgress();
		// Strictly below 100, so the test proves it saw the transfer under way, which the 150 ms
		// pacing allows.
		assertTrue(percent + "%", percent > 16 && percent < 100);

		waitFor(() -> shadowOf(fetcher.get()).isStoppedBySelf());
		assertEquals(4, group(detail));
		// A download started from zero would overwrite the first 16 KiB with the random bytes, and
		// the comparison would fail.
		byte[] expected = big.clone();
		Arrays.fill(expected, 0, 16 * 1024, (byte)0);
		assertArrayEquals(expected, Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void downloadCancelled() throws Exception {
		// 512 blocks: the download would take over a minute
		write("files/big.bin", new byte[4 * 1024 * 1024]);
		DetailActivity detail = detail("big", "3");
		click(detail, IdResources.detail_1_add);
		click(detail, IdResources.detail_2_cancel);
		// Declining the confirmation keeps the item queued in group 2.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, group(detail));

		fetcher = Robolectric.buildService(LibraryFetcher.class).create();
		// Cancelling only after bytes have arrived makes the cancel hit a transfer in flight.
		waitFor(() -> item("big", "3").getProgress() > 0);
		click(detail, IdResources.detail_2_cancel);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, group(detail));
		waitFor(() -> shadowOf(fetcher.get()).isStoppedBySelf());
		// Queue 0 shows the cancelled item left the queue, and progress below 4 MiB shows the
		// transfer was cut short.
		assertEquals(0, item("big", "3").getQueue());
		assertTrue(item("big", "3").getProgress() < 4 * 1024 * 1024);
	}

	@Test
	public void downloadedFileAndLinkOpened() {
		DetailActivity detail = downloaded("notes", "1.0");
		assertEquals(4, group(detail));
		click(detail, IdResources.detail_4_open);
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The VIEW intent points at the cached file, whose content must be what the server sent.
		assertEquals("notes", new String(readAll(new File(view.getData().getPath()))));

		// nothing to view it with
		shadowOf(app).checkActivities(true);
		click(detail, IdResources.detail_4_open);
		assertEquals(app.getString(StringResources.detail_open_file_error), ShadowToast.getTextOfLatestToast());

		// an item without a file is a link and is done at once
		detail = detail("site", "4");
		click(detail, IdResources.detail_1_add);
		assertEquals(4, group(detail));
		click(detail, IdResources.detail_4_open);
		assertEquals(app.getString(StringResources.detail_open_link_error), ShadowToast.getTextOfLatestToast());
		// With checks off the intent is only recorded, so its data can be read back.
		shadowOf(app).checkActivities(false);
		click(detail, IdResources.detail_4_open);
		assertEquals(Uri.parse("https://example.com/help"), shadowOf(detail).getNextStartedActivity().getData());
	}

	@Test
	public void packageItemOfferedForInstall() {
		DetailActivity detail = downloaded("app", "2.0");
		// Unlike notes, which has no package, the app item ends in group 5.
		assertEquals(5, group(detail));
		click(detail, IdResources.detail_5_install);
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertEquals("PK apk", new String(readAll(new File(view.getData().getPath()))));
	}

	@Test
	public void itemDeleted() {
		DetailActivity detail = downloaded("notes", "1.0");
		// Checked before deleting so the later exists() test means something.
		File dir = LibraryStore.getInstance(app).getCacheFile("notes", "1.0");
		assertTrue(dir.isDirectory());
		click(detail, IdResources.detail_4_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(item("notes", "1.0"));
		assertFalse(dir.exists());
		// back in the catalog
		assertEquals(1, group(detail));
	}

	@Test
	public void itemWhoseAppIsInstalledLeavesTheLibrary() {
		downloaded("app", "2.0");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The downloaded app is the only library item, and its note says it is ready to install.
		assertEquals(1, main.libraryAdapter.getCount());
		assertEquals(app.getString(StringResources.library_install_ready), main.libraryAdapter.getItemAt(0).getNote());

		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.app";
		info.versionName = "2.0";
		shadowOf(app.getPackageManager()).installPackage(info);
		// Installing in the shadow package manager and then broadcasting PACKAGE_ADDED is what a
		// real install does.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, main.libraryAdapter.getCount());
		// The catalog keeps three of the four manifest items: the installed App item leaves the
		// catalog as well.
		assertEquals(3, main.catalogAdapter.getCount());
		assertNull(item("app", "2.0"));
		assertFalse(LibraryStore.getInstance(app).getCacheFile("app", "2.0").exists());
	}

	/**
	 * Wraps the checked exception so a read fits inside an assertion.
	 */
	private static byte[] readAll(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
