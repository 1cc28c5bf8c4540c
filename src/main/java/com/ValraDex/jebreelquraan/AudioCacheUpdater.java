package com.ValraDex.jebreelquraan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current cache, and broadcasts the
 * outcome with every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.ValraDex.jebreelquraan.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.ValraDex.jebreelquraan.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ValraDex.jebreelquraan.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ValraDex.jebreelquraan.extra.KEY";
    private static final String EXTRA_PATH = "com.ValraDex.jebreelquraan.extra.PATH";

    /**
     * Set on the main thread when the service is destroyed, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start must enter the foreground.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and nothing is broadcast.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            setDownloaded(intent);
    }

    /**
     * Uses the map registered under the file name when there is one, so a later save of that map
     * keeps the change; otherwise the file is read, or a new one started when it does not exist.
     */
    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map read here is not registered. It is written to its file and then dropped.
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                // Any read error other than a missing file ends as ERROR, and the file is not
                // written.
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // No such cache file yet: it is created with this entry.
                }
            }

            // A registered map's status listener is told about DOWNLOADED. A map read here has no
            // listener.
            map.setFileName(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

            // A registered map keeps the change in memory even when cancellation skips the write.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // A registered map is written now as well, not only at its next save.
                AudioCacheSaver.writeFile(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All given extras are sent back (file name, key and path), so the receiver can tell which
        // download this was. The action is not copied.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
