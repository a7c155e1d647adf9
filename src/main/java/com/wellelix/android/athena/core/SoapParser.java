/*
 * A namespace-aware SAX pass drives startElement, appendText and endElement, which track the
 * position around Envelope, Body and the method in a flags bitmask and build the method's content
 * as a tree of XmlElement nodes on a stack. When the method element closes, its child list becomes
 * the content of the request or response. For a response whose method is an envelope Fault, the
 * list becomes a SoapFault instead. After the pass, parseStream checks that an Envelope, a Body
 * and a method were all seen.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses a SOAP envelope into either a SoapRequest or a SoapResponse. Each constructor sets exactly
 * one of the two, and passing null throws.
 */
final class SoapParser {

	private SoapRequest request;
	private SoapResponse response;
	// 1: Envelope seen, 2: Body seen, 4: method seen, 16: inside Envelope, 32: inside Body
	private int flags;
	/**
	 * The stack holds the open elements from the method down, and its bottom entry is always the
	 * method's list element.
	 */
	private Stack elementStack;
	/**
	 * Text collected since the last start or end tag.
	 */
	private StringBuilder textBuffer;

	private SoapParser(SoapRequest request) {
		if (request == null) {
			throw new NullPointerException();
		}
		this.request = request;
	}

	private SoapParser(SoapResponse response) {
		if (response == null) {
			throw new NullPointerException();
		}
		this.response = response;
	}

	/**
	 * Clears whichever target this parser fills and starts with fresh flags, stack and buffer.
	 */
	private void reset() {
		if (this.request != null) {
			this.request.clear();
		}
		else {
			if (this.response != null) {
				this.response.clear();
			}
		}
		this.flags = 0;
		this.elementStack = new Stack();
		this.textBuffer = new StringBuilder();
	}

	public static void parseRequest(SoapRequest request, InputStream stream) throws SoapException, IOException {
		new SoapParser(request).parseStream(stream);
	}

	public static void parseResponse(SoapResponse response, InputStream stream) throws SoapException, IOException {
		new SoapParser(response).parseStream(stream);
	}

	/**
	 * reset runs before the null check, so even a null stream clears the target.
	 */
	private void parseStream(InputStream stream) throws SoapException, IOException {
		this.reset();
		if (stream == null) {
			throw new NullPointerException();
		}
		try {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Namespace awareness is needed because every Envelope and Body match compares the
				// namespace URI and the local name.
				spf.setNamespaceAware(true);
				SAXParser sax = spf.newSAXParser();
				sax.parse(stream, new SoapContentHandler(this));
				// The SAX pass does not enforce structure; missing parts are caught only here and
				// reported in this order, so a document with no Envelope reports that first.
				if ((this.flags & 1) == 0) {
					throw new SoapException("Missing Envelope");
				}
				if ((this.flags & 2) == 0) {
					throw new SoapException("Missing Body");
				}
				if ((this.flags & 4) == 0) {
					throw new SoapException("Missing Method");
				}
			}
			catch (SAXException ex) {
				// Parser errors are wrapped so that callers only see SoapException or IOException.
				throw new SoapException(ex);
			}
			catch (ParserConfigurationException ex) {
				throw new SoapException(ex);
			}
		}
		catch (Throwable ex) {
			// partial results are discarded only when parsing fails
			this.reset();
			// Precise rethrow keeps the declared exception types even though Throwable is caught.
			throw ex;
		}
	}

	void endElement(String uri, String localName) {
		String text = "";
		// Taking and clearing the text here ties it to the element now closing, so for a parent
		// only the text after its last child remains, and list elements ignore that.
		if (this.textBuffer.length() > 0) {
			text = this.textBuffer.toString();
			this.textBuffer.setLength(0);
		}
		// Closing Body or Envelope only clears its inside flag, because these wrappers are never
		// pushed on the stack.
		if ((this.flags & 32) != 0 && uri.equals("http://schemas.xmlsoap.org/soap/envelope/") && localName.equals("Body")) {
			this.flags &= ~32;
			return;
		}
		if ((this.flags & 16) != 0 && uri.equals("http://schemas.xmlsoap.org/soap/envelope/") && localName.equals("Envelope")) {
			this.flags &= ~16;
			return;
		}
		// Elements outside the method, such as a Header block or later Body children, were never
		// pushed, so an empty stack makes their end tag do nothing.
		if (!this.elementStack.empty()) {
			XmlElement element = (XmlElement)this.elementStack.pop();
			// For a leaf this stores its text, and for a nil element or one that has gained
			// children the call is ignored.
			element.setValue(text);
			if (!this.elementStack.empty()) {
				XmlElement parent = (XmlElement)this.elementStack.peek();
				parent.addChild(element);
			}
			else {
				// The stack has just emptied, so this was the method element, which was created as
				// kind 3 and therefore holds a NamedList.
				NamedList content = (NamedList)element.getValue();
				if (this.request != null) {
					this.request.setContent(content);
				}
				else if (this.response != null) {
					// A Fault in the envelope namespace becomes a SoapFault. Afterward name and
					// namespace are set to null.
					if (this.response.getNamespace().equals("http://schemas.xmlsoap.org/soap/envelope/") && this.response.getName().equals("Fault")) {
						// Each field is copied only when its child is a String, and an
						// IllegalArgumentException from valueOf leaves that field unset.
						final SoapFault fault = new SoapFault();
						try {
							Object v = content.valueOf("faultcode");
							if (v instanceof String) {
								fault.setFaultCode((String)v);
							}
						}
						catch (IllegalArgumentException ex) {
						}
						try {
							Object v = content.valueOf("faultstring");
							if (v instanceof String) {
								fault.setFaultString((String)v);
							}
						}
						catch (IllegalArgumentException ex) {
						}
						try {
							Object v = content.valueOf("faultactor");
							if (v instanceof String) {
								fault.setFaultActor((String)v);
							}
						}
						catch (IllegalArgumentException ex) {
						}
						try {
							// detail keeps whatever valueOf returns, whether text or a nested
							// list.
							fault.setDetail(content.valueOf("detail"));
						}
						catch (IllegalArgumentException ex) {
						}
						this.response.setFault(fault);
						this.response.setName(null);
						this.response.setNamespace(null);
					}
					else {
						this.response.setContent(content);
					}
				}
			}
		}
	}

	void startElement(String uri, String localName, Attributes attributes) {
		this.textBuffer.setLength(0);
		// Only the first Envelope counts, because flag 1 stays set and a later Envelope is handled
		// like any other element.
		if ((this.flags & 1) == 0 && uri.equals("http://schemas.xmlsoap.org/soap/envelope/") && localName.equals("Envelope")) {
			this.flags |= 1;
			this.flags |= 16;
			return;
		}
		// Elements before the Envelope opens or after it closes are ignored.
		if ((this.flags & 16) != 0) {
			if ((this.flags & 2) == 0 && uri.equals("http://schemas.xmlsoap.org/soap/envelope/") && localName.equals("Body")) {
				this.flags |= 2;
				this.flags |= 32;
				return;
			}
			// The first child of Body is taken as the method, whatever its namespace. Its URI
			// becomes the namespace of the request or the response.
			if ((this.flags & 32) != 0) {
				if ((this.flags & 4) == 0) {
					this.flags |= 4;
					if (this.request != null) {
						this.request.setName(localName);
						this.request.setNamespace(uri);
					}
					else if (this.response != null) {
						String method = localName;
						// "GetUserResponse" becomes "GetUser", since 8 is the length of
						// "Response". A name of exactly "Response" gives an empty method name.
						if (method.endsWith("Response")) {
							method = method.substring(0, method.length() - 8);
						}
						this.response.setName(method);
						this.response.setNamespace(uri);
					}
					// The method element is a list from the start, so a method with no children
					// still yields an empty NamedList.
					this.elementStack.push(new XmlElement(3));
					return;
				}
				// Children are pushed only while the method is open, because once it has closed
				// the stack is empty.
				if (!this.elementStack.empty()) {
					XmlElement e = new XmlElement(localName);
					String schema = "http://www.w3.org/2001/XMLSchema-instance";
					String nilValue = attributes.getValue(schema, "nil");
					// An xsi:nil of "1" or "true" makes the element nil, so it adds a null value
					// to its parent unless it later gains children.
					if (nilValue != null && (nilValue.equals("1") || nilValue.equals("true"))) {
						e.setKind(1);
					}
					this.elementStack.push(e);
				}
			}
		}
	}

	void appendText(char[] ch, int start, int length) {
		this.textBuffer.append(ch, start, length);
	}

}
