/*
 * Holds an HTTP request line plus its headers and converts both to and from the wire format. read
 * clears the object and then parses ASCII lines from the stream: first the "method resource
 * protocol" line, then "Name: value" headers until a blank line. Body bytes are left unread. write
 * checks that all three request-line parts are set, builds the whole head in memory, and only then
 * copies it to the target stream. The setters trim their input and turn null into "", so an unset
 * part shows up as an empty string.
 */
package com.wellelix.android.athena.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public final class HttpRequest
{

    /**
     * Reads one byte at a time so nothing after the line's LF is taken from the stream, which
     * leaves a following body intact for the caller.
     */
    private static String readLine(InputStream stream) throws IOException
    {
        StringBuilder line = new StringBuilder();
        for (;;)
        {
            int c = stream.read();
            if (c < 0)
            {
                // End of stream before an LF always fails, even partway through a line.
                throw new IOException("Connection Closed");
            }
            // Only bytes 1 to 127 are allowed; NUL and anything outside ASCII abort the read.
            if (c < 1 || c > 127)
            {
                throw new IOException("Invalid Character");
            }
            if (c == '\n')
            {
                break;
            }
            // A CR is dropped wherever it appears, so both CRLF and bare LF endings give the same
            // text.
            if (c != '\r')
            {
                line.append((char)c);
            }
        }
        return line.toString();
    }


    private String method;
    private String resource;
    private String protocol;
    private HeaderMap headers;


    public void reset()
    {
        method = "";
        resource = "";
        protocol = "";
        headers.clear();
    }


    public void read(InputStream stream) throws IOException
    {
        reset();
        for (;;)
        {
            String line = readLine(stream);
            // Because reset empties method, the first line read is always treated as the request
            // line.
            if (method.length() == 0)
            {
                // These locals shadow the fields, which is why the assignments below use this.
                String resource = "";
                String protocol = "";
                line = line.trim();
                // Example: "GET /index.html HTTP/1.1" gives method "GET", resource "/index.html"
                // and protocol "HTTP/1.1".
                int offset = line.indexOf(' ');
                if (offset > 0)
                {
                    resource = line.substring(offset + 1).trim();
                    line = line.substring(0, offset);
                }
                // Everything after the second space, trimmed, becomes the protocol, so any extra
                // words stay in it.
                offset = resource.indexOf(' ');
                if (offset > 0)
                {
                    protocol = resource.substring(offset + 1).trim();
                    resource = resource.substring(0, offset);
                }
                // A line with fewer than three space-separated parts fails here; this includes a
                // blank first line.
                if (line.length() == 0 || resource.length() == 0 ||
                    protocol.length() == 0)
                {
                    throw new IOException("Invalid Request");
                }
                this.method = line;
                this.resource = resource;
                this.protocol = protocol;
            }
            else if (line.length() > 0)
            {
                String key = "";
                String value = "";
                int offset;
                // The split happens at the first colon, so "Host: a:80" gives key "Host" and value
                // "a:80"; a line with no colon, or one that starts with a colon, is rejected.
                if ((offset = line.indexOf(':')) > 0)
                {
                    key = line.substring(0, offset).trim();
                    value = line.substring(offset + 1).trim();
                }
                if (key.length() == 0 || value.length() == 0)
                {
                    throw new IOException("Invalid Header");
                }
                // A repeated header name adds to the existing entry instead of replacing it.
                headers.add(key, value);
            }
            else
            {
                // The blank line after the headers ends the read.
                break;
            }
        }
    }


    public void write(OutputStream stream) throws IOException
    {
        if (method.length() == 0)
        {
            throw new IOException("Invalid Method");
        }
        if (resource.length() == 0)
        {
            throw new IOException("Invalid Resource");
        }
        if (protocol.length() == 0)
        {
            throw new IOException("Invalid Protocol");
        }

        // The head is encoded into memory first, so a failed check above never writes a partial
        // head to the target stream.
        ChunkedOutputStream buffer = new ChunkedOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(buffer, "US-ASCII");
        writer.write(method);
        writer.write(" ");
        writer.write(resource);
        writer.write(" ");
        writer.write(protocol);
        writer.write("\r\n");
        // Each name is written once, with all of its values joined by ", ".
        for (int n = 0, size = headers.size(); n < size; n++)
        {
            writer.write(headers.getName(n));
            writer.write(": ");
            writer.write(headers.joinValues(n));
            writer.write("\r\n");
        }
        writer.write("\r\n");
        // The flush pushes the writer's buffered characters into the buffer before writeTo copies
        // them.
        writer.flush();
        buffer.writeTo(stream);
    }


    public void setMethod(String method)
    {
        this.method = (method != null ? method.trim() : "");
    }


    public void addHeader(String key, String value)
    {
        headers.add(key, value);
    }


    public String getMethod()
    {
        return method;
    }


    public void setResource(String resource)
    {
        this.resource = (resource != null ? resource.trim() : "");
    }


    /**
     * Removing the header first means every earlier value is dropped, not just the first one.
     */
    public void setHeader(String key, String value)
    {
        removeHeader(key);
        addHeader(key, value);
    }


    public String getResource()
    {
        return resource;
    }


    public void setProtocol(String protocol)
    {
        this.protocol = (protocol != null ? protocol.trim() : "");
    }


    public String getHeader(String key)
    {
        return headers.getValue(key);
    }


    public void removeHeader(String key)
    {
        headers.remove(key);
    }


    public HttpRequest()
    {
        method = "";
        resource = "";
        protocol = "";
        headers = new HeaderMap();
    }

}
