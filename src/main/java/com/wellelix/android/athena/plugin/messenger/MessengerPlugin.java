/*
 * Exposes the messenger over the host's HTTP server: a web page at /messenger/ that shows history
 * and accepts posted messages, a SOAP endpoint at /messenger/soap/, and a path command of the form
 * messenger/send/<text>. attach must run before requests or start, since it builds the settings
 * and the MessengerController that every path uses to store messages and read history. The host
 * calls handleStream for resources that accepts(HttpRequest) claims, and calls read through the
 * Decoder interface for SOAP requests.
 */
package com.wellelix.android.athena.plugin.messenger;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Send messages to the phone and view their history through a web interface
 */
public class MessengerPlugin extends AbstractHandler
	implements Decoder
{
	private static String defaultName = "Messenger";
	private String name = defaultName;
	private ServerHost host;
	private MessengerSettings settings;
	private MessengerController controller;
	/** Read a POST body into a string for POST requests */
	private static String readPostBody(HttpRequest request, InputStream in)
		throws IOException {
		String body = "";
		// Non-POST requests and bodies of any other content type yield an empty body, which
		// serveMessenger treats as a page view.
		if(!"POST".equals(request.getMethod()))		
			;
		else if(!"application/x-www-form-urlencoded".equals(request
			.getHeader("Content-Type")))
			;
		else {
			int length = -1;
			try {
				length = Integer.parseInt(request.getHeader("Content-Length"));
			}
			catch (NumberFormatException nfe) { /* Ignore */ }
			// A missing or unparsable Content-Length stays -1 and, like a body over 8192 bytes, is
			// rejected.
			if(length < 0 || length > 8192)	
				throw new IOException();
			byte[] raw = new byte[length];
			while(length > 0) {
				// Fills raw from the offset already read; for a 100-byte body, a first read of 60
				// makes the next call read 40 bytes at offset 60. A read of zero or end of stream
				// before the body is complete fails the request.
				int received = in.read(raw, raw.length - length, length);
				if(received > 0) 
					length -= received;
				else
					throw new IOException();
			}
			body = new String(raw, "UTF-8");
		}
		return body;
	}
	/** Format a date/time */
	private static String formatDate(Date when)
	{
		String result = "";
		// Undisplayed messages store 0 in displayed, so their Displayed column comes out blank.
		if(when != null && when.getTime() > 0L)
			result = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa z",
				Locale.US).format(when);
		return result;
	}
	private static void sendRedirect(OutputStream out, String url)
		throws IOException {
		HttpResponse response = new HttpResponse();
		response.setStatusCode(301);
		response.setMessage(HttpResponse.reasonPhrase(301));
		response.setProtocol("HTTP/1.0");
		response.addHeader("Location", url);
		response.write(out);
	}
	private void serveMessenger(HttpRequest request, InputStream in,
		OutputStream out) throws IOException {
		String body = readPostBody(request, in);
		String reason = AppInfo.getParameter(body, "reason");
		if(reason.length() > 0) {
			// Any non-empty reason redirects, but only one containing Send stores the content;
			// empty content is then ignored by sendMessage.
			if(reason.contains("Send")) {
				controller.sendMessage(AppInfo.getParameter(body, "content"));
			}
			// Answering a form post with a redirect makes a browser reload fetch the page rather
			// than post the message again.
			sendRedirect(out, "index.html");
		}
		else {
			NamedList history = controller.getHistory();
			int size = history.getSize();
			for(int i = 0; i < size; ++i) {
				NamedList element = (NamedList)history.valueAt(i);
				String content = AppInfo
					.escapeHtml((String) element.valueOf("Content"));
				// Escaping happens before the br tags are inserted so those tags reach the page
				// unescaped; removing CR first turns CRLF line ends into a single break.
				content = content.replace("\r", "");
				content = content.replace("\n", "<br>");
				element.setValue("Content", content);
				Date when = (Date)element.valueOf("Received");
				element.setValue("Received", formatDate(when));
				when = (Date)element.valueOf("Displayed");
				element.setValue("Displayed", formatDate(when));
			}
			NamedList mappings = buildInfoBundle();
			mappings.add(history, "History");
			String encodings = request.getHeader("Accept-Encoding");
			String encoding = null;
			// gzip is requested from sendTemplate only when the client lists it in
			// Accept-Encoding.
			if(AppInfo.containsToken(encodings, "gzip"))
				encoding = "gzip";
			host.sendTemplate(out, "/messenger/index.html", mappings,
				encoding);
		}
	}
	/** Create a property bundle for displaying page info */
	private NamedList buildInfoBundle() {
		NamedList properties = new NamedList();
		properties.add(getName(), "PluginName");
		properties.add(getPath(), "PluginPath");
		properties.add(settings.getString("_app_name"),
			"HostName");
		properties.add(settings.getString("_app_package"),
			"HostPackage");
		properties.add(settings.getString("_app_version"),
			"HostVersion");
		properties.add(settings.getString("_device_id"),
			"DeviceID");
		properties.add(settings.getString("_device_phone"),
			"DevicePhone");
		properties.add(settings.getString("_device_serial"),
			"DeviceSerial");
		properties.add(settings.getString("_device_cpu"),
			"DeviceCPU");
		properties.add(settings.getString("_device_build"),
			"DeviceBuild");
		properties.add(settings.getString("_device_level"),
			"DeviceLevel");
		properties.add(settings.getString("_device_maker"),
			"DeviceMaker");
		properties.add(settings.getString("_device_model"),
			"DeviceModel");
		properties.add(settings.getString("_device_version"),
			"DeviceVersion");
		return properties;
	}
	/**
	 * @see Decoder#read(SoapRequest) 
	 */
	@Override public Object read(SoapRequest request) throws SoapException
	{
		Object result = null;
		if(request.getNamespace().equals("urn:Messenger")) {
			if(request.getName().equals("SendMessage")) {
				String content = null;
				try {
					// If reading or casting content fails it stays null, which sendMessage treats
					// as empty and ignores.
					content = (String)request.getContent().valueOf("content");
				}
				catch(Exception err) { /* Ignored */ }
				controller.sendMessage(content);
				result = void.class;
			}
			else if(request.getName().equals("GetHistory")) {
				result = controller.getHistory();
			}
			else
				throw new SoapException("Unsupported Method");
		}
		else
			throw new SoapException("Unsupported Method");
		return result;
	}
	/** Get the plugin name */
	@Override public String getName()
	{
		return name;
	}
	/** Serve the web page or the SOAP endpoint */
	@Override public void handleStream(HttpRequest request, InputStream in,
		OutputStream out) throws IOException
	{
		String resource = AppInfo.normalizePath(request.getResource());
		// /messenger/ and /messenger/index.html serve the same page; accepts(HttpRequest) lists
		// these same three paths.
		if(resource.equals("/messenger/"))
			serveMessenger(request, in, out);
		else if(resource.equals("/messenger/index.html"))
			serveMessenger(request, in, out);
		else if(resource.equals("/messenger/soap/"))
			host.service(request, in, out, this);
		else
			host.sendStatus(out, 404);
	}
	/** Set the plugin name and host */
	@Override public void attach(String name, ServerHost host)	
	{
		// A null or empty name keeps the default Messenger.
		if(name != null && name.length() > 0)
			this.name = name;
		this.host = host;
		this.settings = new MessengerSettings(host.getConfig());
		this.controller = new MessengerController(this.host, this.settings);
	}
	/** Check whether the request is for this plugin */
	@Override public boolean accepts(HttpRequest request)
	{
		String resource = AppInfo.normalizePath(request.getResource());
		return resource.equals("/messenger/") ||
			resource.equals("/messenger/index.html") ||
			resource.equals("/messenger/soap/");
			
	}
	/** Handle a "messenger/send/..." command */
	@Override public boolean accepts(String query)
	{
		String[] params = AppInfo.splitPath(query);
		// Any query whose first segment is messenger and that has a second segment is claimed,
		// even when nothing is sent: messenger/send/hi sends hi, while messenger/list or
		// messenger/send returns true with no effect.
		if(params.length > 1 && 
			params[0].equals("messenger")) {
			if(params[1].equals("send") && params.length > 2) {
				this.controller.sendMessage(params[2]);
			}
		}
		else
			return false;
		return true;
	}
	/** Get an attribute by key */
	@Override public Object getAttribute(String key)
	{
		// Only MessengerHistory is known; other keys give null.
		if(key.equals("MessengerHistory"))
			return this.controller.getHistory();
		return null;
	}
	/** Get the plugin path */
	@Override public String getPath()
	{
		return "/messenger/";
	}
	/** Starts the controller */
	@Override public void start()
	{
		// controller is null until attach runs, so start and stop do nothing before that.
		if(this.controller != null)
			this.controller.start();
	}
	/** Stops the controller */
	@Override public void stop()
	{
		if(this.controller != null)
			this.controller.stop();
	}
}
