package com.ValraDex.jebreelquraan;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by source URI and kept in least-recently-used order.
 * Past its capacity the least recently used entry is dropped and its downloaded file deleted.
 * Every method is synchronized, because the map is used from the main thread and from the
 * loader, saver and updater threads.
 */
public class AudioCacheMap {

    /**
     * Called after an evicted entry's file is deleted. result is also true when the file was
     * already gone. The call is made while the map's lock is held.
     */
    public interface DeleteListener {
        void onDelete(String from, String path, boolean result);
    }

    /**
     * Shared placeholder with no capacity: anything put into it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so that a listener set on one thread is seen by the others. Each is read once into
     * a local before it is called.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Access order (the third argument, true) means get and put both make an entry the most
        // recently used. Even reads such as getStatus therefore change which entry is evicted
        // next.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new key. In EMPTY, a capacity of 0 makes size 1 > 0, so
                // the entry just added is removed at once.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String from, CacheItem item) {
        // Only a downloaded entry with a path owns a file; other evicted entries are dropped
        // silently.
        if (!item.downloaded || item.filePath.length() == 0)
            return;
        File file = new File(item.filePath);
        // An already missing file counts as deleted.
        boolean result = file.delete() || !file.exists();
        DeleteListener listener = deleteListener;
        if (listener != null)
            listener.onDelete(from, item.filePath, result);
    }

    /**
     * The entry of a key, created (and so made the most recently used) when absent.
     */
    private CacheItem obtain(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    public synchronized CacheItem.CacheStatus getStatus(String from) {
        CacheItem item = items.get(from);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized int getProgress(String from) {
        CacheItem item = items.get(from);
        return item != null ? item.progress : 0;
    }

    /**
     * A copy of the entry, or an empty item when the key is absent.
     */
    public synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // Callers get a copy, so changing it does not change the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String from) {
        CacheItem item = items.get(from);
        return item != null && item.downloaded;
    }

    public synchronized boolean contains(String from) {
        return items.containsKey(from);
    }

    public synchronized String getFilePath(String from) {
        CacheItem item = items.get(from);
        return item != null ? item.filePath : "";
    }

    /**
     * The key whose entry has the given file path, or "" when there is none.
     */
    public synchronized String getKey(String file) {
        // Iterating does not reorder entries. The first match is returned in least-recently-used
        // order, and a file of "" matches any entry without a path.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(file))
                return entry.getKey();
        }
        return "";
    }

    public synchronized void setDownloaded(String from, boolean downloaded) {
        obtain(from).downloaded = downloaded;
    }

    public synchronized void setProgress(String from, int progress) {
        obtain(from).progress = progress;
    }

    /**
     * Only the update runs under the lock. The listener is told afterwards, and only when the
     * status actually changed.
     */
    public void setProgressAndStatus(String from, int progress, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(from);
            item.progress = progress;
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
            notifyStatus(from, status);
    }

    public void setStatus(String from, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(from);
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
            notifyStatus(from, status);
    }

    /**
     * Called outside the lock, so a listener may call back into the map.
     */
    private void notifyStatus(String from, CacheItem.CacheStatus status) {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(from, status);
    }

    /**
     * Puts copies of the other map's entries into this one, replacing entries with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken and its lock released before this map's lock is taken,
        // so two maps merging into each other never hold both locks. Merged entries become the
        // most recently used and may evict this map's oldest ones.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Entries are copied, so the result can be used after the lock is released.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        return entries;
    }

    /**
     * The directory downloaded audio goes to: the application's external podcasts directory, or
     * its internal files directory when there is no external storage.
     */
    public String getDirectory() {
        // No context is passed in; the application is taken from the current process.
        Application app = ActivityThread.currentApplication();
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (dir == null)
            dir = app.getFilesDir();
        return dir.getAbsolutePath();
    }

    /**
     * A path in getDirectory() for the URI: its file name, prefixed with the URI's hash so that
     * equal names from different URIs do not share a file.
     */
    public String createFileName(String from) {
        String name = URLUtil.guessFileName(from, null, null);
        // For a URI ending in /ep1.mp3 this gives the hex hash, then "_ep1.mp3". A negative hash
        // is written unsigned, so -1 gives "ffffffff".
        return new File(getDirectory(), Integer.toHexString(from.hashCode()) + "_" + name)
                .getAbsolutePath();
    }

    public synchronized void setFileName(String from, String path) {
        obtain(from).filePath = path;
    }

    // ================== CACHE FILE FORMAT ==================
    // UTF-8 text, one line per entry from least to most recently used, fields separated by tabs:
    // key, status name, progress (ms), downloaded ("true"/"false"), file path ("" when none).

    /**
     * Adds the entries of a cache file to this map. QUEUED and DOWNLOADING are read as READY,
     * since no download runs behind an entry read from a file.
     */
    public void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.length() == 0)
                continue;
            // A limit of -1 keeps trailing empty fields, so "k\tREADY\t0\tfalse\t" still yields
            // five fields, the last being an empty path.
            String[] fields = line.split("\t", -1);
            // One bad line fails the whole read, but the entries read before it stay in the map.
            if (fields.length != 5)
                throw new IOException("Malformed audio cache line: " + line);
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.CacheStatus.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Malformed audio cache line: " + line, e);
            }
            if (item.status == CacheItem.CacheStatus.QUEUED
                    || item.status == CacheItem.CacheStatus.DOWNLOADING)
                item.status = CacheItem.CacheStatus.READY;
            // Anything but "true" (in any letter case) reads as false.
            item.downloaded = Boolean.parseBoolean(fields[3]);
            item.filePath = fields[4];
            // The lock is held per line, not for the whole read. A put past capacity evicts the
            // oldest entry.
            synchronized (this) {
                items.put(fields[0], item);
            }
        }
    }

    public void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // The snapshot is in least-recently-used order, so reading the file back restores the same
        // order.
        for (Map.Entry<String, CacheItem> entry : snapshot()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t"
                    + item.downloaded + "\t" + item.filePath + "\n");
        }
        // The stream is flushed but not closed; the caller owns it and closes it.
        writer.flush();
    }
}
