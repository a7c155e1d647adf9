/*
 * Runs the accounts plugin inside the engine with a listener on a free port and checks it against
 * the shadow AccountManager. The SOAP service lists authenticators with their accounts and removes
 * one, and the page form removes an account and redirects. A required account type configured with
 * no matching account raises a notification whose intent opens AccountsActivity, where adding an
 * account clears that notification. setUp registers one authenticator of TYPE whose label is a
 * string resource of an installed package, so the screen can show a readable name. The last test
 * adds a second authenticator whose label id has no string, to check the fallback.
 */
package com.wellelix.android.athena.plugin.accounts;

import static com.wellelix.android.athena.host.EngineFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.wellelix.android.athena.IdResources;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The accounts plugin as the engine serves it, its required-account notification and screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsPluginTest {

	/**
	 * The account type used throughout; it also appears literally as com.example.mail in expected
	 * replies and form bodies, so changing it means changing those strings too.
	 */
	private static final String TYPE = "com.example.mail";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created at construction; shadowOf(manager) in setUp wraps this same instance, so accounts
	 * added through the shadow show up in manager.getAccounts().
	 */
	private final AccountManager manager = AccountManager.get(app);
	private ShadowAccountManager accounts;
	private int port;

	@Before
	public void setUp() {
		// The authenticator of TYPE comes with its package, whose label string it names.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.mailapp";
		shadowOf(app.getPackageManager()).installPackage(info);
		// String id 1 matches the labelId given to the AuthenticatorDescription below, which is
		// how the screen resolves "Example Mail".
		shadowOf(app.getPackageManager()).addStringResource(info.packageName, 1, "Example Mail");
		accounts = shadowOf(manager);
		// After the package name come labelId 1 and then the icon, small icon and preferences ids,
		// which are left at 0.
		accounts.addAuthenticator(new AuthenticatorDescription(TYPE, info.packageName, 1, 0, 0, 0));
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	private void startEngine(String config) throws Exception {
		// Each test gets a fresh port, and the listening log line is awaited so that no request is
		// sent before the server accepts connections.
		port = freePort();
		// The config is the plugin entry, then the listener entry, then any extra keys appended
		// exactly as given.
		start(plugin("accounts", ".plugin.accounts.AccountsPlugin") + listen(port) + config);
		assertTrue(logged("Listening on port " + port));
	}

	@Test
	public void soapListsAndRemovesAccounts() throws Exception {
		accounts.addAccount(new Account("me@example.com", TYPE));
		startEngine("");
		// The expected fragment is matched as one string, so both the element order and Name
		// carrying the type rather than the label must hold exactly.
		String reply = soap(port, "/accounts/soap/", null, "urn:Accounts", "GetAuthenticatorList", "");
		assertTrue(reply, reply.contains("<AuthenticatorInfo><Type>com.example.mail</Type><Name>com.example.mail</Name>"
				+ "<Accounts><string>me@example.com</string></Accounts></AuthenticatorInfo>"));
		// RemoveAccount takes Type and Name and answers 1 on success; the shadow's account list
		// must then be empty.
		reply = soap(port, "/accounts/soap/", null, "urn:Accounts", "RemoveAccount", "<Type>" + TYPE + "</Type><Name>me@example.com</Name>");
		assertTrue(reply, reply.contains("<RemoveAccountResult>1</RemoveAccountResult>"));
		assertEquals(0, manager.getAccounts().length);
	}

	@Test
	public void pageFormRemovesAccount() throws Exception {
		accounts.addAccount(new Account("me@example.com", TYPE));
		// The value "work" names a key suffix, so its type and name come from
		// plugin_accounts_required_work_type and plugin_accounts_required_work_name; the page
		// lists it numbered from 1 as type/name.
		startEngine("<add key='plugin_accounts_required'>work</add><add key='plugin_accounts_required_work_type'>" + TYPE + "</add>"
				+ "<add key='plugin_accounts_required_work_name'>*@work.example.com</add>");
		String page = request(port, "GET", "/accounts/", null, "", "");
		// Each account row carries its name in a hidden field, which the form post below sends
		// back.
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"name\" value=\"me@example.com\">"));
		assertTrue(page, page.contains("<p>1. com.example.mail/*@work.example.com</p>"));
		// The body is URL-encoded, so %40 decodes to the @ of the address, and reason=Remove
		// selects removal.
		String reply = request(port, "POST", "/accounts/index.html", null, "Content-Type: application/x-www-form-urlencoded\r\n",
				"type=com.example.mail&name=me%40example.com&reason=Remove");
		// A successful post answers with a 301 back to index.html instead of a page.
		assertTrue(reply, reply.startsWith("HTTP/1.0 301") && reply.contains("\r\nLocation: index.html\r\n"));
		assertEquals(0, manager.getAccounts().length);
	}

	@Test
	public void missingRequiredAccountIsNotifiedAndAddedFromTheScreen() throws Exception {
		// The required "mail" account is given only a type, and no account of that type exists, so
		// the plugin posts a notification under tag "accounts" and id 1.
		startEngine("<add key='plugin_accounts_required'>mail</add><add key='plugin_accounts_required_mail_type'>" + TYPE + "</add>");
		ShadowNotificationManager notifications = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification notification = await(() -> notifications.getNotification("accounts", 1));

		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class,
				shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		assertEquals("Example Mail", ((TextView)activity.findViewById(IdResources.accounts_type)).getText().toString());
		activity.findViewById(IdResources.accounts_begin).performClick();
		// The shadow keeps the add started with an activity until an account arrives.
		Field pending = ShadowAccountManager.class.getDeclaredField("pendingAddFuture");
		// The shadow has no accessor for the pending add, so its static pendingAddFuture field and
		// that object's accountType are read by reflection; get(null) works because the field is
		// static.
		pending.setAccessible(true);
		Field type = pending.getType().getDeclaredField("accountType");
		type.setAccessible(true);
		assertEquals(TYPE, type.get(pending.get(null)));

		// Once an account of the required type exists, the plugin must withdraw the notification;
		// await polls until it is gone.
		accounts.addAccount(new Account("me@example.com", TYPE));
		assertTrue(await(() -> notifications.getNotification("accounts", 1) == null));
	}

	@Test
	public void screenNamesTheAccountTypeWhenTheAuthenticatorLabelIsUnreadable() {
		// Label id 0 has no string in the package, so the screen must fall back to showing the raw
		// type.
		accounts.addAuthenticator(new AuthenticatorDescription("com.example.chat", "com.example.mailapp", 0, 0, 0, 0));
		// The extra key is the activity's full class name followed by .EXTRA_TYPE, written out
		// literally.
		Intent intent = new Intent(app, AccountsActivity.class)
				.putExtra("com.wellelix.android.athena.plugin.accounts.AccountsActivity.EXTRA_TYPE", "com.example.chat");
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
		assertEquals("com.example.chat", ((TextView)activity.findViewById(IdResources.accounts_type)).getText().toString());
	}
}
