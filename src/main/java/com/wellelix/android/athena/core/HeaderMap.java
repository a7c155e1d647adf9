package com.wellelix.android.athena.core;

public final class HeaderMap
{

    private NamedList entries;


    private int indexOfKey(String key)
    {
        if (key == null || key.length() == 0)
        {
            throw new IllegalArgumentException();
        }
        return entries.indexOfName(key);
    }


    public String getName(int index)
    {
        return entries.nameAt(index);
    }


    public String getValue(String key)
    {
        int index = indexOfKey(key);
        return (index >= 0 ? joinValues(index) : null);
    }


    public void clear()
    {
        entries.clear();
    }


    public void add(String key, String value)
    {
        if (value == null || value.length() == 0)
        {
            throw new IllegalArgumentException();
        }

        int index = indexOfKey(key);
        if (index < 0)
        {
            entries.add(value, key);
        }
        else
        {
            Object value2 = entries.valueAt(index);
            if (value2 instanceof String)
            {
                String value3 = (String)value2;
                value2 = new NamedList();
                entries.setValueAt(index, value2);
                ((NamedList)value2).add(value3);
            }
            ((NamedList)value2).add(value);
        }
    }


    public int size()
    {
        return entries.getSize();
    }


    public void remove(String key)
    {
        int index = indexOfKey(key);
        if (index >= 0)
        {
            removeAt(index);
        }
    }


    public String joinValues(int index)
    {
        String value = null;
        Object value2 = entries.valueAt(index);
        if (value2 instanceof String)
        {
            value = (String)value2;
        }
        else
        {
            StringBuilder buffer = new StringBuilder();
            int total = ((NamedList)value2).getSize();
            for (int n = 0; n < total; n++)
            {
                if (n > 0)
                {
                    buffer.append(", ");
                }
                buffer.append((String)((NamedList)value2).valueAt(n));
            }
            value = buffer.toString();
        }
        return value;
    }


    public void removeAt(int index)
    {
        entries.removeAt(index);
    }


    public HeaderMap()
    {
        entries = new NamedList();
    }

}
