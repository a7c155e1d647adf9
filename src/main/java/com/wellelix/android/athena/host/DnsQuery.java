package com.wellelix.android.athena.host;

import java.io.ByteArrayOutputStream;

class DnsQuery
{

    /**
     * i is the 16-bit query id and j the query type.
     */
    public DnsQuery(int i, String s, int j)
    {
        buffer = null;
        packet = null;
        buffer = new ByteArrayOutputStream(128);
        // header: id, flags (recursion desired), one question, no other records
        writeShort(i);
        writeShort(256);
        writeShort(1);
        writeShort(0);
        writeShort(0);
        writeShort(0);
        writeName(s);
        // Question type j, then class 1.
        writeShort(j);
        writeShort(1);
        packet = buffer.toByteArray();
    }

    private void writeByte(int i)
    {
        buffer.write(i & 0xff);
    }

    /**
     * Each dot-separated part is written as a length byte and its characters, ending with a zero
     * byte; e.g. "a.bc" gives 01 'a' 02 'b' 'c' 00. A null or empty name writes only the zero.
     */
    private void writeName(String s)
    {
        int i;
        int j;
        if(s != null)
            i = s.length();
        else
            i = 0;
        j = 0;
        int k;
        while(j < i) 
        {
            k = s.indexOf('.', j);
            if(k < 0)
                k = i;
            int l = k - j;
            writeByte(l);
            for(; j < k; j++)
            {
                char c = s.charAt(j);
                writeByte(c);
            }

            j++;
        }
        writeByte(0);
    }

    private void writeShort(int i)
    {
        // Big-endian: high byte first.
        int j = i >> 8;
        writeByte(j);
        writeByte(i);
    }

    public byte[] getPacket()
    {
        return packet;
    }

    private ByteArrayOutputStream buffer;
    private byte packet[];
}
