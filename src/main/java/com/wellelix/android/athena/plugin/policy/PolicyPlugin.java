/*
 * Web and SOAP front end for the policy engine inside the host server. attach must run first: it
 * stores the host, wraps the host configuration in PolicyConfig and creates the PolicyEngine that
 * every action goes to. handleStream routes /policy/ paths to a status page, to form pages for
 * password reset, lock and wipe, or to the SOAP service, which calls back into read.
 * accepts(String) runs the same actions from a command path. Form pages render a template on a
 * plain visit and redirect to index.html after a submitted POST.
 */
package com.wellelix.android.athena.plugin.policy;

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

public class PolicyPlugin extends AbstractHandler implements Decoder
{
	private static String defaultName = "Policy Manager";

	/**
	 * Replaced in attach when a non-empty name is given, and shown on every page as PluginName.
	 */
	private String pluginName = defaultName;

	private ServerHost host = null;

	private PolicyConfig config = null;

	private PolicyEngine controller = null;

	/**
	 * Returns the form body only for a POST with the form-urlencoded content type; any other
	 * request yields an empty string. Content-Length must parse to a value from 0 to 8192. A
	 * missing header also fails, because parseInt throws and contentLength stays -1. The loop
	 * fills the buffer across partial reads: with length 100 and a first read of 60, the next read
	 * starts at offset 60 for the remaining 40. A read that returns 0 or -1 before the buffer is
	 * full means the body ended early, and it throws.
	 */
	private static String readPostBody(HttpRequest request, InputStream input)
			throws IOException
	{
		String body = "";

		if ("POST".equals(request.getMethod()))
		{
			if ("application/x-www-form-urlencoded".equals(request
					.getHeader("Content-Type")))
			{
				int contentLength = -1;

				try
				{
					contentLength = Integer.parseInt(request.getHeader("Content-Length"));
				} catch (NumberFormatException ex)
				{
				}

				if ((contentLength < 0) || (contentLength > 8192))
					throw new IOException();

				byte[] data = new byte[contentLength];

				while (contentLength > 0)
				{
					int received = input.read(data, data.length - contentLength,contentLength);

					if (received <= 0)
						throw new IOException();

					contentLength -= received;
				}

				body = new String(data, "UTF-8");
			}
		}

		return body;
	}

	private static String formatDate(Date date)
	{
		// A zero or negative time is treated as unset and shown as an empty string.
		if (date.getTime() <= 0)
		{
			return "";
		}

		return new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa z", Locale.US).format(date);
	}

	private static void sendRedirect(OutputStream output, String location)
			throws IOException
	{
		HttpResponse response = new HttpResponse();
		response.setStatusCode(301);
		response.setMessage(HttpResponse.reasonPhrase(301));
		// The Location is relative, so the browser resolves index.html against the current
		// /policy/ page.
		response.setProtocol("HTTP/1.0");
		response.addHeader("Location", location);

		response.write(output);
	}

	private void renderStatusPage(HttpRequest request, InputStream input,
			OutputStream output) throws IOException
	{
		// The report's raw values are replaced in place by display strings before the report is
		// added to the page. The casts need the engine to supply Date, Integer and Long values
		// under these keys, or a ClassCastException ends the request.
		NamedList pageData = buildPageData();

		NamedList policyStatus = getPolicyStatus();

		policyStatus.setValue("CurrentTime",
				formatDate((Date) policyStatus.valueOf("CurrentTime")));

		policyStatus.setValue("PasswordExpirationTime", formatDate((Date) policyStatus
				.valueOf("PasswordExpirationTime")));

		int encryptionStatus = ((Integer) policyStatus.valueOf("StorageEncryptionStatus"))
				.intValue();
		// Codes keep their number and gain the adapter's text. Example: 3 becomes "3 - " followed
		// by the text for 3.
		policyStatus.setValue("StorageEncryptionStatus", encryptionStatus + " - "
				+ DevicePolicyAdapter.encryptionStatusToString(encryptionStatus));

		policyStatus.setValue("EffectiveMaximumPasswordAge", AppInfo
				.formatDuration(((Long) policyStatus.valueOf("EffectiveMaximumPasswordAge"))
						.longValue()));

		policyStatus.setValue("RequestedMaximumPasswordAge", AppInfo
				.formatDuration(((Long) policyStatus.valueOf("RequestedMaximumPasswordAge"))
						.longValue()));

		int effectiveQuality = ((Integer) policyStatus
				.valueOf("EffectiveMinimumPasswordQuality")).intValue();
		policyStatus.setValue("EffectiveMinimumPasswordQuality",
				effectiveQuality
						+ " - "
						+ DevicePolicyAdapter
								.passwordQualityToString(effectiveQuality));
		int requestedQuality = ((Integer) policyStatus
				.valueOf("RequestedMinimumPasswordQuality")).intValue();
		policyStatus.setValue("RequestedMinimumPasswordQuality",
				requestedQuality
						+ " - "
						+ DevicePolicyAdapter
								.passwordQualityToString(requestedQuality));
		policyStatus.setValue("EffectiveMaximumInactivityTime", AppInfo
				.formatDuration(((Long) policyStatus
						.valueOf("EffectiveMaximumInactivityTime")).longValue()));

		policyStatus.setValue("RequestedMaximumInactivityTime", AppInfo
				.formatDuration(((Long) policyStatus
						.valueOf("RequestedMaximumInactivityTime")).longValue()));		

		pageData.add(policyStatus, "PolicyStatus");

		String contentEncoding = null;

		// Compressed output is used only when the client lists gzip in Accept-Encoding.
		if (AppInfo.containsToken(request.getHeader("Accept-Encoding"), "gzip"))
		{
			contentEncoding = "gzip";
		}

		host.sendTemplate(output, "/policy/index.html", pageData, contentEncoding);
	}

	private void handleReset(HttpRequest request, InputStream input,
			OutputStream output) throws IOException
	{
		boolean failed = false;

		String postBody = readPostBody(request, input);

		String reason = AppInfo.getParameter(postBody, "reason");
		String password = AppInfo.getParameter(postBody, "password");

		// An empty reason means the form was not submitted, so the form is shown. "Submit" tries
		// the reset. A successful reset, or any other non-empty reason, redirects to the status
		// page. Only a failed reset re-renders the form with Failed set.
		if (reason.length() > 0)
		{
			if (reason.equals("Submit"))
			{
				if (!resetPassword(password))
					failed = true;
			}

			if (!failed)
			{
				sendRedirect(output, "index.html");
				return;
			}
		}

		NamedList pageData = buildPageData();

		pageData.add(Boolean.valueOf(failed), "Failed");
		// The entered password is HTML-escaped before it is echoed back into the form.
		pageData.add(AppInfo.escapeHtml(password), "Password");

		String contentEncoding = null;

		if (AppInfo.containsToken(request.getHeader("Accept-Encoding"), "gzip"))
		{
			contentEncoding = "gzip";
		}

		host.sendTemplate(output, "/policy/reset.html", pageData, contentEncoding);
	}

	private boolean resetPassword(String password)
	{
		return controller.resetPassword(password);
	}

	private void handleLock(HttpRequest request, InputStream input,
			OutputStream output) throws IOException
	{
		String postBody = readPostBody(request, input);

		String reason = AppInfo.getParameter(postBody, "reason");

		// Any submitted reason returns to the status page, but only "Lock" acts; other values
		// redirect without doing anything.
		if (reason.length() > 0)
		{
			if (reason.equals("Lock"))
			{
				lockDevice();
			}

			sendRedirect(output, "index.html");
		} else
		{
			NamedList pageData = buildPageData();

			String contentEncoding = null;

			if (AppInfo.containsToken(request.getHeader("Accept-Encoding"), "gzip"))
			{
				contentEncoding = "gzip";
			}

			host.sendTemplate(output, "/policy/lock.html", pageData, contentEncoding);
		}
	}

	private void handleWipe(HttpRequest request, InputStream input,
			OutputStream output) throws IOException
	{
		String postBody = readPostBody(request, input);

		String reason = AppInfo.getParameter(postBody, "reason");

		// As in handleLock, only "Wipe" acts, and the wipe runs before the redirect is written.
		if (reason.length() > 0)
		{
			if (reason.equals("Wipe"))
			{
				wipeDevice();
			}

			sendRedirect(output, "index.html");
		} else
		{
			NamedList pageData = buildPageData();

			String contentEncoding = null;

			if (AppInfo.containsToken(request.getHeader("Accept-Encoding"), "gzip"))
			{
				contentEncoding = "gzip";
			}

			host.sendTemplate(output, "/policy/wipe.html", pageData, contentEncoding);
		}
	}

	/**
	 * Common header data for every template: the plugin name and path, plus host and device
	 * details read from the configuration keys below.
	 */
	private NamedList buildPageData()
	{
		NamedList pageData = new NamedList();

		pageData.add(getName(), "PluginName");
		pageData.add(getPath(), "PluginPath");

		pageData.add(config.getString("_app_name"), "HostName");
		pageData.add(config.getString("_app_package"), "HostPackage");
		pageData.add(config.getString("_app_version"), "HostVersion");

		pageData.add(config.getString("_device_id"), "DeviceID");
		pageData.add(config.getString("_device_phone"), "DevicePhone");
		pageData.add(config.getString("_device_serial"), "DeviceSerial");
		pageData.add(config.getString("_device_cpu"), "DeviceCPU");
		pageData.add(config.getString("_device_build"), "DeviceBuild");
		pageData.add(config.getString("_device_level"), "DeviceLevel");
		pageData.add(config.getString("_device_maker"), "DeviceMaker");
		pageData.add(config.getString("_device_model"), "DeviceModel");
		pageData.add(config.getString("_device_version"), "DeviceVersion");

		return pageData;
	}

	private NamedList getPolicyStatus()
	{
		return controller.buildStatusReport();
	}

	private void lockDevice()
	{
		// The form, SOAP and command paths all reach the engine's scheduleCheck through this one
		// method.
		controller.scheduleCheck();
	}

	private void wipeDevice()
	{
		controller.wipe();
	}

	@Override
	public Object read(SoapRequest message) throws SoapException
	{
		// Only the urn:Policy namespace is served. Unknown names in it, and every other namespace,
		// end in the same SoapException.
		if (message.getNamespace().equals("urn:Policy"))
		{
			if (message.getName().equals("GetPolicyStatus"))
			{
				return getPolicyStatus();
			}

			if (message.getName().equals("ResetPassword"))
			{
				String password = null;

				try
				{
					// A missing or non-string password leaves null, and null is still passed to
					// the engine.
					password = (String) message.getContent().valueOf("password");
				} catch (Exception ex)
				{
				}

				return Boolean.valueOf(resetPassword(password));
			}

			if (message.getName().equals("LockDevice"))
			{
				lockDevice();
				// Void.TYPE is returned as the result for methods that produce no value.
				return Void.TYPE;
			}

			if (message.getName().equals("WipeDevice"))
			{
				wipeDevice();
				return Void.TYPE;
			}
		}

		throw new SoapException("Unsupported Method");
	}

	@Override
	public String getName()
	{
		return pluginName;
	}

	@Override
	public void handleStream(HttpRequest request, InputStream input,
			OutputStream output) throws IOException
	{
		// Matches only the path part of the resource. Paths outside the set below get a 404.
		String permalink = AppInfo.getPath(request.getResource());

		if (permalink.equals("/policy/"))
		{
			renderStatusPage(request, input, output);
		} else if (permalink.equals("/policy/index.html"))
		{
			renderStatusPage(request, input, output);
		} else if (permalink.equals("/policy/reset.html"))
		{
			handleReset(request, input, output);
		} else if (permalink.equals("/policy/lock.html"))
		{
			handleLock(request, input, output);
		} else if (permalink.equals("/policy/wipe.html"))
		{
			handleWipe(request, input, output);
		} else if (permalink.equals("/policy/soap/"))
		{
			// This plugin is passed as the Decoder, so SOAP calls arrive in read.
			host.service(request, input, output, this);
		} else
		{
			host.sendStatus(output, 404);
		}
	}

	@Override
	public void attach(String name, ServerHost host)
	{
		if ((name != null) && (name.length() > 0))
		{
			pluginName = name;
		}

		this.host = host;

		// Order matters: the host must be set before its configuration is wrapped, and the engine
		// is built last from both. PolicyConfig throws if the host returns no configuration.
		config = new PolicyConfig(this.host.getConfig());

		controller = new PolicyEngine(this.host, config);
	}

	@Override
	public boolean accepts(HttpRequest request)
	{
		String permalink = AppInfo.getPath(request.getResource());

		// This must list the same paths that handleStream serves; otherwise requests are refused
		// or fall into its 404 branch.
		if ((permalink.equals("/policy/"))
				|| (permalink.equals("/policy/index.html"))
				|| (permalink.equals("/policy/reset.html"))
				|| (permalink.equals("/policy/lock.html"))
				|| (permalink.equals("/policy/wipe.html")))
		{
			return true;
		} else
		{
			return permalink.equals("/policy/soap/");
		}
	}

	@Override
	public boolean accepts(String parameters)
	{
		// Command form: policy, then an action, then an optional argument. Example: segments
		// policy, pass, abc reset the password to abc, while policy, pass alone resets it to an
		// empty string. Any policy path with a second segment is claimed even if the action is
		// unknown; a bare policy path is not.
		String[] path = AppInfo.splitPath(parameters);

		if ((path.length > 1) && (path[0].equals("policy")))
		{
			if (path[1].equals("pass"))
			{
				resetPassword(path.length > 2 ? path[2] : "");
			} else if (path[1].equals("lock"))
			{
				lockDevice();
			} else if (path[1].equals("wipe"))
			{
				wipeDevice();
			}

			return true;
		}

		return false;
	}

	@Override
	public Object getAttribute(String attributeName)
	{
		if (attributeName.equals("PolicyStatus"))
		{
			// Returns the engine's raw report, not the display strings built for the status page.
			return getPolicyStatus();
		}

		return null;
	}

	@Override
	public String getPath()
	{
		return "/policy/";
	}

	@Override
	public void start()
	{
		// The controller is null until attach has run, so start and stop before attach do nothing.
		if (controller != null)
		{
			controller.start();
		}
	}

	@Override
	public void stop()
	{
		if (controller != null)
		{
			controller.stop();
		}
	}
}
