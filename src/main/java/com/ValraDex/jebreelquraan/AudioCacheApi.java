/*
 * Looks up a cache item's status and playback progress by source key.
 */
package com.ValraDex.jebreelquraan;

public interface AudioCacheApi {
    CacheItem.CacheStatus getStatus(String from);

    int getProgress(String from);
}
