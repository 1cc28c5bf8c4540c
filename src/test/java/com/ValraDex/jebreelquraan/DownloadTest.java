/*
 * Checks that the episode screen's Download, Download and play, Cancel and Delete commands reach
 * disk and the cache, and that cache state persists. Every test starts from an open episode
 * screen, with a playlist whose entries point at the loopback server started in serve(). A test
 * triggers a command through a menu or click, drains the service host, and then asserts on files,
 * cache statuses, the status line and menu visibility. Broadcasts heard through listen() are
 * recorded together with the download notification shown at that moment. The slow path shares two
 * latches with the test thread so a download can be caught while it is still running.
 */
package com.ValraDex.jebreelquraan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads and the audio cache, driven from the episode screen against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Prefix for action and extra names; filter() adds it to any action that does not already
	 * start with "com.".
	 */
	private static final String X = "com.ValraDex.jebreelquraan.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Body of every normal download: 40000 bytes, each set to 7 in serve(), so a test can compare
	 * a saved file with it byte for byte.
	 */
	private final byte[] audio = new byte[40000];
	private HttpServer server;
	private String base;
	/**
	 * Episode URIs by track index: 0 downloads normally, 1 is served as text/html, 2 fails with
	 * HTTP 500, 3 is the slow download and 4 is a second normal one.
	 */
	private String[] files;
	/**
	 * heard and shown grow together in onReceive, so shown.get(i) is the notification that was up
	 * when heard.get(i) arrived.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private final List<Notification> shown = new ArrayList<>();
	/**
	 * started opens once the slow response has sent its first block; release lets that response
	 * send the rest.
	 */
	private final CountDownLatch started = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void serve() throws Exception {

		Arrays.fill(audio, (byte) 7);
		// Port 0 lets the system pick a free loopback port; base reads the chosen port back after
		// start.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A content type is set on every response; the HTML type on page.html lets the
			// downloader refuse that file.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
			if (path.startsWith("/broken")) {
				// A length of -1 sends the 500 status with no body.
				exchange.sendResponseHeaders(500, -1);
			} else if (path.startsWith("/slow")) {
				// Declares 3 MiB (3 << 20 = 3145728 bytes), so the download cannot finish until
				// release opens.
				exchange.sendResponseHeaders(200, 3 << 20);
				try (OutputStream out = exchange.getResponseBody()) {
					// Sends the first 64 KiB (1 << 16 = 65536 bytes) and flushes it, so the client
					// sees the download under way before started is counted down.
					out.write(new byte[1 << 16]);
					out.flush();
					started.countDown();
					// Waits at most 10 seconds, so a test that never counts release down cannot
					// hang the server thread for longer.
					release.await(10, TimeUnit.SECONDS);
					// Sends the remaining 3145728 - 65536 = 3080192 bytes; if the client has
					// already closed the connection, the write throws and the catch below ends the
					// exchange.
					out.write(new byte[(3 << 20) - (1 << 16)]);
				} catch (IOException | InterruptedException e) {
					// the client stopped reading
				}
			} else {
				// The declared length equals the body, so a complete download is exactly 40000
				// bytes.
				exchange.sendResponseHeaders(200, audio.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(audio);
				}
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		files = new String[] { base + "ep0.mp3", base + "page.html", base + "broken.mp3", base + "slow.mp3", base + "ep4.mp3" };

	}

	@After
	public void close() {

		server.stop(0);

	}

	/**
	 * Makes a playlist of all five URIs and opens the episode screen at the given track. The
	 * playlist is set as current before the activity is built, and the host is drained so the
	 * screen's services are ready before the test acts.
	 */
	private Podcast13587_Episode open(ServiceHost host, int track) {

		String[] types = new String[files.length];
		// Every entry has the same REMOTE type and 60-second duration; only the URI decides how
		// the server answers.
		Arrays.fill(types, "REMOTE||60");
		// The URIs also serve as titles and descriptions, since no test here reads either.
		Podcast13587_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("dl", "Downloads").expand(files, files, files, types).build());
		Podcast13587_Episode episode = Robolectric.buildActivity(Podcast13587_Episode.class, new Intent(app, Podcast13587_Episode.class).putExtra("TRACK_INDEX", track)).setup().get();
		host.drain();
		return (episode);

	}

	/**
	 * Qualifies bare action names with X. The default category is added to the filter as well.
	 */
	private static IntentFilter filter(String... actions) {

		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action.startsWith("com.") ? action : X + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return (filter);

	}

	private void listen(String... actions) {

		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
				// Reads the download notification at the moment the broadcast arrives. Reading it
				// later would only give the last one.
				shown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
			}
		}, filter(actions));

	}

	private static Menu menu(Podcast13587_Episode episode) {

		// Runs 20 ms of main-looper time first, so the toolbar menu reflects the state the last
		// drain produced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return (((Toolbar) episode.findViewById(R.id.toolbar)).getMenu());

	}

	private static String status(Podcast13587_Episode episode) {

		return (((TextView) episode.findViewById(R.id.status_text)).getText().toString());

	}

	/** Download from the episode menu: the file lands on disk, with progress shown in the broadcasts and the notification, and the status line reads Downloaded. */
	@Test
	public void menuDownloadLandsOnDisk() throws Exception {

		ServiceHost host = new ServiceHost();
		Podcast13587_Episode episode = open(host, 0);
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = files[0];
		listen(FileDownloader.BROADCAST_PROGRESS);
		assertTrue(menu(episode).findItem(R.id.download).isVisible());

		// clickMenuItem returns true only when the item was handled.
		assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
		host.drain();

		File file = new File(cache.getFilePath(uri));
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		// The last progress broadcast must report all 40000 bytes, which shows the progress
		// reports ran up to the end of the file.
		assertEquals(audio.length, heard.get(heard.size() - 1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		Notification progress = shown.get(shown.size() - 1);
		// Both the maximum and the current value of the notification's progress bar equal the byte
		// count, so the bar shows full.
		assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(uri));
		assertEquals(app.getString(R.string.status_downloaded), status(episode));
		// Once the file is downloaded, Download is hidden.
		assertFalse(menu(episode).findItem(R.id.download).isVisible());

	}

	/** "Download and play" from the context menu downloads the episode, then the play intent plays the downloaded file. */
	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {

		ServiceHost host = new ServiceHost();
		Podcast13587_Episode episode = open(host, 0);
		String uri = files[0];
		// The local path is worked out before the download starts. It is registered with
		// ShadowMediaPlayer as a 60-second source, so the player can open it afterwards.
		String path = AudioCacheService.getCache("audio_cache.dat").createFileName(uri);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ContextMenuBuilder menu = new ContextMenuBuilder(episode);
		episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
		// Item id 11 is looked up directly; the title check confirms it is Download and play.
		MenuItem item = menu.findItem(11);
		assertEquals(app.getString(R.string.audio_context_menu_download_and_play), item.getTitle().toString());

		episode.onContextItemSelected(item);
		host.drain();

		AudioService audio = host.service(AudioService.class);
		assertTrue(new File(path).exists());
		assertTrue(audio.isPlaying());
		assertTrue(audio.isPlayingCached());
		// The player's data source must be the local file and not the remote URI. The test reads
		// it from the service's private player field.
		assertEquals(DataSource.toDataSource(path), shadowOf((MediaPlayer) ReflectionHelpers.getField(audio, "player")).getDataSource());

	}

	/** A page served as text/html is refused and a server error fails; both end in the error status with no file kept. */
	@Test
	public void refusedDownloadsEndInError() throws Exception {

		ServiceHost host = new ServiceHost();
		listen(FileDownloader.BROADCAST_ERROR);
		// Tracks 1 (HTML) and 2 (HTTP 500) are tried in turn, so heard.get(0) holds the
		// content-type error and heard.get(1) holds the server error.
		for (int track = 1; track <= 2; track++) {
			Podcast13587_Episode episode = open(host, track);
			shadowOf(episode).clickMenuItem(R.id.download);
			host.drain();
			String uri = files[track];
			AudioCacheService cache = host.service(AudioCacheService.class);
			assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(uri));
			assertEquals(app.getString(R.string.status_error), status(episode));
			// The failed download must leave no file at its cache path.
			assertFalse(new File(cache.getFilePath(uri)).exists());
		}
		assertEquals("Unacceptable content-type.", heard.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
		assertTrue(heard.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).startsWith("HTTP 500"));

	}

	/** Cancel from the menu while the server is still sending ends the download as Cancelled, leaving no file. */
	@Test
	public void cancelEndsRunningDownload() throws Exception {

		ServiceHost host = new ServiceHost();
		Podcast13587_Episode episode = open(host, 3);
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = files[3];
		shadowOf(episode).clickMenuItem(R.id.download);
		// The test waits until the server has sent its first block and the main looper has run.
		// Only then is the download known to be in progress, so DOWNLOADING and the Cancel item
		// can be checked.
		host.deliverStarted();
		assertTrue(started.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(uri));
		assertTrue(menu(episode).findItem(R.id.cancel_download).isVisible());

		shadowOf(episode).clickMenuItem(R.id.cancel_download);
		host.deliverStarted();
		// release is opened only after Cancel is clicked, so the server is still sending when the
		// cancel arrives.
		release.countDown();
		host.drain();
		// An explicit ACTION_CANCEL to FileDownloader is sent as well. The outcome must still be a
		// single CANCELLED status with no file.
		app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
		host.drain();

		String path = cache.getFilePath(uri);
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(uri));
		assertEquals(app.getString(R.string.status_cancelled), status(episode));
		assertFalse(new File(path).exists());
		// Besides the final path, no ".part" file may remain.
		assertFalse(new File(path + ".part").exists());

	}

	/** A download that ends while the player holds another episode keeps the downloaded episode's own resume point. */
	@Test
	public void downloadKeepsItsResumePoint() throws Exception {

		ServiceHost host = new ServiceHost();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[4]), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Track 4 is played for 3 seconds so the player is busy with another episode when track
		// 0's download ends.
		open(host, 4).findViewById(R.id.play).performClick();
		host.drain();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		Podcast13587_Episode episode = open(host, 0);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// Track 0's resume point is set to 1500 ms. It must still read 1500 after its download
		// completes.
		cache.setProgress(files[0], 1500);

		shadowOf(episode).clickMenuItem(R.id.download);
		host.drain();
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(files[0]));
		assertEquals(1500, cache.getProgress(files[0]));

	}

	/** Delete from the menu removes the downloaded file and resets the episode's status. */
	@Test
	public void deleteRemovesTheFile() throws Exception {

		ServiceHost host = new ServiceHost();
		Podcast13587_Episode episode = open(host, 0);
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = files[0];
		shadowOf(episode).clickMenuItem(R.id.download);
		host.drain();
		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		assertTrue(menu(episode).findItem(R.id.delete).isVisible());

		shadowOf(episode).clickMenuItem(R.id.delete);
		host.drain();
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(uri));
		assertEquals(app.getString(R.string.status_deleted), status(episode));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals("", status(episode));
		assertTrue(menu(episode).findItem(R.id.download).isVisible());

	}

	/** Statuses, positions and paths saved by SAVE_CACHE and when the service stops load back in a new process; a leftover Podcast13587_cache.dat is merged in and deleted, a missing one marked not found. */
	@Test
	public void cacheSurvivesTheApp() throws Exception {

		// old is a URI that exists only in the leftover cache file. After the merge, its values
		// show that the file was read.
		String ep0 = files[0], ep4 = files[4], old = base + "old.mp3";
		SharedPreferences prefs = app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		ServiceHost host = new ServiceHost();
		// A cache of capacity 8 with no listener, holding only old at 777 ms, PAUSED. It is
		// registered and saved as Podcast13587_cache.dat so a leftover file exists before the app
		// opens.
		AudioCacheMap leftover = new AudioCacheMap(8, null);
		leftover.setProgressAndStatus(old, 777, CacheItem.CacheStatus.PAUSED);
		AudioCacheService.registerCache("Podcast13587_cache.dat", leftover);
		app.startService(new Intent(app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", "Podcast13587_cache.dat"));
		host.drain();
		assertTrue(app.getFileStreamPath("Podcast13587_cache.dat").exists());

		Podcast13587_Episode episode = open(host, 0);
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertEquals(777, cache.getProgress(old));
		// Opening the screen merges the leftover file into the cache and deletes it. Its marker in
		// the preferences is then set to true.
		assertFalse(app.getFileStreamPath("Podcast13587_cache.dat").exists());
		assertTrue(prefs.getBoolean("notfound_Podcast13587_cache.dat", false));
		shadowOf(episode).clickMenuItem(R.id.download);
		host.drain();
		String path = cache.getFilePath(ep0);
		// ep4 gets its values just before SAVE_CACHE, so they reach disk through that save.
		cache.setProgressAndStatus(ep4, 1234, CacheItem.CacheStatus.PAUSED);
		app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		host.drain();
		Thread.sleep(5); // the service tells changes from saves by the wall clock in milliseconds
		// This change to ep0 comes after the save. Only the save made when the service stops
		// (host.stop) can carry 4321 to disk.
		cache.setProgress(ep0, 4321);
		host.stop(AudioCacheService.class);
		host.drain();

		// The preferences are cleared and a new host is created to act as a fresh process.
		// Everything asserted below must come from the saved cache file.
		prefs.edit().clear().commit();
		host = new ServiceHost();
		episode = open(host, 0);
		cache = host.service(AudioCacheService.class);
		assertTrue(cache.isCached(ep0));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(ep0));
		assertEquals(path, cache.getFilePath(ep0));
		assertEquals(4321, cache.getProgress(ep0));
		assertTrue(menu(episode).findItem(R.id.delete).isVisible());
		assertFalse(menu(episode).findItem(R.id.download).isVisible());
		assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(ep4));
		assertEquals(1234, cache.getProgress(ep4));
		assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(old));
		assertEquals(777, cache.getProgress(old));
		// The marker is set again because the leftover file is now gone, so the new process finds
		// it missing.
		assertTrue(prefs.getBoolean("notfound_Podcast13587_cache.dat", false));

	}

	/** A download that finishes after its cache stopped being current is written into that cache's file by AudioCacheUpdater. */
	@Test
	public void downloadForAnotherCacheGoesToItsFile() throws Exception {

		String uri = files[4];
		ServiceHost host = new ServiceHost();
		Podcast13587_Episode episode = open(host, 4);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The download is started before selectCache("other.dat") and only runs when the host is
		// drained. It therefore finishes while other.dat is current.
		shadowOf(episode).clickMenuItem(R.id.download);
		cache.selectCache("other.dat");
		host.drain();
		// The current cache (other.dat) must not know the URI. The entry must appear only in
		// audio_cache.dat.
		assertFalse(cache.isCached(uri));

		// A fresh host loads audio_cache.dat from disk, so the assertions read what
		// AudioCacheUpdater wrote.
		AudioCacheMap saved = load(new ServiceHost(), "audio_cache.dat");
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(uri));
		assertTrue(saved.isCached(uri));
		assertArrayEquals(audio, Files.readAllBytes(new File(saved.getFilePath(uri)).toPath()));

	}

	/**
	 * Runs AudioCacheLoader on a file and returns the cache it registered under that name. Returns
	 * null when the load fails, as with bad.dat.
	 */
	private AudioCacheMap load(ServiceHost host, String filename) {

		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", filename));
		host.drain();
		return (AudioCacheService.getCache(filename));

	}

	/** The rules under the jobs: past its capacity the map drops its least recently used entry, deleting its file and telling the listener; a download saved while running loads back as ready; an unreadable cache file is the loader's ERROR; the first cache selected keeps what memory holds; with no network no download starts or holds the foreground. */
	@Test
	public void cacheRules() throws Exception {

		ServiceHost host = new ServiceHost();
		AudioCacheService service = host.service(AudioCacheService.class);
		// kept.mp3 is set before any cache is selected. It must survive selection of the first
		// cache, fresh.dat.
		service.setProgressAndStatus("kept.mp3", 555, CacheItem.CacheStatus.PAUSED);
		service.selectCache("fresh.dat");
		host.drain();
		assertEquals(555, service.getProgress("kept.mp3"));
		List<String> deleted = new ArrayList<>();
		// The map holds two entries; its listener records each removal as "key path result".
		AudioCacheMap map = new AudioCacheMap(2, (from, path, result) -> deleted.add(from + " " + path + " " + result));
		File a = new File(app.getFilesDir(), "a.mp3"), b = new File(app.getFilesDir(), "b.mp3");
		for (File file : new File[] { a, b }) {
			assertTrue(file.createNewFile());
			map.setFileName(file.getName(), file.getPath());
			map.setDownloaded(file.getName(), true);
		}
		// Reading a.mp3 makes it the most recently used entry. b.mp3 is then the oldest, so adding
		// c.mp3 as a third entry removes b.mp3 and deletes its file.
		map.getStatus("a.mp3");
		map.setStatus("c.mp3", CacheItem.CacheStatus.DOWNLOADING);
		assertEquals(Arrays.asList("b.mp3 " + b.getPath() + " true"), deleted);
		assertFalse(b.exists());
		assertTrue(a.exists());
		assertFalse(map.contains("b.mp3"));

		AudioCacheService.registerCache("rules.dat", map);
		app.startService(new Intent(app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", "rules.dat"));
		host.drain();
		// Clearing the registration forces load() to read rules.dat from disk rather than return
		// the map in memory.
		AudioCacheService.registerCache("rules.dat", null);
		AudioCacheMap loaded = load(host, "rules.dat");
		// c.mp3 was saved while DOWNLOADING and must load back as READY.
		assertEquals(CacheItem.CacheStatus.READY, loaded.getStatus("c.mp3"));
		assertEquals(a.getPath(), loaded.getFilePath("a.mp3"));

		listen("AudioCacheLoader.broadcast.ERROR");
		try (OutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			// The file is deliberately not a valid cache, so the loader fails with an ERROR
			// broadcast naming the file.
			out.write("not a cache\n".getBytes());
		}
		assertNull(load(host, "bad.dat"));
		assertEquals("bad.dat", heard.get(0).getStringExtra(X + "extra.FILENAME"));

		// With no active network, downloadFile must return false, start no service and show no
		// foreground notification.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.downloadFile(files[0], false));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());

	}

}
