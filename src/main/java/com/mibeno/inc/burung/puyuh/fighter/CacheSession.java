package com.mibeno.inc.burung.puyuh.fighter;

/**
 * The cache service as the screens hold it; its listener hears every status change of a cache entry.
 */
public interface CacheSession
{
    interface Listener
    {
        /**
         * key is the entry's key, the track's URI.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
