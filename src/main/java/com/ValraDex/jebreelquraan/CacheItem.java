package com.ValraDex.jebreelquraan;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the status of a URI, its playback position in milliseconds,
 * whether its file was downloaded and where that file is.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown in the status line for this status.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * A new entry has status NONE, position 0, is not downloaded and has an empty path rather than
     * a null one.
     */
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean downloaded;
    String filePath = "";

    /**
     * Copies every field into a new entry, so changing the copy leaves this entry as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        item.filePath = filePath;
        return item;
    }

    /**
     * Each call returns a new entry, so callers may change it without affecting any other.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
