/*
 * Adapts SAX callbacks to a SoapParser by forwarding text chunks, element starts and element ends
 * with their namespace URI and local name, while the qualified name is dropped. All structure
 * checks and tree building happen in SoapParser.
 */
package com.wellelix.android.athena.core;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

final class SoapContentHandler extends DefaultHandler {

	final SoapParser parser;

	SoapContentHandler(SoapParser parser) {
		this.parser = parser;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// external entities are never loaded
		return new InputSource(new StringReader(""));
	}

	/**
	 * SAX may split one text node across several calls, which is why the text is appended rather
	 * than set.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		this.parser.appendText(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		this.parser.endElement(uri, localName);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {
		this.parser.startElement(uri, localName, attributes);
	}

}
