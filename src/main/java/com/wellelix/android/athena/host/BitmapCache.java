package com.wellelix.android.athena.host;

import android.graphics.Bitmap;

/**
 * A thread-safe LRU cache for bitmaps.
 */
class BitmapCache
{
    // ==========================================================
    // Members
    // ==========================================================

    private LruMap cache = null;

    // ==========================================================
    // Constructors
    // ==========================================================

    /**
     * Constructs a new bitmap cache with the specified capacity.
     * @param capacity - The maximum capacity of the bitmap cache.
     */
    public BitmapCache(int capacity)
    {
        // Every access locks this object because LruMap reorders entries even on get, so
        // unsynchronized reads could corrupt it.
        this.cache = new LruMap(capacity);
    }

    // ==========================================================
    // Methods
    // ==========================================================

    /**
     * Retrieves a bitmap from the cache. If the bitmap is found, it
     * becomes the most recently used item in the cache.
     * @param key - The key of the bitmap to get from the cache.
     * @return The bitmap associated with the specified {@code key}. If
     *         no such bitmap is in the cache, returns {@code null}.
     */
    public synchronized Bitmap getBitmap(String key)
    {
        // The cast holds as long as putBitmap is the only way values are inserted.
        return (Bitmap)this.cache.get(key);
    }

    /**
     * Puts a bitmap into the cache. If an entry with the same key exists
     * in the cache, its value is replaced. The inserted item becomes the
     * most recently used item in the cache.
     * @param key - The key associated with the bitmap.
     * @param bitmap - The bitmap to insert into the cache.
     */
    public synchronized void putBitmap(String key, Bitmap bitmap)
    {
        // Inserting past capacity evicts the least recently used bitmap. Eviction only drops the
        // reference and does not recycle the bitmap.
        this.cache.put(key, bitmap);
    }

    /**
     * Removes a bitmap from the cache.
     * @param key - The key of the bitmap to remove from the cache.
     */
    public synchronized void removeBitmap(String key)
    {
        // Removing a key that is not present does nothing.
        this.cache.remove(key);
    }
}
