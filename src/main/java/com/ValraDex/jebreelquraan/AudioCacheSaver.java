package com.ValraDex.jebreelquraan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under a file name to that file in the app's files and
 * broadcasts the outcome.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.ValraDex.jebreelquraan.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.ValraDex.jebreelquraan.extra.FILENAME";

    /**
     * Set on the main thread when the service is destroyed, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start must enter the foreground.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        // The notification is shown before the intent is queued, on every start, including when
        // the worker is busy.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        // Only a registered map is saved; without one there is nothing to write.
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                writeFile(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map to the named file in the app's files through a temporary file that replaces
     * it only when complete, so a reader never sees half a file. Synchronized because the saver and
     * the updater may write the same file from their own threads.
     */
    static synchronized void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // For example, "audio_cache.dat" is first written as "audio_cache.dat.tmp".
        String tempName = filename + ".tmp";
        try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
        File temp = context.getFileStreamPath(tempName);
        // Both files are in the same directory, so the rename replaces the old file in one step.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            // The temporary file is removed so that a failed save leaves nothing behind.
            temp.delete();
            throw new IOException("Unable to replace " + filename);
        }
    }

    /**
     * The small notification shown while the saver or the updater runs in the foreground, on the
     * channel that AudioCacheService, which starts them, creates.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id must match the channel that AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }
}
