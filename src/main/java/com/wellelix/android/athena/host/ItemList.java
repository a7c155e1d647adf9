package com.wellelix.android.athena.host;

import java.util.ArrayList;
import java.util.List;

/**
 * Item list.
 *
 */
public class ItemList {

    /*
     * Instance variables.
     */

    /** Items. */
    private List items = new ArrayList();

    /** Constructor. */
    public ItemList() {
        super();
    }

    /**
     * @return the items
     */
    public List getItems() {
        // Returns the live list, so changes made by callers change this object.
        return items;
    }
}
