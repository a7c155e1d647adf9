/*
 * Holds an HTTP response status line and its headers, which can be parsed from a stream or
 * serialized to one. No body is read or written. parse reads ASCII lines ending in LF, where the
 * first line gives the protocol, code and reason, and later lines are name-value headers up to a
 * blank line. write checks the status fields, renders the whole header block into a
 * ChunkedOutputStream and only then copies it to the target. reasonPhrase maps standard codes to
 * their text.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public final class HttpResponse {

	private int statusCode;
	private String message;
	private String protocol;
	private HeaderMap headers;

	public HttpResponse() {
		this.statusCode = 0;
		this.message = "";
		this.protocol = "";
		this.headers = new HeaderMap();
	}

	/**
	 * Codes not listed, such as 418 or 0, give an empty string, not null.
	 */
	public static String reasonPhrase(int status) {
		String v = null;
		switch (status) {
			case 200:
				v = "OK";
				break;
			case 201:
				v = "Created";
				break;
			case 202:
				v = "Accepted";
				break;
			case 203:
				v = "Non-Authoritative Information";
				break;
			case 204:
				v = "No Content";
				break;
			case 205:
				v = "Reset Content";
				break;
			case 206:
				v = "Partial Content";
				break;
			case 100:
				v = "Continue";
				break;
			case 101:
				v = "Switching Protocols";
				break;
			case 400:
				v = "Bad Request";
				break;
			case 402:
				v = "Payment Required";
				break;
			case 401:
				v = "Unauthorized";
				break;
			case 403:
				v = "Forbidden";
				break;
			case 404:
				v = "Not Found";
				break;
			case 405:
				v = "Method Not Allowed";
				break;
			case 406:
				v = "Not Acceptable";
				break;
			case 407:
				v = "Proxy Authentication Required";
				break;
			case 408:
				v = "Request Timeout";
				break;
			case 409:
				v = "Conflict";
				break;
			case 410:
				v = "Gone";
				break;
			case 411:
				v = "Length Required";
				break;
			case 412:
				v = "Precondition Failed";
				break;
			case 413:
				v = "Request Entity Too Large";
				break;
			case 414:
				v = "Request URI Too Long";
				break;
			case 415:
				v = "Unsupported Media Type";
				break;
			case 300:
				v = "Multiple Choices";
				break;
			case 301:
				v = "Moved Permanently";
				break;
			case 302:
				v = "Moved Temporarily";
				break;
			case 303:
				v = "See Other";
				break;
			case 304:
				v = "Not Modified";
				break;
			case 305:
				v = "Use Proxy";
				break;
			case 500:
				v = "Internal Server Error";
				break;
			case 501:
				v = "Not Implemented";
				break;
			case 502:
				v = "Bad Gateway";
				break;
			case 503:
				v = "Service Unavailable";
				break;
			case 504:
				v = "Gateway Timeout";
				break;
			case 505:
				v = "HTTP Version Not Supported";
				break;
			default:
				v = "";
				break;
		}
		return v;
	}

	/**
	 * Returns one line without its terminator, dropping every '\r' wherever it appears in the
	 * line. End of stream, or a byte outside 1..127 including NUL, throws, so a line never ends
	 * silently at EOF.
	 */
	private static String readLine(InputStream stream) throws IOException {
		StringBuilder text = new StringBuilder();
		while (true) {
			int ch = stream.read();
			if (ch < 0) {
				throw new IOException("Connection Closed");
			}
			if (ch < 1 || ch > 127) {
				throw new IOException("Invalid Character");
			}
			if (ch == '\n') {
				return text.toString();
			}
			else if (ch == '\r') {
				// carriage returns are skipped
			}
			else {
				text.append((char)ch);
			}
		}
	}

	/**
	 * The same HeaderMap is cleared and kept rather than replaced.
	 */
	public void reset() {
		this.statusCode = 0;
		this.message = "";
		this.protocol = "";
		this.headers.clear();
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void parse(InputStream stream) throws IOException {
		// Resetting first makes statusCode 0, which marks the next line as the status line and
		// keeps fields from an earlier parse out of this one.
		this.reset();

		String line;
		while (true) {
			line = readLine(stream);
			if (this.statusCode == 0) {
				int code = 0;
				String protocol = line.trim();
				String codeText = "";
				// For example, "HTTP/1.1 404 Not Found" splits into protocol "HTTP/1.1", codeText
				// "404" and message "Not Found", while "HTTP/1.1 200" leaves message empty, so
				// code stays 0.
				int space = protocol.indexOf(' ');
				if (space > 0) {
					codeText = protocol.substring(space + 1).trim();
					protocol = protocol.substring(0, space);
				}
				String message = "";
				int nextSpace = codeText.indexOf(' ');
				if (nextSpace > 0) {
					message = codeText.substring(nextSpace + 1).trim();
					codeText = codeText.substring(0, nextSpace);
				}
				if (protocol.length() > 0 && codeText.length() > 0 && message.length() > 0) {
					try {
						code = Integer.parseInt(codeText);
					}
					catch (NumberFormatException ex) {
					}
				}
				// A missing reason phrase, or a zero, negative or non-numeric code, all end up
				// here.
				if (code <= 0) {
					throw new IOException("Invalid Response");
				}
				this.statusCode = code;
				this.message = message;
				this.protocol = protocol;
			}
			else if (line.length() > 0) {
				String key = "";
				String value = "";
				int colon = line.indexOf(':');
				// The check colon > 0 requires a name before the colon; a line without one leaves
				// key empty and ends the loop.
				if (colon > 0) {
					key = line.substring(0, colon).trim();
					value = line.substring(colon + 1).trim();
				}
				if (key.length() == 0 || value.length() == 0) {
					break;
				}
				this.headers.add(key, value);
			}
			else {
				break;
			}
		}
		// Only the blank line that ends the header block returns normally, and a malformed header
		// line falls through to the throw below.
		if (line.length() <= 0) {
			return;
		}
		throw new IOException("Invalid Header");
	}

	/**
	 * The output is the status line and then one "name: values" line per header, each ending in
	 * CRLF, followed by an empty line; a header's values come combined from joinValues.
	 */
	public void write(OutputStream stream) throws IOException {
		if (this.statusCode <= 0) {
			throw new IOException("Invalid Status");
		}
		if (this.message.length() == 0) {
			throw new IOException("Invalid Message");
		}
		if (this.protocol.length() == 0) {
			throw new IOException("Invalid Protocol");
		}
		// The header block is built fully in memory, so the target gets it in a single writeTo
		// call that also flushes.
		ChunkedOutputStream buffer = new ChunkedOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(buffer, "US-ASCII");
		writer.write(this.protocol);
		writer.write(" ");
		writer.write(Integer.toString(this.statusCode));
		writer.write(" ");
		writer.write(this.message);
		writer.write("\r\n");
		for (int i = 0, n = this.headers.size(); i < n; i++) {
			writer.write(this.headers.getName(i));
			writer.write(": ");
			writer.write(this.headers.joinValues(i));
			writer.write("\r\n");
		}
		writer.write("\r\n");
		writer.flush();
		buffer.writeTo(stream);
	}

	public void setMessage(String message) {
		// A null or blank message becomes empty, which write later rejects as "Invalid Message".
		this.message = message == null ? "" : message.trim();
	}

	public void addHeader(String name, String value) {
		this.headers.add(name, value);
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol == null ? "" : protocol.trim();
	}

	public String getHeader(String key) {
		return this.headers.getValue(key);
	}
}
