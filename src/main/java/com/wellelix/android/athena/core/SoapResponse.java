/*
 * Holds one SOAP response: a name, a namespace, NamedList content and an optional SoapFault.
 * readFrom hands this object to SoapParser.parseResponse, and writeTo hands it to
 * SoapWriter.writeResponse.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Counterpart of SoapRequest, read by SoapParser.parseResponse and written by SoapWriter.writeResponse.
 * clear() also drops the fault.
 */
final public class SoapResponse {
    /**
     * Null until setFault is given a fault; clear() sets it back to null.
     */
    private SoapFault fault = null;
    private String name = null;
    private String namespace = null;
    private NamedList content = null;

    final public SoapFault getFault() {
        return fault;
    }

    public void setFault(SoapFault fault) {
        this.fault = fault;
    }

    final public void setContent(NamedList content)
    {
        // Stores the list by reference, without copying it.
        this.content = content;
    }

    final public void readFrom(InputStream is) throws SoapException, IOException
    {
        // The parser receives this instance itself; its SoapException and IOException reach the
        // caller unchanged.
        SoapParser.parseResponse(this, is);
    }

    public void writeTo(OutputStream os) throws SoapException, IOException {
        SoapWriter.writeResponse(this, os);
    }

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getNamespace() {
		return namespace;
	}

	public NamedList getContent() {
		return content;
	}

	public void clear() {
		// Resets every field, including the fault, so a reused instance carries nothing over from
		// an earlier response.
		fault = null;
		name = null;
		namespace = null;
		content = null;
	}
}
