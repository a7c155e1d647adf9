/*
 * Serves the accounts pages under /accounts/. The index page lists authenticators, their accounts
 * and the required accounts still missing, and a form POST with reason=Remove deletes an account.
 * Requests to /accounts/soap/ go to host.service with this object as decoder, and read then
 * dispatches GetAuthenticatorList and RemoveAccount in urn:Accounts. attach must run before start,
 * stop or any request, since it builds RequiredAccounts from the host configuration and creates
 * the AccountsManager that every handler uses.
 */
package com.wellelix.android.athena.plugin.accounts;

import com.wellelix.android.athena.core.AbstractHandler;
import com.wellelix.android.athena.core.AppInfo;
import com.wellelix.android.athena.core.Decoder;
import com.wellelix.android.athena.core.HttpRequest;
import com.wellelix.android.athena.core.HttpResponse;
import com.wellelix.android.athena.core.SoapRequest;
import com.wellelix.android.athena.core.NamedList;
import com.wellelix.android.athena.core.ServerHost;
import com.wellelix.android.athena.core.SoapException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AccountsPlugin extends AbstractHandler implements Decoder  {

	/**
	 * Name reported when attach receives a null or empty name.
	 */
	private static String defaultName = "Accounts";
	private String pluginName = defaultName;
	private ServerHost host = null;
	private RequiredAccounts requiredAccounts = null;
	private AccountsManager accountsManager = null;
	
	/**
	 * Returns the form-encoded body of a POST request, or an empty string for other requests.
	 */
	private static String readPostBody(HttpRequest request, InputStream istr) throws IOException {
		String method = request.getMethod();
		if (!"POST".equals(method)) return "";
		String contentType = request.getHeader("Content-Type");
		// The header must equal this value exactly, so a Content-Type carrying parameters yields
		// an empty body.
		if (!"application/x-www-form-urlencoded".equals(contentType)) return "";
		// A missing or non-numeric Content-Length stays -1 and is rejected below, as is a length
		// over 8192 bytes, which bounds the buffer.
		int contentLength = -1;
		try {
			contentLength = Integer.parseInt(request.getHeader("Content-Length"));
		} catch (NumberFormatException ex) {
		}
		if (contentLength < 0 || contentLength > 8192) throw new IOException();
		byte[] buf = new byte[contentLength];
		// read may return fewer bytes than asked, so each chunk goes at offset buf.length -
		// contentLength. For 100 bytes read as 60 then 40, the second read starts at 60. End of
		// stream before the full length throws. A length of 0 skips the loop and returns "".
		while (contentLength > 0) {
			int len = istr.read(buf, buf.length - contentLength, contentLength);
			if (len <= 0) throw new IOException();
			contentLength -= len;
		}
		return new String(buf, "UTF-8");
	}
	
	//Send a 301 redirect to the given location.
	private static void sendRedirect(OutputStream ostr, String location) throws IOException {
		HttpResponse response = new HttpResponse();
		response.setStatusCode(301);
		response.setMessage(HttpResponse.reasonPhrase(301));
		response.setProtocol("HTTP/1.0");
		response.addHeader("Location", location);
		response.write(ostr);
	}
	
	/**
	 * Any body with a non-empty reason is answered with a redirect back to index.html rather than
	 * a page. Reasons other than Remove only redirect, and the result of a removal is not
	 * reported.
	 */
	private void sendIndexPage(HttpRequest request, InputStream istr, OutputStream ostr) throws IOException {
		String body = readPostBody(request, istr);
		String reason = AppInfo.formValue(body, "reason");
		if (reason.length() > 0) {
			if (reason.equals("Remove")) {
				String accountType = AppInfo.formValue(body, "type");
				String accountName = AppInfo.formValue(body, "name");
				accountsManager.removeAccount(accountType, accountName);
			}
			sendRedirect(ostr, "index.html");
			return;
		}
		// The authenticator tree is rewritten in place for the template. Type and Name are
		// HTML-escaped, and each account name string is replaced by an entry holding a 1-based
		// Number and the escaped Name.
		NamedList authenticatorList = accountsManager.getAuthenticatorList();
		for (int x = 0; x < authenticatorList.getSize(); x += 1) {
			NamedList list = (NamedList)authenticatorList.valueAt(x);
			list.setValue("Type", AppInfo.escapeHtml((String)list.valueOf("Type")));
			list.setValue("Name", AppInfo.escapeHtml((String)list.valueOf("Name")));
			NamedList accountNameList = (NamedList)list.valueOf("Accounts");
			for (int y = 0; y < accountNameList.getSize(); y += 1) {
				String accountName = (String)accountNameList.valueAt(y);
				NamedList nameEntry = new NamedList();
				nameEntry.add(Integer.valueOf(y + 1), "Number");
				nameEntry.add(AppInfo.escapeHtml(accountName), "Name");
				accountNameList.setValueAt(y, nameEntry);
			}
		}
		// Missing accounts get the same treatment: each name becomes an entry with a 1-based
		// Number and the escaped text under Pattern.
		NamedList missingAccountNames = accountsManager.getMissingAccountNames();
		for (int x = 0; x < missingAccountNames.getSize(); x += 1) {
			String missingAccountName = (String)missingAccountNames.valueAt(x);
			NamedList nameEntry = new NamedList();
			nameEntry.add(Integer.valueOf(x + 1), "Number");
			nameEntry.add(AppInfo.escapeHtml(missingAccountName), "Pattern");
			missingAccountNames.setValueAt(x, nameEntry);
		}
		NamedList properties = buildPageData();
		properties.add(authenticatorList, "AuthenticatorList");
		properties.add(missingAccountNames, "RequiredAccounts");
		String acceptEncoding = request.getHeader("Accept-Encoding");
		// The template is sent gzip-encoded only when the client's Accept-Encoding lists gzip.
		String encoding = AppInfo.containsToken(acceptEncoding, "gzip") ? "gzip" : null;
		host.sendTemplate(ostr, "/accounts/index.html", properties, encoding);
	}
	
	/**
	 * Adds the plugin's name and path to host and device values read from configuration through
	 * RequiredAccounts, which passes keys through to the host settings.
	 */
	private NamedList buildPageData() {
		NamedList pageData = new NamedList();
		pageData.add(getName(), "PluginName");
		pageData.add(getPath(), "PluginPath");
		pageData.add(requiredAccounts.getString("_app_name"), "HostName");
		pageData.add(requiredAccounts.getString("_app_package"), "HostPackage");
		pageData.add(requiredAccounts.getString("_app_version"), "HostVersion");
		pageData.add(requiredAccounts.getString("_device_id"), "DeviceID");
		pageData.add(requiredAccounts.getString("_device_phone"), "DevicePhone");
		pageData.add(requiredAccounts.getString("_device_serial"), "DeviceSerial");
		pageData.add(requiredAccounts.getString("_device_cpu"), "DeviceCPU");
		pageData.add(requiredAccounts.getString("_device_build"), "DeviceBuild");
		pageData.add(requiredAccounts.getString("_device_level"), "DeviceLevel");
		pageData.add(requiredAccounts.getString("_device_maker"), "DeviceMaker");
		pageData.add(requiredAccounts.getString("_device_model"), "DeviceModel");
		pageData.add(requiredAccounts.getString("_device_version"), "DeviceVersion");
		return pageData;
	}
	
	@Override
	public Object read(SoapRequest message) throws SoapException {
		// Any other namespace or method name ends in the "Unsupported Method" SoapException below.
		if (message.getNamespace().equals("urn:Accounts")) {
			if (message.getName().equals("GetAuthenticatorList")) {
				return accountsManager.getAuthenticatorList();
			} else if (message.getName().equals("RemoveAccount")) {
				String accountType = null;
				// Missing content or non-string values leave the argument null, and removeAccount
				// then returns false without calling the account manager.
				try {
					accountType = (String)message.getContent().valueOf("Type");
				} catch (Exception e) {
				}
				String accountName = null;
				try {
					accountName = (String)message.getContent().valueOf("Name");
				} catch (Exception e) {
				}
				return accountsManager.removeAccount(accountType, accountName);
			}
		}
		throw new SoapException("Unsupported Method");
	}

	@Override
	public String getName() {
		return pluginName;
	}

	@Override
	public void handleStream(HttpRequest request, InputStream istr, OutputStream ostr) throws IOException {
		// handleStream and accepts recognise the same three paths; a new path has to be added to
		// both.
		String resource = AppInfo.resourcePath(request.getResource());
		if (resource.equals("/accounts/")) {
			sendIndexPage(request, istr, ostr);
		} else if (resource.equals("/accounts/index.html")) {
			sendIndexPage(request, istr, ostr);
		} else if (resource.equals("/accounts/soap/")) {
			host.service(request, istr, ostr, this);
		} else {
			host.sendStatus(ostr, 404);
		}
	}

	@Override
	public void attach(String name, ServerHost host) {
		if (name != null && name.length() > 0) {
			pluginName = name;
		}
		this.host = host;
		// Building RequiredAccounts parses every configured required account and throws
		// SdkException if one lacks a type, so attach fails on such configuration.
		requiredAccounts = new RequiredAccounts(host.getConfig());
		accountsManager = new AccountsManager(this.host, requiredAccounts);
	}

	@Override
	public void start() {
		// The null check makes start and stop do nothing if attach has not run.
		if (accountsManager != null) {
			accountsManager.start();
		}
	}

	@Override
	public void stop() {
		if (accountsManager != null) {
			accountsManager.stop();
		}
	}

	@Override
	public boolean accepts(HttpRequest request) {
		String resource = AppInfo.resourcePath(request.getResource());
		if (resource.equals("/accounts/")) return true;
		if (resource.equals("/accounts/index.html")) return true;
		if (resource.equals("/accounts/soap/")) return true;
		return false;
	}

	@Override
	public Object getAttribute(String name) {
		// Only the first token of the attribute name is checked; AuthenticatorList is the one
		// recognised value, and anything else returns null.
		String[] tokens = AppInfo.splitList(name);
		if (tokens.length > 0) {
			String attrName = tokens[0];
			if (attrName.equals("AuthenticatorList")) {
				return accountsManager.getAuthenticatorList();
			}
		}
		return null;
	}

	@Override
	public String getPath() {
		return "/accounts/";
	}
}
