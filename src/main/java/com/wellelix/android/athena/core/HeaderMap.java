/*
 * Holds HTTP-style headers by name. A name with one value stores that value as a plain String, and
 * the stored value becomes a nested NamedList once a second value is added under the same name.
 * getValue and joinValues give callers a single string by joining multiple values with ", ".
 * Index-based methods follow the order in which names were first added.
 */
package com.wellelix.android.athena.core;

public final class HeaderMap
{

    /**
     * Each entry's value is either a String or a NamedList of Strings; joinValues and add depend
     * on exactly these two shapes.
     */
    private NamedList entries;


    /**
     * A null or empty key is rejected with IllegalArgumentException before the lookup; a negative
     * result means the name is absent.
     */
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


    /**
     * Empty or null values are rejected as well, so every stored value is non-empty.
     */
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
            // Example: add("Accept","a") stores "a"; add("Accept","b") replaces it with a list
            // ["a","b"], and getValue then returns "a, b".
            Object values = entries.valueAt(index);
            if (values instanceof String)
            {
                String first = (String)values;
                values = new NamedList();
                entries.setValueAt(index, values);
                ((NamedList)values).add(first);
            }
            ((NamedList)values).add(value);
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


    /**
     * Callers must pass an index below size(); the value there is cast to either String or
     * NamedList.
     */
    public String joinValues(int index)
    {
        String value = null;
        Object values = entries.valueAt(index);
        if (values instanceof String)
        {
            value = (String)values;
        }
        else
        {
            StringBuilder buffer = new StringBuilder();
            int total = ((NamedList)values).getSize();
            for (int n = 0; n < total; n++)
            {
                if (n > 0)
                {
                    buffer.append(", ");
                }
                buffer.append((String)((NamedList)values).valueAt(n));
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
