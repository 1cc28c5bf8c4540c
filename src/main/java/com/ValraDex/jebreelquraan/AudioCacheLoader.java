/*
 * Runs on the IntentService worker thread and reads the cache file named in the intent into a
 * fresh AudioCacheMap with the default capacity. A fully read map is handed to AudioCacheService
 * under the same file name. Every outcome (LOADED, FILE_NOT_FOUND, ERROR or CANCELLED) is sent as
 * a local broadcast that carries the file name and the merge flag.
 */
package com.ValraDex.jebreelquraan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name and broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.ValraDex.jebreelquraan.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.ValraDex.jebreelquraan.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ValraDex.jebreelquraan.extra.MERGE_AND_DELETE";

    /**
     * Set on the main thread when the service is destroyed, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // This flag is not acted on here; it is only passed back in the broadcast for the
        // receiver.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        // With no delete listener, entries pushed past capacity while reading still have their
        // downloaded files deleted, but nobody is told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            // Malformed lines also end up here, because read wraps parse failures in IOException.
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }

        // Checked after the read, so a service destroyed mid-read never registers its map.
        if (cancelled) {
            broadcast("CANCELLED", filename, mergeAndDelete);
            return;
        }

        AudioCacheService.registerCache(filename, map);
        broadcast("LOADED", filename, mergeAndDelete);
    }

    private void broadcast(String result, String filename, boolean mergeAndDelete) {
        // The action is the prefix plus the result, e.g. the prefix followed by "LOADED".
        Intent intent = new Intent(BROADCAST_PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
