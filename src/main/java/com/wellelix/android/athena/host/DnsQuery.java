/*
 * Builds the wire bytes of a one-question DNS query in the constructor. It writes the header, name
 * and question fields high byte first into a growing buffer, and getPacket() returns the finished
 * array.
 */
package com.wellelix.android.athena.host;

import java.io.ByteArrayOutputStream;

class DnsQuery
{

    /**
     * id is the 16-bit query id and type the query type.
     */
    public DnsQuery(int id, String name, int type)
    {
        buffer = null;
        packet = null;
        buffer = new ByteArrayOutputStream(128);
        // header: id, flags (recursion desired), one question, no other records
        writeShort(id);
        // 256 is 0x0100, in which only the recursion-desired flag is set.
        writeShort(256);
        writeShort(1);
        writeShort(0);
        writeShort(0);
        writeShort(0);
        writeName(name);
        // Question type, then class 1.
        writeShort(type);
        writeShort(1);
        packet = buffer.toByteArray();
    }

    private void writeByte(int value)
    {
        buffer.write(value & 0xff);
    }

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
        // Each dot-separated label is written as its length followed by its characters, so "a.bc"
        // becomes 1 'a' 2 'b' 'c' 0. A null or empty name writes only the zero byte.
        while(j < i) 
        {
            k = s.indexOf('.', j);
            if(k < 0)
                k = i;
            writeByte(k - j);
            for(; j < k; j++)
            {
                writeByte(s.charAt(j));
            }

            j++;
        }
        writeByte(0);
    }

    /**
     * The high byte comes first, so 0x1234 is written as 0x12 then 0x34.
     */
    private void writeShort(int value)
    {
        writeByte(value >> 8);
        writeByte(value);
    }

    public byte[] getPacket()
    {
        return packet;
    }

    private ByteArrayOutputStream buffer;
    private byte packet[];
}
