/*
 * Contract for a key-addressed store of ints, strings, booleans and CacheItem entries with a
 * status, plus lookups for the cache directory, file names and sources. A registered CacheListener
 * is called with a key and its status through onItemChanged.
 */
package com.mivorio.dev137436.app280497;

/**
 * Every operation is addressed by a String key; putItem comes in two forms, with a play position
 * and without one.
 */
public interface CacheStore
{
    public interface CacheListener
    {
        public void onItemChanged(final String key, final CacheItem.Status status);
    }

    public void setListener(final CacheListener listener);

    public boolean contains(final String key);

    public boolean isCached(final String key);

    public void putInt(final String key, final int value);

    public int getInt(final String key);

    public void putString(final String key, final String value);

    public String getString(final String key);

    public void putBoolean(final String key, final boolean value);

    public CacheItem getItem(final String key);

    /**
     * Same as the two-argument form, but also stores a play position for the item.
     */
    public void putItem(final String key, final int position, final CacheItem.Status status);

    public void putItem(final String key, final CacheItem.Status status);

    public CacheItem.Status getType(final String key);

    public String getCacheDirPath();

    public String getFileName(final String key);

    /**
     * Unlike the other lookups, this one takes a path rather than a key.
     */
    public String getSource(final String path);
}
