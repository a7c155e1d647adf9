/*
 * Base type for handlers attached to a ServerHost, in which every method is an empty default that
 * returns null or false or does nothing. Subclasses override only the hooks they need. Without
 * overrides, neither acceptsStatus nor any accepts overload ever matches, and getName, getCodes,
 * getPath and getAttribute all return null.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractHandler {

	public AbstractHandler() {
	}

	public String getName() {
		return null;
	}

	public int[] getCodes() {
		return null;
	}

	public void start() {
	}

	public void stop() {
	}

	public void attach(String name, ServerHost host) {
	}

	public boolean acceptsStatus(int code) {
		return false;
	}

	public boolean accepts(TrimmedPair namespace) {
		return false;
	}

	public boolean accepts(HttpRequest request) {
		return false;
	}

	public boolean accepts(String name) {
		return false;
	}

	public Object getAttribute(String key) {
		return null;
	}

	public String getPath() {
		return null;
	}

	public void handleRequest(TrimmedPair namespace, InputStream isr, OutputStream osw) {
	}

	public void handleStream(HttpRequest request, InputStream isr, OutputStream osw) throws IOException {
	}

}
