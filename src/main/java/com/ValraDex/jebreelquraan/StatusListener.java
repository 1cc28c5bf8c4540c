/*
 * Callback that receives a key and the new cache status for that key.
 */
package com.ValraDex.jebreelquraan;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
