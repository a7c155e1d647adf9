package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Counterpart of SoapRequest, read by SoapParser.parse2 and written by SoapWriter.writeResponse.
 * clear() also drops the payload.
 */
final public class Frame {
    private Payload payload = null;
    private String title = null;
    private String summary = null;
    private NamedList content = null;

    final public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    final public void setContent(NamedList anArgument)
    {
        // Stores the list by reference, without copying it.
        content = anArgument;
    }

    final public void readFrom(InputStream is) throws SoapException, IOException
    {
        SoapParser.parse2(this, is);
    }

    public void writeTo(OutputStream os) throws SoapException, IOException {
        SoapWriter.writeResponse(this, os);
    }

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}

	public NamedList getContent() {
		return content;
	}

	public void clear() {
		payload = null;
		title = null;
		summary = null;
		content = null;
	}
}
