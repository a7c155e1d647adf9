/*
 * Resolves DNS records over UDP. The constructor builds a read-only server list from "host:port"
 * strings. If none parse, it falls back to the device's net.dns1 and net.dns2 properties, then to
 * two fixed addresses, and it also sets the per-server timeout and retry count. query() builds one
 * packet with DnsQuery and sends it to each server in turn through sendQuery, doubling the timeout
 * on every retry. It parses replies with parseResponse and readName into DnsRecord objects and
 * returns as soon as one reply yields a record. query is synchronized, so the shared id counter
 * advances by exactly one per call.
 */
package com.wellelix.android.athena.host;

import android.util.Log;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class DnsClient
{

    public DnsClient(String addresses[], int timeout, int maxRetries)
    {
        servers = null;
        timeoutMs = 0;
        retries = 0;
        queryId = 0;
        // The list is mutable only during construction so addServer can append to it. Once it is
        // wrapped as unmodifiable, a further addServer call would throw
        // UnsupportedOperationException.
        servers = new ArrayList();
        if(addresses != null)
        {
            int count = addresses.length;
            for(int index = 0; index < count; index++)
            {
                addServer(addresses[index]);
            }

        }
        // The fallbacks apply only when no given address produced a non-empty host, including when
        // addresses is null or empty.
        if(servers.isEmpty())
        {
            addServer(getSystemProperty("net.dns1"));
            addServer(getSystemProperty("net.dns2"));
        }
        if(servers.isEmpty())
        {
            addServer("8.8.8.8:53");
            addServer("8.8.4.4:53");
        }
        servers = Collections.unmodifiableList(servers);
        // timeoutMs is still 0 here, so a negative maxRetries leaves retries at 0: one attempt per
        // server.
        int retryCount = timeoutMs;
        // The timeout has a floor of 1000 ms: 300 becomes 1000, while 2500 stays 2500.
        timeout = timeout < 1000 ? 1000 : timeout;
        timeoutMs = timeout;
        if(maxRetries >= 0)
            retryCount = maxRetries;
        retries = retryCount;
    }

    // Reads a possibly compressed domain name; returns the offset just past it.
    private static int readName(byte packet[], int offset, StringBuilder name, int depth)
    {
        // The depth limit of 4 caps chains of compression pointers, so a pointer loop ends in
        // IllegalArgumentException, which parseResponse catches.
        if(packet == null || offset < 0 || name == null || depth >= 4)
            throw new IllegalArgumentException();
        while(packet[offset] != 0)
        {
            // A pointer's target offset is the low 6 bits of this byte and the next byte, so 0xC0
            // 0x0C points to offset 12. The name at the target is appended, and the caller resumes
            // after the 2-byte pointer.
            if((packet[offset] & 0xc0) != 0)
            {
                readName(packet, (packet[offset] & 0x3f) << 8 | packet[offset + 1] & 0xff, name, depth + 1);
                return offset + 2;
            }
            if(name.length() > 0)
                name.append('.');
            // Otherwise this byte is a label length followed by that many label bytes, and labels
            // are joined with dots.
            int length = packet[offset] & 0xff;
            offset++;
            for(; length > 0; length--)
            {
                name.append((char)packet[offset]);
                offset++;
            }

        }
        // Skips the terminating zero byte, so the result is the first offset after the name.
        return offset + 1;
    }

    private void addServer(String address)
    {
        Log.v("DNSCLIENT", "DnsClient.addServer(), address at entry: " + address);
        // A null address, such as a missing system property, becomes empty and is then dropped by
        // the length check below.
        if(address == null)
            address = "";
        int port = 53;
        int first = address.indexOf(':');
        int last = address.lastIndexOf(':');
        // Two or more colons are read as a bracketed IPv6 form: "[::1]:5353" gives host "::1" and
        // port 5353. Without a ']' the whole string is kept as the host, with port 53.
        if(first != last)
        {
            int bracket = address.indexOf(']');
            if(bracket >= 0)
            {
                last++;
                try
                {
                    port = Integer.parseInt(address.substring(last));
                }
                catch(NumberFormatException numberformatexception) { }
                address = address.substring(1, bracket);
            }
        } else
        if(first >= 0)
        {
            int start = first + 1;
            try
            {
                port = Integer.parseInt(address.substring(start));
            }
            catch(NumberFormatException numberformatexception) { }
            address = address.substring(0, first);
        }
        Log.v("DNSCLIENT", "DnsClient.addServer(), address after parse: " + address + ", port: " + port);
        if(address.length() > 0)
        {
            // The InetSocketAddress constructor resolves a hostname and throws
            // IllegalArgumentException for a port outside 0-65535. Equal addresses from two
            // sources are stored once.
            InetSocketAddress server = new InetSocketAddress(address, port);
            if(!servers.contains(server))
                servers.add(server);
        }
    }

    // Skips the question section and collects each answer record.
    private void parseResponse(byte packet[], List list)
    {
        try
        {
            // The counts are big-endian 16-bit values at header bytes 4-5 and 6-7, and the
            // sections start after the 12-byte header.
            int questionCount = (packet[4] & 0xff) << 8 | packet[5] & 0xff;
            int answerCount = (packet[6] & 0xff) << 8 | packet[7] & 0xff;
            int offset = 12;
            while(questionCount-- > 0)
                offset = readName(packet, offset, new StringBuilder(), 0) + 4;
            while(answerCount-- > 0)
            {
                StringBuilder name = new StringBuilder();
                int end = readName(packet, offset, name, 0);
                int type = (packet[end] & 0xff) << 8 | packet[end + 1] & 0xff;
                // type (2), class (2) and ttl (4) precede the data length
                int lengthOffset = end + 8;
                int length = (packet[lengthOffset] & 0xff) << 8 | packet[lengthOffset + 1] & 0xff;
                int dataOffset = lengthOffset + 2;
                // Every answer is kept whatever its type, with its data bytes copied out by
                // DnsRecord.
                list.add(new DnsRecord(name.toString(), type, packet, dataOffset, length));
                offset = dataOffset + length;
            }
        }
        catch(Exception exception) { }
    }

    private byte[] sendQuery(SocketAddress server, byte query[], int timeout)
    {
        try
        {
            // Replies are capped at 512 bytes, and receive cuts a longer datagram to the buffer
            // size.
            DatagramPacket response = new DatagramPacket(new byte[512], 512);
            DatagramPacket request = new DatagramPacket(query, query.length);
            DatagramSocket socket = new DatagramSocket();
            byte reply[];
            try
            {
                // Connecting makes receive accept datagrams only from this server.
                socket.connect(server);
                socket.setSoTimeout(timeout);
                socket.send(request);
                // receive waits at most timeout ms before throwing SocketTimeoutException, which
                // becomes a null result below.
                socket.receive(response);
                reply = new byte[response.getLength()];
                System.arraycopy(response.getData(), response.getOffset(), reply, 0, reply.length);
                // the reply must carry the query's id
                if(reply.length < 12 || query.length < 12 || reply[0] != query[0] || reply[1] != query[1])
                    return null;
            }
            finally
            {
                // Closes the socket on the id-mismatch return as well as on exceptions.
                socket.close();
            }
            return reply;
        }
        catch(Exception exception) { }
        return null;
    }

    private static String getSystemProperty(String key)
    {
        String value = null;
        try
        {
            // Reflection reaches the hidden android.os.SystemProperties.get(String). Any failure
            // yields null, which addServer ignores.
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", new Class[] {
                String.class
            });
            value = (String)method.invoke(null, new Object[] {
                key
            });
        }
        catch(Exception exception) { }
        return value;
    }

    public List getServers()
    {
        return servers;
    }

    public synchronized List query(String name, int type)
    {
        // The id wraps within 16 bits, so 65535 is followed by 0.
        queryId = queryId + 1 & 0xffff;
        byte packet[] = (new DnsQuery(queryId, name, type)).getPacket();
        List list = new ArrayList();
        for(int j = 0; j < servers.size(); j++)
        {
            SocketAddress server = (SocketAddress)servers.get(j);
            int timeout = timeoutMs;
            // With timeoutMs 1000 and retries 2, a server gets waits of 1000, 2000 and 4000 ms.
            // The next server starts again at 1000.
            for(int attempts = retries; attempts >= 0; attempts--)
            {
                byte reply[] = sendQuery(server, packet, timeout);
                if(reply != null)
                {
                    parseResponse(reply, list);
                    // A reply with no parsed records, such as an error reply, does not end the
                    // search, and the next attempt or server is tried.
                    if(list.size() > 0)
                        return list;
                }
                timeout *= 2;
            }

        }

        // The list is empty when no server produced a record.
        return list;
    }

    private List servers;
    private int timeoutMs;
    private int retries;
    private int queryId;
}
