/*
 * Serializes a SoapRequest or SoapResponse into a UTF-8 SOAP envelope on a caller-supplied stream.
 * Each static entry point builds a one-use writer around one message and calls writeEnvelope. That
 * method writes either a fault element, when a response carries a fault, or a method element whose
 * children come from the message's NamedList content. writeValue turns each value into an element
 * and recurses into nested NamedLists, and writeEscaped makes text fit for element content.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

final class SoapWriter {
	/**
	 * Exactly one of request and response is set, by whichever private constructor ran; a non-null
	 * response also adds the Response suffix, enables default result names and allows a fault
	 * body.
	 */
	private SoapRequest request = null;
	private SoapResponse response = null;
	/**
	 * Created inside writeEnvelope, so each SoapWriter instance serves one envelope only.
	 */
	private OutputStreamWriter writer = null;
	
	private SoapWriter(SoapRequest request) {
		super();
		if (request == null) throw new NullPointerException();
		this.request = request;
	}
	
	private SoapWriter(SoapResponse response) {
		super();
		if (response == null) throw new NullPointerException();
		this.response = response;
	}
	
	/**
	 * Writes an XML SOAP message for a request to the specified output stream.
	 */
	public static void writeRequest(SoapRequest src, OutputStream dst) throws SoapException, IOException {
		new SoapWriter(src).writeEnvelope(dst);
	}
	
	/**
	 * Writes an XML SOAP message for a response to the specified output stream.
	 */
	public static void writeResponse(SoapResponse src, OutputStream dst) throws SoapException, IOException {
		new SoapWriter(src).writeEnvelope(dst);
	}
	
	/**
	 * A response that carries a fault is written as a fault instead of a method element. On the
	 * method path, the method name and namespace are checked before any bytes go out, so a missing
	 * method leaves dst untouched.
	 */
	private void writeEnvelope(OutputStream dst) throws SoapException, IOException {
		try {
			if (dst == null) throw new NullPointerException();
			String method = null;
			String namespace = null;
			NamedList arguments = null;
			// Only a response can carry a fault; a request always takes the method path.
			SoapFault fault = (this.response != null) ? this.response.getFault() : null;
			if (fault == null) {
				if (this.request != null) {
					method = this.request.getName();
					namespace = this.request.getNamespace();
					arguments = this.request.getContent();
				} else if (this.response != null) {
					method = this.response.getName();
					namespace = this.response.getNamespace();
					arguments = this.response.getContent();
				}
				if (method == null) method = "";
				method = method.trim();
				// Trimming first means a name made only of spaces fails here as well.
				if (method.length() == 0) throw new SoapException("Missing Method");
				if (namespace == null) namespace = "";
				namespace = namespace.trim();
			}
			// The writer is flushed but never closed, so dst stays open for the caller. A failed
			// flush of a whole envelope reaches the caller.
			this.writer = new OutputStreamWriter(dst, "UTF-8");
			this.writeText("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			this.writeText("<env:Envelope");
			this.writeText(" xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"");
			this.writeText(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			this.writeText("<env:Body>");
			if (fault == null) {
				this.writeText("<");
				this.writeText(method);
				if (this.response != null) this.writeText("Response");
				if (namespace.length() > 0) {
					this.writeText(" xmlns=\"");
					this.writeText(namespace);
					this.writeText("\"");
				}
				this.writeText(">");
				// Null content writes an empty method element, for example <Ping></Ping> for a
				// request named Ping.
				int count = (arguments != null) ? arguments.getSize() : 0;
				for (int i = 0; i < count; i++) {
					String name = arguments.nameAt(i);
					Object value = arguments.valueAt(i);
					if (name.length() == 0) {
						if (this.response != null) {
							// Response values without a name get positional defaults: for method
							// GetTime, index 0 becomes GetTimeResult and index 1 becomes
							// GetTimeResult2.
							name = method + "Result";
							if (i > 0) name = name + Integer.toString(i + 1);
						} else {
							throw new SoapException("Unnamed Parameter");
						}
					}
					this.writeValue(name, value);
				}
				this.writeText("</");
				this.writeText(method);
				if (this.response != null) this.writeText("Response");
				this.writeText(">");
			} else {
				String faultCode = fault.getFaultCode();
				if (faultCode == null) faultCode = "";
				faultCode = faultCode.trim();
				// The fault checks run after the envelope opening has been written, so on failure
				// the finally block flushes that partial text to dst before the exception
				// propagates.
				if (faultCode.length() == 0) throw new SoapException("Missing Fault Code");
				String faultString = fault.getFaultString();
				if (faultString == null) faultString = "";
				faultString = faultString.trim();
				if (faultString.length() == 0) throw new SoapException("Missing Fault String");
				String faultActor = fault.getFaultActor();
				if (faultActor == null) faultActor = "";
				faultActor = faultActor.trim();
				Object faultDetail = fault.getDetail();
				this.writeText("<env:Fault><faultcode>");
				this.writeEscaped(faultCode);
				this.writeText("</faultcode><faultstring>");
				this.writeEscaped(faultString);
				this.writeText("</faultstring>");
				if (faultActor.length() > 0) {
					this.writeText("<faultactor>");
					this.writeEscaped(faultActor);
					this.writeText("</faultactor>");
				}
				// A null detail is omitted; a NamedList detail becomes nested elements under
				// detail.
				if (faultDetail != null) this.writeValue("detail", faultDetail);
				this.writeText("</env:Fault>");
			}
			this.writeText("</env:Body></env:Envelope>");
			this.writer.flush();
		} finally {
			try {
				// An IOException here is swallowed so it cannot replace an exception already
				// leaving the try block.
				if (this.writer != null) this.writer.flush();
			} catch (IOException ex) {
				// do nothing
			}
		}
	}
	
	private void writeText(String text) throws IOException {
		this.writer.write(text);
	}
	
	private void writeValue(String name, Object value) throws SoapException, IOException {
		// Entries of nested lists get no default name, unlike unnamed top-level response values,
		// so a null or empty name there throws here.
		if ((name == null) || (name.length() == 0)) {
			// can't create nameless elements
			throw new SoapException("Unnamed Value");
		} else if (value == null) {
			this.writeText("<");
			this.writeText(name);
			// A null value becomes a self-closing nil element, for example <Note xsi:nil="1"/>.
			this.writeText(" xsi:nil=\"1\"/>");
		} else if (value instanceof NamedList) {
			// write a nested XML element for a named list
			this.writeText("<");
			this.writeText(name);
			this.writeText(">");
			NamedList list = (NamedList)value;
			int count = list.getSize();
			for (int i = 0; i < count; i++) {
				this.writeValue(list.nameAt(i), list.valueAt(i));
			}
			this.writeText("</");
			this.writeText(name);
			this.writeText(">");
		} else {
			// convert supported value types to text
			String text = null;
			if (value instanceof String) {
				text = ((String)value);
			} else if (value instanceof Integer) {
				text = value.toString();
			} else if (value instanceof Boolean) {
				// Booleans are written as 1 and 0, both valid xsd:boolean forms.
				text = (((Boolean)value).booleanValue()) ? "1" : "0";
			} else if (value instanceof Date) {
				text = AppInfo.formatDate((Date)value);
			} else if (value instanceof Long) {
				text = value.toString();
			} else if (value instanceof Short) {
				text = value.toString();
			} else if (value instanceof Float) {
				text = value.toString();
			} else if (value instanceof Double) {
				text = value.toString();
			}
			if (text != null) {
				// write an XML element for a property
				this.writeText("<");
				this.writeText(name);
				this.writeText(">");
				this.writeEscaped(text);
				this.writeText("</");
				this.writeText(name);
				this.writeText(">");
			} else {
				// Any other type, such as Byte or an array, ends the write with the class name in
				// the message.
				throw new SoapException("Unsupported Type: " + value.getClass().getName());
			}
		}
	}
	
	// escapes XML markup characters and drops control characters
	private void writeEscaped(String text) throws IOException {
		if (text != null) {
			// start marks the first character not yet written, so runs of plain characters go out
			// in one write. For a<b: at i=1, a is written and then &lt;, start becomes 2, and the
			// tail writes b.
			int start = 0;
			int length = text.length();
			for (int i = 0; i < length; i++) {
				char ch = text.charAt(i);
				String esc;
				switch (ch) {
					case '&': esc = "&amp;"; break;
					case '<': esc = "&lt;"; break;
					case '>': esc = "&gt;"; break;
					default:
						// Characters below 0x20 other than tab, LF and CR are dropped, as XML 1.0
						// cannot carry them.
						if ((ch < 0x20) && (ch != '\t') && (ch != '\n') && (ch != '\r')) {
							esc = ""; // omit control characters (except standard whitespace)
						} else {
							continue;
						}
						break;
				}
				int count = (i - start);
				if (count > 0) this.writer.write(text, start, count);
				this.writer.write(esc);
				start = (i + 1);
			}
			int count = (text.length() - start);
			// A count equal to the length means nothing was escaped, so the whole string is
			// written at once.
			if (count == text.length()) {
				this.writer.write(text);
			} else if (count > 0) {
				this.writer.write(text, start, count);
			}
		}
	}
	
}
