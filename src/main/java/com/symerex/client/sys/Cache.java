package com.symerex.client.sys;

import java.io.IOException;

/**
 * A persistent key/value store. With a null callback, get and keys answer at once; otherwise the
 * result is delivered to the callback.
 */
public interface Cache
{
    public interface CacheNotification
    {
        public void onCacheGet(String key, ByteSegment value);

        public void onCacheKeys(String[] keys);

        public void onCachePersist();

        public void onCacheError(String description);
    }

    public String[] keys(CacheNotification callback);

    /** A null value erases the entry. */
    public void put(String key, ByteSegment value, CacheNotification callback);

    public ByteSegment get(String key, CacheNotification callback);

    public void clear(CacheNotification callback);

    public long avail() throws IOException;

    public long filesize(String key) throws IOException;
}
