/*
 * Drives the episode screen through the playback service, then checks what the screen shows:
 * status text, clock, seek bar, track label and menus. Each test opens a playlist at a track
 * index, acts by clicks or menu items, and advances the main looper's clock to let playback move
 * on. setUp registers EP1 as 60 seconds and EP2 as 90 seconds with ShadowMediaPlayer, so
 * end-of-track and error offsets are predictable. The last test checks DateParser, TimeFormat and
 * AudioItem parceling outside the screen.
 */
package com.ValraDex.jebreelquraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EpisodePlaybackTest {

	/**
	 * Never fetched: ShadowMediaPlayer answers for these URIs from the media info registered in
	 * setUp.
	 */
	private static final String EP1 = "https://feeds.example.com/ep1.mp3";
	private static final String EP2 = "https://feeds.example.com/ep2.mp3";

	private ServiceHost host;
	private Podcast13587_Episode screen;

	@Before
	public void setUp() {

		host = new ServiceHost();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), new ShadowMediaPlayer.MediaInfo(90_000, 0));

	}

	/**
	 * Sets the playlist as current before the screen is built, because the screen reads it
	 * together with TRACK_INDEX.
	 */
	private void open(Playlist playlist, int index) {

		Podcast13587_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast13587_Episode.class).putExtra("TRACK_INDEX", index);
		screen = Robolectric.buildActivity(Podcast13587_Episode.class, intent).setup().get();
		host.drain();

	}

	private void open(int index) {

		// Two episodes, "First" (60 s) and "Second" (90 s), with empty descriptions.
		open(new Playlist.PlaylistExpander("p1", "Podcast").expand(new String[] { EP1, EP2 }, new String[] { "First", "Second" },
				new String[] { "", "" }, new String[] { "REMOTE||60", "REMOTE||90" }).build(), index);

	}

	private void play(int millis) {

		screen.findViewById(R.id.play).performClick();
		host.drain();
		// After play, the clock advances by millis, and the host is drained again once the clock
		// has moved.
		idle(millis);

	}

	private void idle(int millis) {

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.drain();

	}

	private void menu(int id) {

		shadowOf(screen).clickMenuItem(id);
		host.drain();

	}

	private String text(int id) {

		return (((TextView) screen.findViewById(id)).getText().toString());

	}

	private SeekBar seekBar() {

		return ((SeekBar) screen.findViewById(R.id.seekbar));

	}

	private AudioService service() {

		return (host.service(AudioService.class));

	}

	/** Play streams the episode, Pause holds it, and Play resumes where it was paused. */
	@Test
	public void playPauseAndResume() {

		open(0);
		screen.findViewById(R.id.play).performClick();
		// The status reads Streaming straight after the click, before the host is drained.
		assertEquals("Streaming", text(R.id.status_text));
		host.drain();
		idle(4_500);
		assertEquals("Streaming", text(R.id.status_text));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		// The seek bar may lag the service: its progress must lie within 1000 ms below the
		// position (position - 500 ± 500).
		assertEquals(service().getPosition() - 500, seekBar().getProgress(), 500);
		// 4.5 s of play gives 4500 ms, which formats as 4 s, "0:04".
		assertEquals("0:04", text(R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		host.drain();
		int paused = service().getPosition();
		assertEquals("Paused", text(R.id.status_text));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(paused, seekBar().getProgress());
		assertEquals("0:04", text(R.id.time_current));
		// Three seconds pass while paused; the resumed position must still equal the paused one
		// within 100 ms.
		idle(3_000);

		screen.findViewById(R.id.play).performClick();
		host.drain();
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals(paused, service().getPosition(), 100);
		assertEquals(paused, seekBar().getProgress(), 100);
		idle(1_500);
		assertEquals("Streaming", text(R.id.status_text));
		assertEquals("0:05", text(R.id.time_current));

	}

	/** Rewind from the options menu seeks to 0, Stop resets the clock to 0:00. */
	@Test
	public void rewindAndStopFromMenu() {

		open(0);
		play(5_000);
		menu(R.id.rewind);
		assertEquals(0, service().getPosition(), 100);
		assertEquals(0, seekBar().getProgress());
		assertEquals("0:00", text(R.id.time_current));

		idle(2_500);
		assertEquals("0:02", text(R.id.time_current));
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar().getProgress());

	}

	/** A track that plays to its end is followed by the next one, which the screen shows. */
	@Test
	public void endOfTrackShowsNext() {

		open(0);
		// 61 seconds passes EP1's 60-second length, so the service moves on to index 1.
		play(61_000);
		assertEquals("2 of 2", text(R.id.track_text));
		assertEquals("Second", text(R.id.title_text));
		assertEquals(1, service().currentIndex);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());

	}

	/** A source that cannot be opened, or a player that fails while playing, shows the error label. */
	@Test
	public void playerErrorShowsError() {

		// EP1 cannot be opened at all. EP2 opens, then fails with a server-died error 3 seconds
		// in.
		ShadowMediaPlayer.addException(DataSource.toDataSource(EP1), new IOException("unreachable"));
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(90_000, 0);
		failing.scheduleErrorAtOffset(3_000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), failing);
		open(0);
		play(0);
		assertEquals("Error", text(R.id.status_text));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		open(Podcast13587_PlaylistManager.getCurrentPlaylist(), 1);
		// After 2 seconds EP2 is still before its 3-second error; the next 2 seconds pass it.
		play(2_000);
		assertEquals("Streaming", text(R.id.status_text));
		idle(2_000);
		assertEquals("Error", text(R.id.status_text));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());

	}

	/** Share sends the episode as "title (artist, album, date) uri". */
	@Test
	public void shareSendsEpisodeText() {

		TimeZone zone = TimeZone.getDefault();
		// The default zone is set to UTC so the 08:00 GMT date formats as Nov 2, 2026. The
		// original zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.id = "p2";
			loader.items.add(new AudioItem(EP1, "Ep 1", null, "Mon, 02 Nov 2026 08:00:00 GMT", 60, "Ann", "Talks", AudioItem.REMOTE));
			open(new Playlist(loader, null), 0);
			menu(R.id.share);
			Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals("Listening to Ep 1 (Ann, Talks, Nov 2, 2026) " + EP1, sent.getStringExtra(Intent.EXTRA_TEXT));
		} finally {
			TimeZone.setDefault(zone);
		}

	}

	/** Dragging the seek bar seeks the service; the context menu offers what the state allows. */
	@Test
	public void seekBarDragAndContextMenu() {

		open(0);
		assertEquals(List.of("Download and play", "Download", "Stream"), contextMenu());

		play(3_000);
		// fromUser is true, so the screen treats the change as a drag and seeks the service to 20
		// s.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 20_000, true);
		host.drain();
		assertEquals(20_000, service().getPosition(), 100);
		assertEquals("0:20", text(R.id.time_current));
		// While playing, Pause, Stop and Rewind replace Stream in the context menu.
		assertEquals(List.of("Download and play", "Download", "Pause", "Stop", "Rewind"), contextMenu());

	}

	private List<String> contextMenu() {

		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The context menu is built on the play button; its titles are collected in menu order.
		screen.findViewById(R.id.play).createContextMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return (titles);

	}

	/** "Go to current track" brings back the track the service plays. */
	@Test
	public void gotoCurrentTrack() {

		open(0);
		play(2_000);
		open(Podcast13587_PlaylistManager.getCurrentPlaylist(), 1);
		assertEquals("2 of 2", text(R.id.track_text));
		// The options menu is created and prepared before checking whether the Go to current track
		// item is visible.
		RoboMenu options = new RoboMenu(screen);
		screen.onCreateOptionsMenu(options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.goto_current_track).isVisible());
		menu(R.id.goto_current_track);
		assertEquals("1 of 2", text(R.id.track_text));
		assertEquals("First", text(R.id.title_text));

	}

	/** Feed dates parse from RFC 822 and ISO 8601, clocks switch to hours, items survive a Parcel. */
	@Test
	public void datesClocksAndParcel() {

		// 2026-11-02T08:00:00Z in milliseconds: 20759 days × 86400 s + 28800 s = 1793606400 s.
		long expected = 1_793_606_400_000L;
		assertEquals(expected, DateParser.parse("Mon, 02 Nov 2026 08:00:00 GMT").getTime());
		// 09:00 at +0100 and 10:00:00.250 at +02:00 are the same instant as 08:00Z; the second one
		// is 250 ms later.
		assertEquals(expected, DateParser.parse("2 Nov 2026 09:00 +0100").getTime());
		assertEquals(expected, DateParser.parse("2026-11-02T08:00:00Z").getTime());
		assertEquals(expected + 250, DateParser.parse("2026-11-02T10:00:00.250+02:00").getTime());
		assertNull(DateParser.parse("last Monday"));
		// 3599999 ms truncates to 3599 s, which is "59:59"; 3605000 ms is 3605 s, which crosses
		// the hour and gives "1:00:05".
		assertEquals("59:59", TimeFormat.formatMillis(3_599_999));
		assertEquals("1:00:05", TimeFormat.formatMillis(3_605_000));

		AudioItem item = new AudioItem(EP1, "Ep 1", "About", "2026-11-02", 60, "Ann", "Talks", AudioItem.REMOTE);
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The parcel is rewound to position 0 before reading, or createFromParcel would start at
		// the end of the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals(List.of(EP1, "Ep 1", "About", "2026-11-02", "60", "Ann", "Talks", "REMOTE"), List.of(copy.uri, copy.title,
				copy.description, copy.date, String.valueOf(copy.duration), copy.artist, copy.album, copy.trackType));

	}

}
