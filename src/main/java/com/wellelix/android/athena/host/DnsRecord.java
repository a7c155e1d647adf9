/*
 * Holds one DNS answer record's name, type and data bytes. The data is copied out of the reply
 * packet at construction, so later changes to the packet don't affect it.
 */
package com.wellelix.android.athena.host;

public class DnsRecord
{

    public DnsRecord(String recordName, int recordType, byte packet[], int offset, int length)
    {
        name = null;
        type = 0;
        data = null;
        name = recordName;
        type = recordType;
        data = new byte[length];
        System.arraycopy(packet, offset, data, 0, length);
    }

    public int getType()
    {
        return type;
    }

    public byte[] getData()
    {
        return data;
    }

    private String name;
    private int type;
    private byte data[];
}
