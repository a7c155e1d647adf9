package com.wellelix.android.athena.plugin.apps;

import com.wellelix.android.athena.core.NamedList;

import java.util.Comparator;

////////////////////////////////////////////////////////////////////////////////

//-----------------------------------------------------------------------------
// AppInfoComparator
//-----------------------------------------------------------------------------
/**
 * Compare two AppInfo NamedList structures, by application name if that is
 * the sort key, then by package name if still equal.
 */
class AppInfoComparator implements Comparator
{
    /**
     * When this is null or anything other than "AppName" (case ignored), apps are ordered by
     * package name only, as with "PackageName".
     */
    private String sortKey = null;

    //-------------------------------------------------------------------------
    // constructor
    //-------------------------------------------------------------------------
    /**
     * Construct a new comparator object, configured to sort by the given key.
     */
    public AppInfoComparator(String key)
        {  sortKey = key;  }

    //-------------------------------------------------------------------------
    // compareApps
    //-------------------------------------------------------------------------
    /**
     * Compare two applications.
     */
    public int compareApps(NamedList one, NamedList two)
    {
        // Assume they are identical
        int result = 0;

        // Compare the application name
        if ("AppName".equalsIgnoreCase(sortKey))
        {
            // Get the application names
            Object first = one.valueOf("AppName");
            Object second = two.valueOf("AppName");
            // Names are compared ignoring case. If either value is not a String, result stays 0
            // and the package name decides.
            if (first instanceof String  &&  second instanceof String)
                result = ((String)first).compareToIgnoreCase((String)second);
        }

        // Compare the package names if we did not get a match
        if (result == 0)
        {
            // If they are both valid strings, compare the packages
            Object first = one.valueOf("PackageName");
            // Package names break ties, so two apps both labelled "Mail" are ordered by their
            // packages.
            Object second = two.valueOf("PackageName");
            if (first instanceof String  &&  second instanceof String)
                result = ((String)first).compareToIgnoreCase((String)second);
        }
        // If both comparisons give 0, the pair counts as equal. Collections.sort is stable, so
        // such entries keep their installed-list order.
        return(result);
    }

    //-------------------------------------------------------------------------
    // compare
    //-------------------------------------------------------------------------
    /**
     * Compare two AppInfo NamedList structures.
     * @param o1 The first object to be compared
     * @param o2 The second object to be compared
     */
    @Override
    public int compare( Object o1, Object o2 )
    {
        // o1 and o2 are required to be NamedList objects
        return( compareApps((NamedList)o1, (NamedList)o2) );
    }

}
////////////////////////////////////////////////////////////////////////////////
