package com.wellelix.android.athena.host;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU map with a fixed capacity.
 */
class LruMap extends LinkedHashMap
{
    // ==========================================================
    // Members
    // ==========================================================

    private int maxSize = 0;

    // ==========================================================
    // Constructors
    // ==========================================================

    /**
     * Constructs a new LRU map with the specified capacity.
     * @param capacity - The maximum capacity of the map.
     */
    public LruMap(int capacity)
    {
        // The third argument selects access order, so get moves an entry to the end and the eldest
        // entry is the least recently used.
        super(16, 0.75f, true);
        this.maxSize = capacity;
    }

    // ==========================================================
    // Methods
    // ==========================================================

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest)
    {
        // This is checked after each put. With capacity 3, a fourth distinct key evicts the
        // eldest. A capacity of zero or less keeps nothing.
        return (this.size() > this.maxSize);
    }
}
