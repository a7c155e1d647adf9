/*
 * Starts the engine with the plugin on a port picked per test instance and checks what it applied
 * through EnterpriseDeviceManager. The results are read back through the SOAP GetStatus call, the
 * Recorder's RecordSamsungStatus and the plugin's page. Every manager built for this application
 * shares one device state, so a test can also change or read that state directly. setUp grants the
 * enterprise admin permission before each test, and tearDown resets the fixture and clears
 * PropertyStore's static instance. Certificate files are copied from the test's resources into
 * files/assets, and later applies are driven by advancing the main looper's clock.
 */
package com.wellelix.android.athena.plugin.samsung;

import static com.wellelix.android.athena.host.EngineFixture.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.os.Looper;

import com.wellelix.android.athena.core.AbstractHandler;
import com.wellelix.android.athena.core.ServerHost;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Samsung plugin as the engine runs it, applying its settings to the vendor API stand-in and
 * reporting them back through SOAP and its page.
 */
@RunWith(RobolectricTestRunner.class)
public class SamsungPluginTest {

	/**
	 * One CA certificate entry, root, named Root and read from ca.crt. Without that file in assets
	 * the apply fails, which failedApplyIsRetried relies on.
	 */
	private static final String CA_CERT = "<add key='plugin_samsung_ca_cert'>root</add>"
			+ "<add key='plugin_samsung_ca_cert_root_name'>Root</add><add key='plugin_samsung_ca_cert_root_file'>ca.crt</add>";

	private final Application app = RuntimeEnvironment.getApplication();
	private final int port;

	public SamsungPluginTest() throws Exception {
		// JUnit makes a new instance for each test method, so each test gets its own free port
		// here.
		port = freePort();
	}

	@Before
	public void setUp() {
		// What the device grants an enterprise administrator; DeviceAdmin checks it.
		shadowOf(app).grantPermissions("android.permission.sec.ENTERPRISE_DEVICE_ADMIN");
	}

	@After
	public void tearDown() throws Exception {
		reset();
		// samsung.db of this test's application stays open in the process-wide store
		Field field = PropertyStore.class.getDeclaredField("instance");
		field.setAccessible(true);
		// Clearing the static instance lets the next test's application open its own store instead
		// of reusing the one held here.
		field.set(null, null);
	}

	private void startEngine(String settings) throws Exception {
		start(plugin("samsung", ".plugin.samsung.SamsungPlugin") + listen(port) + settings);
		// Waits until the listener is bound, since requests sent before that would find no port.
		assertTrue(logged("Listening on port " + port));
	}

	private static String setting(String key, String value) {
		// For example, setting("option_apply_interval", "60") gives <add
		// key='plugin_samsung_option_apply_interval'>60</add>.
		return "<add key='plugin_samsung_" + key + "'>" + value + "</add>";
	}

	private void copyAsset(String name) throws Exception {
		// Certificate files are read from assets under the app's files directory, so the test
		// resource of the same name is copied there.
		File dir = new File(app.getFilesDir(), "assets");
		dir.mkdirs();
		try (InputStream in = getClass().getResourceAsStream(name)) {
			// REPLACE_EXISTING lets a test copy a file that was already placed there.
			Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private String status() throws Exception {
		// Returns the raw HTTP reply, so the assertions search its XML text.
		return soap(port, "/samsung/soap/", null, "urn:Samsung", "GetStatus", "");
	}

	private static void idle(int seconds) {
		// Advancing the main looper's clock runs the plugin's timed applies and retries. idle(31)
		// and idle(61) step just past intervals of 30 and 60 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void appliesDeviceSettings() throws Exception {
		// Only some settings are given and the rest keep their defaults, which is why
		// AllowRoamingPush, AllowUsbStorage and AllowAutofill read 1 below.
		startEngine(setting("option_lock_screen_text", "Property of Example") + setting("option_admin_removable", "false")
				+ setting("option_disable_task_manager", "true") + setting("option_blocked_hardware_keys", "3 4")
				+ setting("option_app_enable_blacklist", "com.example.game") + setting("option_app_uninstall_blacklist", "com.example.mail")
				+ setting("option_app_install_blacklist", "com.example.bad")
				+ setting("restriction_allow_camera", "false") + setting("restriction_allow_roaming_data", "false")
				+ setting("restriction_allow_usb_media", "false")
				+ setting("browser_allow_cookies", "false") + setting("browser_force_warnings", "true"));

		String reply = status();
		assertTrue(reply, reply.contains("<LastApplyResult>Success</LastApplyResult>"));
		assertTrue(reply, reply.contains("<Settings><AdminRemovable>0</AdminRemovable><LockScreenText>Property of Example</LockScreenText>"));
		// The space-separated key list 3 4 comes back as two int elements, in the same order.
		assertTrue(reply, reply.contains("<TaskManagerBlocked>1</TaskManagerBlocked><SystemBarHidden>0</SystemBarHidden>"
				+ "<BlockedHardwareKeys><int>3</int><int>4</int></BlockedHardwareKeys>"));
		assertTrue(reply, reply.contains("<AllowCamera>0</AllowCamera>"));
		assertTrue(reply, reply.contains("<AllowRoamingData>0</AllowRoamingData><AllowRoamingPush>1</AllowRoamingPush>"));
		assertTrue(reply, reply.contains("<AllowUsbMedia>0</AllowUsbMedia><AllowUsbStorage>1</AllowUsbStorage>"));
		assertTrue(reply, reply.contains("<AllowAutofill>1</AllowAutofill><AllowCookies>0</AllowCookies>"));
		// The enable blacklist disables com.example.game and the uninstall blacklist blocks
		// removal of com.example.mail, so each shows 0 in exactly one of its two flags.
		assertTrue(reply, reply.contains("<ForceWarnings>1</ForceWarnings>"
				+ "<InstallBlacklist><string>com.example.bad</string></InstallBlacklist><InstallWhitelist></InstallWhitelist>"
				+ "<Applications><Application><Name>com.example.game</Name><Enabled>0</Enabled><UninstallEnabled>1</UninstallEnabled></Application>"
				+ "<Application><Name>com.example.mail</Name><Enabled>1</Enabled><UninstallEnabled>0</UninstallEnabled></Application></Applications>"));

		// Same path, other namespace: urn:Recorder selects the status recording method, whose
		// result carries a LocalTime along with the same settings.
		reply = soap(port, "/samsung/soap/", null, "urn:Recorder", "RecordSamsungStatus", "");
		assertTrue(reply, reply.contains("<RecordSamsungStatusResult><LocalTime>"));
		assertTrue(reply, reply.contains("<LockScreenText>Property of Example</LockScreenText>"));

		reply = request(port, "GET", "/samsung/", null, "", "");
		assertTrue(reply, reply.startsWith("HTTP/1.0 200"));
		assertTrue(reply, reply.contains("<td>Lock screen text</td><td>Property of Example</td>"));
		// The page shows booleans as True and False, where the SOAP reply uses 1 and 0.
		assertTrue(reply, reply.contains("<td>AllowCamera</td><td>False</td>"));
		assertTrue(reply, reply.contains("<td>ForceWarnings</td><td>True</td>"));
		assertTrue(reply, reply.contains("<tr><td>com.example.game</td><td>False</td><td>True</td></tr>"));
	}

	@Test
	public void installsCertificatesAndAccounts() throws Exception {
		// Both files are in place before start, so the first apply succeeds.
		copyAsset("ca.crt");
		copyAsset("client.p12");
		startEngine(CA_CERT + setting("client_cert", "me") + setting("client_cert_me_name", "Me")
				+ setting("client_cert_me_file", "client.p12") + setting("client_cert_me_password", "secret")
				+ setting("email_account", "work") + setting("email_account_work_name", "Work") + setting("email_account_work_version", "1")
				+ setting("email_account_work_email_address", "me@example.com") + setting("email_account_work_signature_text", "Regards")
				+ setting("email_account_work_incoming_protocol", "imap") + setting("email_account_work_incoming_server", "imap.example.com")
				+ setting("email_account_work_incoming_port", "993") + setting("email_account_work_incoming_username", "me")
				+ setting("email_account_work_outgoing_protocol", "smtp") + setting("email_account_work_outgoing_server", "smtp.example.com")
				+ setting("email_account_work_outgoing_port", "587") + setting("email_account_work_outgoing_username", "me-out")
				+ setting("exchange_account", "corp") + setting("exchange_account_corp_name", "Corp") + setting("exchange_account_corp_version", "1")
				+ setting("exchange_account_corp_email", "boss@example.com") + setting("exchange_account_corp_server", "mail.example.com")
				+ setting("exchange_account_corp_domain", "EXAMPLE") + setting("exchange_account_corp_username", "boss"));

		// A new manager for this application shares the device state the plugin used, so it
		// returns the same Exchange device id.
		String deviceId = new EnterpriseDeviceManager(app).getExchangeAccountPolicy().getDeviceId();
		String reply = status();
		assertTrue(reply, reply.contains("<LastApplyResult>Success</LastApplyResult>"));
		assertTrue(reply, reply.contains("<ExchangeDeviceID>" + deviceId + "</ExchangeDeviceID>"));
		assertTrue(reply, reply.contains("<CACertificates><Certificate><Name>Root</Name>"
				+ "<IssuedTo>CN=Athena Test Root,O=Athena Test</IssuedTo><IssuedBy>CN=Athena Test Root,O=Athena Test</IssuedBy>"));
		assertTrue(reply, reply.contains("<ClientCertificates><Certificate><Name>Me</Name>"
				+ "<IssuedTo>CN=Athena Test Client,O=Athena Test</IssuedTo><IssuedBy>CN=Athena Test Root,O=Athena Test</IssuedBy>"));
		// The email account's display name is its address and its null sender name is sent as
		// xsi:nil. The Exchange account's sender name is its email address.
		assertTrue(reply, reply.contains("<EmailAccounts><EmailAccount><DisplayName>me@example.com</DisplayName>"
				+ "<EmailAddress>me@example.com</EmailAddress><SenderName xsi:nil=\"1\"/><SignatureText>Regards</SignatureText>"
				+ "<IncomingProtocol>imap</IncomingProtocol><IncomingServer>imap.example.com</IncomingServer><IncomingUsername>me</IncomingUsername>"
				+ "<OutgoingProtocol>smtp</OutgoingProtocol><OutgoingServer>smtp.example.com</OutgoingServer><OutgoingUsername>me-out</OutgoingUsername>"));
		assertTrue(reply, reply.contains("<ExchangeAccounts><ExchangeAccount><DisplayName>Corp</DisplayName>"
				+ "<EmailAddress>boss@example.com</EmailAddress><SenderName>boss@example.com</SenderName><SignatureText></SignatureText>"
				+ "<IncomingProtocol>eas</IncomingProtocol><IncomingServer>mail.example.com</IncomingServer><IncomingUsername>boss</IncomingUsername>"));

		// The recorded status includes the client certificate as well.
		assertTrue(reply, soap(port, "/samsung/soap/", null, "urn:Recorder", "RecordSamsungStatus", "").contains("<Name>Me</Name>"));

		reply = request(port, "GET", "/samsung/", null, "", "");
		assertTrue(reply, reply.contains("<td>1</td><td>Root</td><td>CN=Athena Test Root,O=Athena Test</td>"));
		assertTrue(reply, reply.contains("<td>1</td><td>Me</td><td>CN=Athena Test Client,O=Athena Test</td>"));
		// On the page the null sender name becomes an empty cell.
		assertTrue(reply, reply.contains("<td>1</td><td>me@example.com</td><td>me@example.com</td><td></td><td>Regards</td>"
				+ "<td>imap imap.example.com me</td><td>smtp smtp.example.com me-out</td>"));
		assertTrue(reply, reply.contains("<td>1</td><td>Corp</td><td>boss@example.com</td>"));
		assertTrue(reply, reply.contains("<td>Exchange device ID</td><td>" + deviceId + "</td>"));
	}

	@Test
	public void browserSettingsFailWithoutEnterpriseRights() throws Exception {
		// Denying overrides the grant made in setUp.
		shadowOf(app).denyPermissions("android.permission.sec.ENTERPRISE_DEVICE_ADMIN");
		startEngine("");
		String reply = status();
		// Without enterprise rights, the five browser settings are named together in the status
		// reply.
		assertTrue(reply, reply.contains("AllowAutofill, AllowCookies, AllowPopups, AllowScripts, ForceWarnings"));
	}

	@Test
	public void invalidSettingRejectsPlugin() throws Exception {
		// perhaps is not a boolean, so the plugin is rejected at start. The engine logs the bad
		// key and the plugin's page answers 404.
		startEngine(setting("browser_allow_cookies", "perhaps"));
		assertTrue(logged("Invalid Value: plugin_samsung_browser_allow_cookies"));
		assertTrue(request(port, "GET", "/samsung/", null, "", "").startsWith("HTTP/1.0 404"));
	}

	@Test
	public void failedApplyIsRetried() throws Exception {
		// ca.crt is not copied yet, so the first apply fails on the Root certificate, and
		// LastApplySuccess keeps the epoch because no apply has succeeded.
		startEngine(CA_CERT + setting("option_retry_interval", "30"));
		String reply = status();
		assertTrue(reply, reply.contains("<LastApplyResult>Failed: CACertificate Root</LastApplyResult>"
				+ "<LastApplySuccess>1970-01-01T00:00:00Z</LastApplySuccess>"));

		copyAsset("ca.crt");
		// 31 seconds passes the 30-second retry interval, and this time the file is there.
		idle(31);
		reply = status();
		assertTrue(reply, reply.contains("<LastApplyResult>Success</LastApplyResult>"));
		assertTrue(reply, reply.contains("<CACertificates><Certificate><Name>Root</Name>"));
	}

	@Test
	public void wipeResetsVersionMarkers() throws Exception {
		copyAsset("ca.crt");
		// Applies every 60 seconds. The lock screen text Mine makes its later restoration visible.
		startEngine(CA_CERT + setting("option_apply_interval", "60") + setting("option_lock_screen_text", "Mine"));
		assertTrue(status().contains("<CACertificates><Certificate><Name>Root</Name>"));

		// The device loses the certificate and the lock screen text; the next apply restores only
		// the text, since the certificate's marker says it is installed.
		EnterpriseDeviceManager device = new EnterpriseDeviceManager(app);
		device.getSecurityPolicy().removeCertificate("Root", "CACERT_");
		device.getMiscPolicy().changeLockScreenString("Changed");
		// The periodic apply after 60 seconds restores only the text.
		idle(61);
		String reply = status();
		assertTrue(reply, reply.contains("<LockScreenText>Mine</LockScreenText>"));
		assertTrue(reply, reply.contains("<CACertificates></CACertificates>"));

		// The engine's plugins are offered "samsung wipe" as WipeEngine offers it.
		Field field = Class.forName("com.wellelix.android.athena.host.HostEngine").getDeclaredField("instance");
		field.setAccessible(true);
		for (AbstractHandler handler : ((ServerHost) field.get(null)).getHandlers()) {
			if (handler.accepts("samsung wipe")) break;
		}
		// The next apply reinstalls the certificate, so the wipe command must have cleared the
		// certificate's marker.
		idle(61);
		assertTrue(status().contains("<CACertificates><Certificate><Name>Root</Name>"));
	}
}
