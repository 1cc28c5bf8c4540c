/*
 * Keeps a map from remote audio URIs to local cache files, drives downloads, loads and saves of
 * that map, and reports every outcome as a local broadcast. Clients either bind to get this
 * instance or send action intents to onStartCommand. The work is handed to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater through intents. Their local broadcasts
 * come back to the four inner receivers that onCreate registers, which update currentCache, the
 * pending download set and the foreground counter. A static registry maps cache file names to
 * in-memory maps, and comparing lastChangeTime with lastSaveTime decides whether a save is still
 * due.
 */
package com.ValraDex.jebreelquraan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * getStatus and getProgress are the two members marked as overriding AudioCacheApi; everything
 * else is reached through the bound instance or through intent actions.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of a cache load held back until the running save ends; the saver receiver starts it
     * after SAVED, CANCELLED or ERROR, and startLoading empties it once that name is started.
     * Empty means nothing is waiting.
     */
    private String pendingLoadFile = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it is shared by every instance and outlives onDestroy. It stays null until the
     * first registerCache call, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The map every getter and receiver reads. It is non-null from construction until onDestroy,
     * which unregisters the receivers before setting it to null; the public getters still check
     * for null and fall back to neutral values.
     */
    private AudioCacheMap currentCache;
    /**
     * URIs whose downloads are counted as in flight. Null stands for the empty set: every removal
     * sets it back to null once it empties, and isPending treats null as containing nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Name under which currentCache is registered and saved. It is empty until selectCache or a
     * switch sets it, and an empty name makes startSaving do nothing.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight; startSaving drops a second request for the same name, and the
     * saver receiver ignores results for any other name. It is set back to "" when a result
     * arrives.
     */
    private String savingFile;
    /**
     * Name of the load in flight, used like savingFile: startLoading skips a repeat of the same
     * name, and the CANCELLED, FILE_NOT_FOUND and ERROR results only count when they match it.
     */
    private String loadingFile;
    /**
     * Stamped on progress writes, status changes, merges and loads. A save is due while it is
     * later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from savingStartTime when SAVED arrives. Example: a change at 1000 ms, a save starting
     * at 1500 ms, another change at 1800 ms, then SAVED gives lastSaveTime 1500, which is below
     * 1800, so a save is still due.
     */
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Extra listener that broadcastListener forwards each status change to when it is not null.
     */
    private StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads that keep the service in the foreground. Each finished,
     * cancelled or failed counted download lowers it. Once it reaches zero or less it is clamped
     * to 0, a save is started if due, and the foreground notification is removed.
     */
    private int foregroundCount;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Each call raises the count and reposts under the same notification id, so the service holds
     * one foreground notification no matter how many downloads run. Only the count decides when
     * stopForeground is called.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The delete listener is built before currentCache so the first map gets it. getString inside
     * it runs only when a delete completes, after the service context is attached.
     */
    public AudioCacheService() {
        super();

        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDelete(String from, String path, boolean result) {
                // A successful delete is sent as a DELETED broadcast carrying the source URI and
                // the path. A failure is sent as an ERROR broadcast whose message names the path.
                if (result)
                    broadcastDeleted(from, path);
                else
                    broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path));
            }
        };

        currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, and each one wraps this same instance so clients
        // call its methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper and every receiver registration goes through this manager, so
        // onCreate must run before any of them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, notifications need an existing channel. The id "audio_cache" must
        // match the one getNotificationBuilder passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Low importance, hidden on the lock screen, no badge, no lights and no vibration, so
            // download progress stays silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The constructor already made a map; this only replaces one that is null or the shared
        // EMPTY instance, so a map in use is never thrown away.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);

        // Routes the map's status changes through broadcastListener, which stamps lastChangeTime
        // and sends a STATUS_CHANGE broadcast.
        currentCache.statusListener = broadcastListener;
        
        // Register receivers
        if (downloaderReceiver == null) {
            // Each receiver hears only the local broadcasts of one worker service. onDestroy
            // unregisters it and sets the field to null.
            IntentFilter filter = new IntentFilter(
                    "com.ValraDex.jebreelquraan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.jebreelquraan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ValraDex.jebreelquraan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.jebreelquraan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.jebreelquraan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ValraDex.jebreelquraan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ValraDex.jebreelquraan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.jebreelquraan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty so the first save is not mistaken for a repeat of one in flight.
                savingFile = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ValraDex.jebreelquraan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "com.ValraDex.jebreelquraan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "com.ValraDex.jebreelquraan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.jebreelquraan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts empty for the same reason as savingFile, so the first load is not
                // skipped.
                loadingFile = "";
            }
        }
        
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ValraDex.jebreelquraan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                    "com.ValraDex.jebreelquraan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.jebreelquraan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatch is by action string. START and SET_ITEM do nothing beyond keeping the service
        // started, and unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.ValraDex.jebreelquraan.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.ValraDex.jebreelquraan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.ValraDex.jebreelquraan.extra.FILENAME");
            // A blank or absent name falls back to currentFileName. If both are empty, startSaving
            // drops the request.
            if ((filename == null || filename.length() == 0) &&
                            this.currentFileName != null
                            && this.currentFileName.length() > 0)
                filename = this.currentFileName;

            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime. saveCache sends this flag.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.ValraDex.jebreelquraan.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                requestSave(filename);
        } else if (action.equals("com.ValraDex.jebreelquraan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.ValraDex.jebreelquraan.extra.FILENAME");

            if ((filename == null || filename.length() == 0) &&
                            currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            // startLoading itself drops an empty name or the name already being loaded.
            startLoading(filename);
        } else if (action.equals("com.ValraDex.jebreelquraan.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.ValraDex.jebreelquraan.AudioCache.action.DOWNLOAD")) {
            // Absent boolean extras read as false and an absent PendingIntent as null. The boolean
            // result is not reported back here; outcomes arrive as broadcasts.
            startDownload(
                    intent.getStringExtra(
                            "com.ValraDex.jebreelquraan.extra.FROM_URI"),
                    intent.getBooleanExtra(
                            "com.ValraDex.jebreelquraan.extra.OVERWRITE", false),
                    intent.getBooleanExtra(
                            "com.ValraDex.jebreelquraan.extra.AUTOPLAY", false),
                    intent.getParcelableExtra(
                            "com.ValraDex.jebreelquraan.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.ValraDex.jebreelquraan.AudioCache.action.DELETE")) {
            // The boolean result is dropped; the delete outcome is reported only through the
            // DELETED or ERROR broadcast.
            deleteCache(intent.getStringExtra(
                    "com.ValraDex.jebreelquraan.extra.FROM_URI"));
        }
        
        // After the process is killed, the system does not recreate the service to redeliver a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so worker results arriving after this point no longer
        // touch the map or the counters.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before currentCache is cleared, because startSaving registers this map under
        // currentFileName. The static registry then keeps a reference to it after the service is
        // gone.
        saveIfChanged();
        if (currentCache != null) {
            // The map may live on in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void addPendingDownload(String from) {
        // Created lazily because every removal path resets the set to null once it empties. Being
        // a set, it holds each URI once.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        this.pendingDownloads.add(from);
    }

    /**
     * Shortcut for startDownload with no overwrite and no autoplay PendingIntent.
     */
    public final boolean downloadFile(String from, boolean autoplay) {
        return this.startDownload(from, 
                false, autoplay, null);
    }

    final boolean isPending(String from) {
        return this.pendingDownloads != null
                && from != null
                && this.pendingDownloads.contains(from);
    }

    /**
     * Sends an ERROR broadcast with a message and the file it concerns. broadcastError sends the
     * same action with an empty FILE and no message.
     */
    final void broadcastErrorFor(String from, String error) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load of the named cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.FROM_URI", from);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.FROM_URI", from);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the file already present, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String from, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.FROM_URI", from);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.ValraDex.jebreelquraan.extra.FILE",
                ""
        );
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so listeners receive a plain string.
     */
    private void broadcastStatusChange(String from, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.ValraDex.jebreelquraan.extra.STATUS", status.name());
        intent.putExtra("com.ValraDex.jebreelquraan.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A strict comparison, so equal times count as saved. Both times start at 0, so a new instance
     * has nothing to save until something changes.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String from) {
        // NONE stands in for every URI when there is no map.
        if (currentCache == null) {
            return CacheItem.CacheStatus.NONE;
        } else {
            return currentCache.getStatus(from);
        }
    }

    @Override
    public final int getProgress(String from) {
        // -1 stands for "no progress known" when there is no map.
        return currentCache != null ? currentCache.getProgress(from) : -1;
    }

    public final CacheItem getCacheItem(String from) {
        // Returns the shared empty item instead of null when there is no map.
        return currentCache != null ? currentCache.getItem(from) : CacheItem.empty();
    }

    /**
     * The builder is created once and shared by startDownload and the PROGRESS handler. Each
     * caller sets only some fields before build, so values such as the last progress bar carry
     * over into later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean isCached(String from) {
        return currentCache != null && currentCache.isCached(from);
    }

    public final boolean isRegistered(String from) {
        return currentCache != null && currentCache.contains(from);
    }

    public final String getFilePath(String from) {
        return currentCache != null ? currentCache.getFilePath(from) : "";
    }

    /**
     * Pinning is stored as the item's downloaded flag. Unlike setProgress, it does not stamp
     * lastChangeTime itself.
     */
    public final void setPinned(String from, boolean pinned) {
        if (this.currentCache != null) {
            currentCache.setDownloaded(from, pinned);
        }
    }

    public final void setProgress(String from, int progress) {
        if (this.currentCache != null) {
            // Progress writes stamp lastChangeTime here, so they make a later saveIfChanged write
            // the map.
            currentCache.setProgress(from, progress);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    public final void setProgressAndStatus(String from, int progress, CacheItem.CacheStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(from, progress, status);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * No timestamp is set here; a change counts as unsaved only if the map reports it through
     * broadcastListener.
     */
    public final void setStatus(String from, CacheItem.CacheStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(from, status);
        }
    }

    public final String getCacheKey(String file) {
        // Empty string when there is no map.
        return currentCache != null ? currentCache.getKey(file) : "";
    }

    /**
     * How a new name is handled depends on the current state. The same name does nothing. With a
     * current name already set, the old map is registered and saved under that name, and
     * switchCache(filename, false) takes a registered map or a fresh one. With no current name
     * yet, switchCache(filename, true) merges the unnamed map's items into the selected cache. A
     * null filename throws here.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (this.currentCache != null) {
            if (filename.equals(currentFileName))
                return; // no change
            if (currentFileName != null
                    && currentFileName.length() > 0) {
                AudioCacheService.registerCache(currentFileName, this.currentCache);
                startSaving(currentFileName, this.currentCache);
            } else {
                switchCache(filename, true);
                return;
            }
        }

        switchCache(filename, false);
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the current one. The
     * request sets MERGE_AND_DELETE, and AudioCacheLoaderReceiver handles its results. It does not
     * set loadingFile, so it never blocks a normal load of the same name.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            // Skip files already known to be missing.
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // A name flagged by markNotFound is skipped. Nothing in this class clears that
                // flag.
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && 
                    !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(
                        "com.ValraDex.jebreelquraan.extra.FILENAME", filename);
                intent.putExtra(
                        "com.ValraDex.jebreelquraan.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final void cancelDownload(String from) {
        if (currentCache != null && from != null && from.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(from);
            // Only a QUEUED or DOWNLOADING item can be cancelled. For any other status, or an
            // empty URI, no intent is sent.
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.ValraDex.jebreelquraan.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(
                        "com.ValraDex.jebreelquraan.extra.FROM_URI", from);
                intent.putExtra(
                        "com.ValraDex.jebreelquraan.extra.TIMESTAMP",
                        System.currentTimeMillis()
                );
                // Carries the current cache name so that the CANCELLED broadcast it leads to is
                // matched as forCurrentCache.
                intent.putExtra(
                        "com.ValraDex.jebreelquraan.extra.AUDIO_CACHE_FILENAME",
                        currentFileName
                );
                startService(intent);
            }
        }
    }

    /**
     * Returns true when a download is already pending, when the file is already on disk, or when a
     * download starts. It returns false when there is no map, the URI is empty, or no network is
     * available. If the map lists the URI as cached but its file is gone, it downloads again.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(from)) {
            return true;
        }

        // Built before validation and used only if a download starts. It also resets the shared
        // builder's content text to "".
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        if (this.currentCache == null || from == null || from.length() <= 0) {
            return false;
        }

        // Without overwrite, an item the map reports as cached is trusted only when its file
        // exists. It is then set to READY and announced with ALREADY_IN_CACHE.
        if (!overwrite && this.currentCache.isCached(from)) {
            String path = this.currentCache.getFilePath(from);
            File f = new File(path);
            if (f.exists()) {
                currentCache.setStatus(from, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(from, path);
                return true;
            }
        }

        if (!NetworkUtils.isAvailable())
            return false;

        // Raised only for a download that starts, so a call that returns false, or finds the file
        // already cached, leaves foregroundCount as it was.
        showForegroundNotification(notification);

        currentCache.setStatus(from, CacheItem.CacheStatus.QUEUED);
        // The result of mkdirs is ignored; it is also false when the directory already exists.
        new File(currentCache.getDirectory()).mkdirs();

        // The map picks the file name and stores it before the intent is built, so TO_PATH is read
        // back from the map.
        String path = currentCache.createFileName(from);
        currentCache.setFileName(from, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.FROM_URI", from);
        intent.putExtra(
                "com.ValraDex.jebreelquraan.extra.TO_PATH", currentCache.getFilePath(from));
        intent.putExtra("com.ValraDex.jebreelquraan.extra.ACCEPT_HEADER",
                "audio/*");

        intent.putExtra(
                "com.ValraDex.jebreelquraan.extra.AUTOPLAY", autoplay);
        intent.putExtra(
                "com.ValraDex.jebreelquraan.extra.AUDIO_CACHE_FILENAME",
                currentFileName
        );
        intent.putExtra("com.ValraDex.jebreelquraan.extra.TIMESTAMP",
                System.currentTimeMillis());

        if (autoplayIntent != null)
            intent.putExtra(
                    "com.ValraDex.jebreelquraan.extra.AUTOPLAY_INTENT",
                    autoplayIntent
            );

        intent.putExtra("com.ValraDex.jebreelquraan.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");

        intent.putStringArrayListExtra(
                "com.ValraDex.jebreelquraan.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptable
        );

        // The URI is added to the pending set right after the request is sent. It is marked before
        // any downloader broadcast can be handled, because local broadcasts are delivered later on
        // the main thread.
        startService(intent);
        addPendingDownload(from);
        return true;
    }

    /**
     * Returns false when there is no map, the URI is empty, the network is unavailable or the item
     * is not cached. Otherwise it returns true before the file is removed; the outcome arrives
     * through the callback.
     */
    public final boolean deleteCache(String from) {
        if (this.currentCache == null || from == null || from.length() <= 0
                || !NetworkUtils.isAvailable() || !this.currentCache.isCached(from)) {
            return false;
        }

        String cacheFile = this.currentCache.getFilePath(from);
        if (cacheFile != null && cacheFile.length() > 0) {
            File f = new File(cacheFile);
            if (f.exists()) {
                // The callback runs after the task finishes and reads currentCache at that moment,
                // so it updates whichever map is current then. It captures the source URI and
                // path.
                FileDeleteTask dtask =
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean result) {
                                if (result) {
                                    currentCache.setDownloaded(
                                            from, false);
                                    currentCache.setStatus(
                                            from, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(from, cacheFile);
                                } else {
                                    String error =
                                            getString(R.string.unable_to_delete_file,
                                                    cacheFile);
                                    broadcastErrorFor(from, error);
                                }
                            }
                        });

                dtask.execute(cacheFile);
            } else {
                // With the file already gone, the flags are reset at once and no DELETED broadcast
                // is sent.
                currentCache.setDownloaded(
                        from, false);
                currentCache.setStatus(
                        from, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Sets loadingFile before starting the loader, so a repeat request for the same name is
     * dropped until a result clears it.
     */
    final void startLoading(String filename) {
        if (filename == null
                || filename.length() <= 0
                || filename.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingLoadFile))
            pendingLoadFile = "";
    }

    /**
     * Drops empty names, a null map and a save of the name already being written.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null
                || filename.length() <= 0
                || map == null
                || filename.equals(this.savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registers the map under the name first, so it can be found by name through the static
        // getCache. savingStartTime records when the save began, for the SAVED handler.
        AudioCacheService.registerCache(filename, map);
        intent.putExtra("com.ValraDex.jebreelquraan.extra.FILENAME", filename);
        savingFile = filename;
        savingStartTime = System.currentTimeMillis();
        // ContextCompat calls startForegroundService on API 26 and later and startService before
        // that.
        ContextCompat.startForegroundService(
                this, intent);
    }

    /**
     * A name not yet in the registry gets a fresh map, and that map is then filled from disk by
     * startLoading. A registered map is reused without a disk read, and the listeners are moved
     * onto it. With loadFromFile, the previous map's items are merged in, in both cases.
     */
    private void switchCache(String filename, boolean loadFromFile) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // Create new cache
            AudioCacheMap previous = currentCache;
            // The fresh map gets this service's delete listener.
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
            if (loadFromFile && previous != null)
                currentCache.mergeFrom(previous);
            this.currentCache.statusListener = broadcastListener;

            // Register this new cache
            registerCache(filename, currentCache);

            // Also records the name in loadingFile, so a second switch to the same name before
            // LOADED does not start a second load.
            startLoading(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = broadcastListener;
            // The identity check keeps a map from being merged into itself.
            if (loadFromFile && currentCache != null && map != currentCache) {
                // Copy the current cache's items into the map being switched to.
                map.mergeFrom(currentCache);
            }
            this.currentCache = map;
        }
        // Set in both branches, so the new cache becomes the save target and the name matched by
        // download and load results.
        currentFileName = filename;
    }

    /**
     * Stamps lastChangeTime first, so any status change makes a later saveIfChanged write the map.
     * It then broadcasts STATUS_CHANGE and forwards the change to the optional statusListener.
     */
    private final StatusListener broadcastListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Created in the constructor, moved onto each map that switchCache or a merge load makes
     * current, and removed from the current map in onDestroy.
     */
    private AudioCacheMap.DeleteListener deleteListener;

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Saves under currentFileName; an empty name makes startSaving a no-op.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Always saves the current map, whatever name is given. SAVE_CACHE with another name therefore
     * registers and writes the current map under that name.
     */
    private void requestSave(String filename) {
        startSaving(filename, this.currentCache);
    }

    /**
     * Static, so workers can find a map by file name without the service. It returns null for an
     * empty name or before any registration.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null
                || filename.length() <= 0
                || cacheRegistry == null)
            return null;

        return cacheRegistry.get(filename);
    }

    /**
     * Writes "notfound_<name>" = true to the private "AudioCacheService" preferences, the same key
     * preload reads. apply() writes to disk in the background.
     */
    private static void markNotFound(final Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.
                getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        String pref = "notfound_" + filename;
        editor.putBoolean(pref, true);
        editor.apply();
    }

    /**
     * A null map removes the entry. ConcurrentHashMap rejects null values, so this path never
     * calls put with null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();

        if (cacheRegistry == null)
            return;

        if (cache != null)
            cacheRegistry.put(filename, cache);
        else
            cacheRegistry.remove(filename);
    }


    /**
     * A live instance saves directly. Otherwise a SAVE_CACHE intent with ONLY_IF_CHANGED and no
     * name is sent, which falls back to currentFileName. An instance created just for that intent
     * has both times at 0, so it saves nothing.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            final Intent intent = new Intent(
                    "com.ValraDex.jebreelquraan.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(
                    "com.ValraDex.jebreelquraan.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Set in onCreate; the broadcast helpers and receivers all depend on it.
     */
    LocalBroadcastManager broadcastManager;

    // ================== INNER RECEIVER CLASSES ==================

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles FileDownloader broadcasts. Results are matched either by the cache name
            // stamped on the request or by the current map already holding the URI.
            final String action = intent.getAction();
            String cacheFileName =
                    intent.getStringExtra(
                            "com.ValraDex.jebreelquraan.extra.AUDIO_CACHE_FILENAME"
                    );
            // True when the download was requested for the cache that is current now. Downloads
            // started for another cache are still handled here if the current map knows the URI.
            boolean forCurrentCache =
                    cacheFileName != null && cacheFileName.equals(currentFileName);

            if ("com.ValraDex.jebreelquraan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FROM_URI"
                        );

                // Drops a blank URI, and a URI that belongs neither to the current cache name nor
                // to the current map.
                if (url == null || url.length() <= 0
                        || (!forCurrentCache && !currentCache.contains(url))) {
                    return;
                }

                String path =
                        intent.getStringExtra("com.ValraDex.jebreelquraan.extra.TO_PATH");
                currentCache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                // Marks the URI pending, so a startDownload call for it returns true without a
                // second request. The foreground count is not raised here.
                addPendingDownload(url);

                Intent newIntent = new Intent();
                newIntent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.DOWNLOADING");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.ValraDex.jebreelquraan.extra.FROM_URI", url);
                newIntent.putExtra("com.ValraDex.jebreelquraan.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(newIntent);
                return;
            }

            // A completed download may update the current map, hand the result to
            // AudioCacheUpdater, or both. Both happen when the URI is in the current map but was
            // requested under another cache name.
            if ("com.ValraDex.jebreelquraan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FROM_URI"
                        );

                if (url == null || url.length() <= 0)
                    return;

                if (forCurrentCache || currentCache.contains(url)) {
                    String path = intent.getStringExtra(
                            "com.ValraDex.jebreelquraan.extra.TO_PATH");
                    // Sets the downloaded flag before the status, so a status listener already
                    // sees the flag.
                    currentCache.setDownloaded(url, true);
                    currentCache.setStatus(
                            url, CacheItem.CacheStatus.DOWNLOADED);
                    if (intent.getBooleanExtra(
                            "com.ValraDex.jebreelquraan.extra.AUTOPLAY", false)) {
                        // The PendingIntent set by the requester is fired only when AUTOPLAY is
                        // true. A cancelled PendingIntent is ignored.
                        PendingIntent pi = intent.getParcelableExtra(
                                        "com.ValraDex.jebreelquraan.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch(PendingIntent.CanceledException e) {
                                // The PendingIntent was cancelled; nothing to play.
                            }
                        }
                    }

                    // Worked out before the URI leaves the pending set, since isPending would be
                    // false after the removal.
                    boolean stopFgrnd = forCurrentCache || isPending(url);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    AudioCacheService.this.broadcastDownloaded(
                            url, path);
                    if (stopFgrnd) {
                        --foregroundCount;
                        // Clamped at 0, so extra decrements cannot push the count below zero. The
                        // save and stopForeground run when the last counted download ends.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // If this is not for the current cache, hand it to the
                // AudioCacheUpdater service, which updates that cache on disk.
                if (!forCurrentCache) {
                    String path = intent.getStringExtra(
                            "com.ValraDex.jebreelquraan.extra.TO_PATH");
                    // All three values are needed to update another cache; without any of them,
                    // the update is skipped.
                    if (cacheFileName == null || cacheFileName.isEmpty()
                            || url == null || url.isEmpty()
                            || path == null || path.isEmpty())
                        return;

                    Intent saveIntent = new Intent(
                            "com.ValraDex.jebreelquraan.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            AudioCacheService.this.getApplicationContext(),
                            AudioCacheUpdater.class
                    );
                    
                    // Copies the downloader's extras, among them AUTOPLAY and the autoplay
                    // PendingIntent, before the cache name, KEY and PATH are set over them.
                    if (intent != null)
                        saveIntent.putExtras(intent.getExtras());

                    saveIntent.putExtra(
                            "com.ValraDex.jebreelquraan.extra.AUDIO_CACHE_FILENAME",
                            cacheFileName);
                    saveIntent.putExtra(
                            "com.ValraDex.jebreelquraan.extra.KEY", url);
                    saveIntent.putExtra(
                            "com.ValraDex.jebreelquraan.extra.PATH", path);

                    // The updater reports back through AudioCacheUpdaterReceiver.
                    ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                }

                return;
            }

            // Progress only updates the notification. The map's stored progress is not changed by
            // these broadcasts.
            if ("com.ValraDex.jebreelquraan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FROM_URI"
                        );

                if (url == null || url.length() <= 0
                        || (!forCurrentCache && !currentCache.contains(url))) {
                    return;
                }

                // Both sizes default to 0 when the extra is absent.
                long curSize = intent.getLongExtra(
                        "com.ValraDex.jebreelquraan.extra.PROGRESS_BYTES",
                        0L);
                long maxSize = intent.getLongExtra(
                        "com.ValraDex.jebreelquraan.extra.TOTAL_BYTES", 0L);

                String path =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.TO_PATH"
                        );

                // Show only the file name part of the path.
                if (path == null)
                    path = "";
                else {
                    // Keeps only the last path segment. "/x/cache/abc.mp3" becomes "abc.mp3". A
                    // backslash is tried only when there is no slash, so "C:\a\b.mp3" becomes
                    // "b.mp3". A path with neither separator is kept whole.
                    int slash = path.lastIndexOf('/');
                    if (slash < 0)
                        slash = path.lastIndexOf('\\');

                    if (slash >= 0) {
                        path = path.substring(slash + 1);
                    }
                }

                // setProgress takes ints, so both byte counts are narrowed with a cast. Values
                // below 2^31 pass through unchanged.
                Notification notification =
                        getNotificationBuilder()
                                .setContentText(path)
                                .setProgress(
                                        (int) maxSize, (int) curSize, false)
                                .build();

                // Uses the same id as startForeground, so the foreground notification is updated
                // in place.
                notificationManager.notify(
                        R.id.audio_download_notification, notification);
                return;
            }

            if ("com.ValraDex.jebreelquraan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FROM_URI"
                        );

                if (url == null || url.length() <= 0
                        || (!forCurrentCache && !currentCache.contains(url))) {
                    return;
                }

                // The status changes for any matched URI. The pending set and the count change
                // only for downloads this service counted.
                currentCache.setStatus(url, CacheItem.CacheStatus.CANCELLED);

                if (forCurrentCache || isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            // A failed download sets ERROR and forwards the downloader's message with the URI.
            // Without a message, the generic ERROR broadcast is sent, whose FILE extra is empty.
            if ("com.ValraDex.jebreelquraan.FileDownloader.broadcast.ERROR".equals(action)) {
                String url =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FROM_URI"
                        );

                if (url == null || url.length() <= 0
                        || (!forCurrentCache && !currentCache.contains(url))) {
                    return;
                }

                currentCache.setStatus(url, CacheItem.CacheStatus.ERROR);
                String message = intent.getStringExtra(
                        "com.ValraDex.jebreelquraan.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.ERROR");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.ValraDex.jebreelquraan.extra.ERROR_MESSAGE", message);
                    newIntent.putExtra("com.ValraDex.jebreelquraan.extra.FILE", url);
                    broadcastManager.sendBroadcast(newIntent);
                } else {
                    AudioCacheService.this.broadcastError();
                }

                if (forCurrentCache || isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are matched against savingFile, so a result for any other name is ignored.
            // Each matched result empties savingFile and starts the deferred load if there is one.
            final String action = intent.getAction();

            if ("com.ValraDex.jebreelquraan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FILENAME"
                        );
                if (filename == null || !filename.equals(savingFile))
                    return;

                // lastSaveTime is the time the save started, so changes made while the file was
                // being written still count as unsaved.
                lastSaveTime = savingStartTime;

                Intent newIntent = new Intent();
                newIntent.setAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.SAVED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(
                        "com.ValraDex.jebreelquraan.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(newIntent);
                // Cleared only after the SAVED broadcast is sent. After this, a new save for the
                // same name is no longer treated as a repeat.
                savingFile = "";

                if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                    startLoading(pendingLoadFile);
                    pendingLoadFile = "";
                }
                return;
            }

            if ("com.ValraDex.jebreelquraan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FILENAME"
                        );
                if (filename == null || !filename.equals(savingFile))
                    return;

                // A cancelled save does not touch lastSaveTime, so the changes still count as
                // unsaved.
                AudioCacheService.this.broadcastCancelled(filename);
                savingFile = "";

                if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                    startLoading(pendingLoadFile);
                    pendingLoadFile = "";
                }
                return;
            }

            if ("com.ValraDex.jebreelquraan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FILENAME"
                        );
                if (filename == null || !filename.equals(savingFile))
                    return;

                // A failed save also leaves lastSaveTime as it was, so the next saveIfChanged
                // tries again.
                AudioCacheService.this.broadcastError();
                savingFile = "";

                if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                    startLoading(pendingLoadFile);
                    pendingLoadFile = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED has two paths: merge requests sent by preload, and normal loads of the
            // current name. CANCELLED, FILE_NOT_FOUND and ERROR for normal loads count only when
            // they match loadingFile.
            final String action = intent.getAction();

            if ("com.ValraDex.jebreelquraan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FILENAME"
                        );
                if (filename == null || filename.length() <= 0)
                    return;

                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.ValraDex.jebreelquraan.extra.MERGE_AND_DELETE",
                                false);
                if (mergeAndDelete) {
                    // A merge request for the current name is ignored.
                    if (filename.equals(currentFileName)) {
                        // The current cache is not merged into itself.
                        return;
                    }

                    // With no registered map for that name, nothing happens and no LOADED
                    // broadcast is sent.
                    AudioCacheMap map = getCache(filename);
                    if (map != null) {
                        // Switch to the map, keeping our delete and status
                        // change listeners bound to it.
                        map.deleteListener = deleteListener;
                        map.statusListener = broadcastListener;

                        // Copy the current cache's items into the map that we
                        // are switching to.
                        if (map != currentCache && currentCache != null)
                            map.mergeFrom(currentCache);

                        // The loaded map becomes current and is registered under the current name,
                        // not the loaded one. Example: current "a", preload of "b" leads to b's
                        // map plus a's items being saved as "a", while "b" is deleted and dropped
                        // from the registry.
                        currentCache = map;
                        AudioCacheService.registerCache(
                                currentFileName, currentCache);

                        // getFileStreamPath resolves the name inside the app's private files
                        // directory. A failed delete is reported with the path as the FILE extra.
                        File file = getFileStreamPath(filename);
                        final String path = file.getAbsolutePath();
                        if (file.exists()) {
                            FileDeleteTask dtask =
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onComplete(boolean result) {
                                                    if (!result) {
                                                        broadcastErrorFor(path,
                                                                getString(R.string.unable_to_delete_file, path));
                                                    }
                                                }
                                            }
                                    );

                            dtask.execute(path);
                        }

                        // Don't try to merge this file again.
                        markNotFound(AudioCacheService.this, filename);

                        // Remove the old loaded map from the cache registry,
                        // since its contents have been merged.
                        if (filename != null && filename.length() > 0
                                && cacheRegistry != null)
                            cacheRegistry.remove(filename);

                        // Stamped so the merged contents count as unsaved and the next
                        // saveIfChanged writes them under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    // A normal load of the current name. The registered map is adopted with the
                    // listeners, and the items of the map in use are merged into it when it is a
                    // different map. A LOADED for any other name is ignored.
                    switchCache(filename, true);
                    if (filename.equals(pendingLoadFile)) {
                        pendingLoadFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    // Cleared last, so the load counts as in flight until the switch and the
                    // broadcast are done.
                    loadingFile = "";
                }
                return;
            }

            if ("com.ValraDex.jebreelquraan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FILENAME"
                        );
                if (filename == null || !filename.equals(loadingFile))
                    return;

                AudioCacheService.this.broadcastCancelled(filename);
                loadingFile = "";
                return;
            }

            if ("com.ValraDex.jebreelquraan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FILENAME"
                        );
                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.ValraDex.jebreelquraan.extra.MERGE_AND_DELETE",
                                false);

                // A merge request never set loadingFile, so it is handled before the loadingFile
                // check. The name is flagged so preload skips it from now on.
                if (mergeAndDelete) {
                    // Don't look for this cache on disk again.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename == null || !filename.equals(loadingFile))
                    return;

                // A normal load of a file that does not exist is reported as a generic error with
                // an empty FILE extra.
                AudioCacheService.this.broadcastError();
                loadingFile = "";
                return;
            }

            if ("com.ValraDex.jebreelquraan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.FILENAME"
                        );

                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.ValraDex.jebreelquraan.extra.MERGE_AND_DELETE",
                                false);

                // Merge-request errors are dropped and the name is not flagged, so a later preload
                // tries the same file again.
                if (mergeAndDelete || filename == null
                        || !filename.equals(loadingFile))
                    return;

                AudioCacheService.this.broadcastError();
                loadingFile = "";
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheUpdater results for downloads made for a cache that was not
            // current. The pending set and foreground count change only for URIs still pending.
            final String action = intent.getAction();

            if ("com.ValraDex.jebreelquraan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.KEY"
                        );
                
                if (url == null || url.length() <= 0)
                    return;

                String path =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.PATH"
                        );

                // The autoplay flag and PendingIntent arrive in the copied extras of the
                // downloader broadcast, when the updater sends them back with SAVED.
                boolean autoplay =
                        intent.getBooleanExtra(
                                "com.ValraDex.jebreelquraan.extra.AUTOPLAY", false);

                if (autoplay) {
                    PendingIntent pi = intent.getParcelableExtra(
                                    "com.ValraDex.jebreelquraan.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch(PendingIntent.CanceledException e) {
                            // The PendingIntent was cancelled; nothing to play.
                        }
                    }
                }

                // A URI the DOWNLOADED handler already removed from the pending set is not counted
                // again here; only the DOWNLOADED broadcast is sent.
                boolean stopFgrnd = isPending(url);
                if (stopFgrnd) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    AudioCacheService.this.broadcastDownloaded(
                            url, path);

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else
                    AudioCacheService.this.broadcastDownloaded(
                            url, path);

                return;
            }

            if ("com.ValraDex.jebreelquraan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.KEY"
                        );
                if (url == null || url.length() <= 0)
                    return;

                // CANCELLED and ERROR from the updater send no broadcast; they only release a
                // pending URI and its foreground count.
                if (!isPending(url))
                    return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                --foregroundCount;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }

            if ("com.ValraDex.jebreelquraan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url =
                        intent.getStringExtra(
                                "com.ValraDex.jebreelquraan.extra.KEY"
                        );

                if (url == null || url.length() <= 0)
                    return;

                if (!isPending(url))
                    return;

                // Same release as for CANCELLED: the URI leaves the pending set, and the last
                // counted download triggers the save and stopForeground.
                if (pendingDownloads != null) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                --foregroundCount;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
