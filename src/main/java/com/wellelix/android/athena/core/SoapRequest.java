/*
 * Holds the name, namespace and NamedList content of one SOAP request, and hands itself to
 * SoapParser.parseRequest in readFrom and to SoapWriter.writeRequest in writeTo.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Mutable holder read by SoapParser.parseRequest and written by SoapWriter.writeRequest. clear() nulls
 * every field so an instance can be reused.
 */
final public class SoapRequest {
    private String name = null;
    private String namespace = null;
    private NamedList content = null;

    final public String getName() {
        return name;
    }
    
    final public void setContent(NamedList content)
    {
        // Stores the list by reference; later changes to it are visible through getContent().
        this.content = content;
    }

    final public void readFrom(InputStream is) throws SoapException, IOException
    {
        // The parser receives this instance itself; its SoapException and IOException pass
        // straight to the caller.
        SoapParser.parseRequest(this, is);
    }

    public void writeTo(OutputStream os) throws SoapException, IOException {
        SoapWriter.writeRequest(this, os);
    }

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public NamedList getContent() {
		return content;
	}

	public void clear() {
		// Resets all three fields so the instance can be filled again by readFrom or by the
		// setters.
		this.name = null;
		this.namespace = null;
		this.content = null;
	}

}
