package com.wellelix.android.athena.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Services available to handlers: config, logging, context, resources, connections, and writing
 * status, message or error replies to a stream.
 */
public interface ServerHost {

	int compare(String left, String right);

	Logger getLogger();

	Context getContext();

	URLConnection openConnection(String name) throws IOException;

	KeyValueStore getConfig();

	AbstractHandler[] getHandlers();

	InputStream openResource(String url);

	boolean isAllowed(String url, int mask);

	void sendStatus(OutputStream stream, int code) throws IOException;

	void sendMessage(OutputStream stream, String format) throws IOException;

	void sendError(OutputStream stream, String path, NamedList headers, String reason) throws IOException;

	void service(HttpRequest request, InputStream isr, OutputStream osw, Decoder decoder) throws IOException;

}
