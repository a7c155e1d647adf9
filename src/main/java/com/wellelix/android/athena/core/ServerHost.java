package com.wellelix.android.athena.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Services available to handlers: config, logging, context, resources, connections, and writing
 * status, static file or rendered template replies to a stream.
 */
public interface ServerHost {

	int getUserLevel(String id, String password);

	Logger getLogger();

	Context getContext();

	URLConnection openConnection(String url) throws IOException;

	KeyValueStore getConfig();

	AbstractHandler[] getHandlers();

	InputStream openResource(String path);

	boolean isAllowed(String resource, int level);

	void sendStatus(OutputStream stream, int code) throws IOException;

	void sendFile(OutputStream stream, String path) throws IOException;

	void sendTemplate(OutputStream stream, String path, NamedList variables, String encoding) throws IOException;

	void service(HttpRequest request, InputStream isr, OutputStream osw, Decoder decoder) throws IOException;

}
