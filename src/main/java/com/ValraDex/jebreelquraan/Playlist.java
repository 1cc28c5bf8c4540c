package com.ValraDex.jebreelquraan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's list of episodes. Built by PlaylistExpander from the bundled resource arrays, or by
 * PlaylistLoader from the copy saved in the app's files.
 */
public class Playlist {

	public String id;
	public String name;
	public String title;
	public String author;
	public String description;
	public String link;
	public String activityClassName;
	/**
	 * Part of the episode screen's class name; the screen adopts a playlist whose tag its name
	 * contains.
	 */
	public String activityTag;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	/**
	 * When the playlist was built, in milliseconds since the epoch.
	 */
	public long createdOn;
	final List<AudioItem> items;
	/**
	 * Index of the item AudioService plays or played last; -1 for none. Set by AudioService.
	 */
	int currentIndex = -1;

	/**
	 * Takes everything the loader holds; the context is not needed for that.
	 */
	public Playlist(PlaylistLoader loader, Context context) {

		this.id = loader.id;
		this.name = loader.name;
		this.title = loader.title;
		this.author = loader.author;
		this.description = loader.description;
		this.link = loader.link;
		this.activityClassName = loader.activityClassName;
		this.activityTag = loader.activityTag;
		this.createdOn = loader.createdOn;
		// A copy of the loader's list, so later changes to either list do not reach the other; the
		// AudioItem objects are shared.
		this.items = new ArrayList<AudioItem>(loader.items);

	}

	public int size() {

		return (this.items.size());

	}

	public AudioItem getItem(int index) {

		// An index out of range, including -1 for no current item, gives null instead of throwing.
		return (hasItem(index) ? this.items.get(index) : null);

	}

	public boolean hasItem(int index) {

		return (index >= 0 && index < this.items.size());

	}

	public int getCurrentIndex() {

		return (this.currentIndex);

	}

	public AudioItem getCurrentItem() {

		// Null while there is no current item.
		return (getItem(this.currentIndex));

	}

	/**
	 * Two playlists are the same when they have the same id, whichever copy each is.
	 */
	public boolean isSameAs(Playlist other) {

		// A playlist without an id is never the same as any other, not even itself.
		return (other != null && this.id != null && this.id.equals(other.id));

	}

	/**
	 * Reads and writes a playlist file in the app's files: one JSON object with the keys id, name,
	 * title, author, description, link, activityClassName, activityTag, createdOn (milliseconds)
	 * and items, an array of objects with uri, title, description, date, duration (seconds),
	 * artist, album and type (the track type name). Absent keys read as null (0 for numbers).
	 */
	public static class PlaylistLoader {

		public enum LoadStatus {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Set to CANCELLED from another thread to stop a running load.
		 */
		public volatile LoadStatus status = LoadStatus.PENDING;
		public long createdOn;
		String id;
		String name;
		String title;
		String author;
		String description;
		String link;
		String activityClassName;
		String activityTag;
		List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * An empty loader, which builds an empty playlist created now.
		 */
		public PlaylistLoader() {

			// The current time becomes createdOn of the playlist built from this loader.
			this.createdOn = System.currentTimeMillis();

		}

		/**
		 * A loader holding the playlist, to save it.
		 */
		public PlaylistLoader(Playlist playlist) {

			this.id = playlist.id;
			this.name = playlist.name;
			this.title = playlist.title;
			this.author = playlist.author;
			this.description = playlist.description;
			this.link = playlist.link;
			this.activityClassName = playlist.activityClassName;
			this.activityTag = playlist.activityTag;
			this.createdOn = playlist.createdOn;
			this.items = new ArrayList<AudioItem>(playlist.items);

		}

		public boolean isCancelled() {

			return (this.status == LoadStatus.CANCELLED);

		}

		/**
		 * Fills this loader from the file. Throws FileNotFoundException when there is no such
		 * file and IOException when it cannot be read or parsed; both leave the status FAILED. A
		 * cancelled loader returns without finishing and stays CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException {

			// A loader cancelled before it starts stays CANCELLED and keeps its fields.
			if (isCancelled())
				return;
			this.status = LoadStatus.RUNNING;

			try {
				JSONObject json = new JSONObject(readFile(context, filename));
				// An absent key gives null rather than an empty string.
				this.id = json.optString("id", null);
				this.name = json.optString("name", null);
				this.title = json.optString("title", null);
				this.author = json.optString("author", null);
				this.description = json.optString("description", null);
				this.link = json.optString("link", null);
				this.activityClassName = json.optString("activityClassName", null);
				this.activityTag = json.optString("activityTag", null);
				this.createdOn = json.optLong("createdOn", 0L);

				// Items are gathered here and stored only at the end, so a cancelled or failed
				// load keeps the earlier item list, though the header fields above are already
				// replaced.
				List<AudioItem> items = new ArrayList<AudioItem>();
				JSONArray array = json.optJSONArray("items");
				for (int i = 0; array != null && i < array.length(); i++) {
					if (isCancelled())
						return;
					// An element that is not an object throws JSONException, which leaves the
					// status FAILED.
					JSONObject item = array.getJSONObject(i);
					// An absent duration reads as 0.
					items.add(new AudioItem(item.optString("uri", null), item.optString("title", null), item.optString("description", null),
							item.optString("date", null), item.optInt("duration", 0), item.optString("artist", null),
							item.optString("album", null), item.optString("type", null)));
				}
				this.items = items;
			} catch (JSONException e) {
				this.status = LoadStatus.FAILED;
				throw (new IOException("Unreadable playlist file " + filename, e));
			} catch (IOException e) {
				this.status = LoadStatus.FAILED;
				throw (e);
			}

			// A cancel that arrives after the last item stays CANCELLED rather than becoming DONE.
			if (!isCancelled())
				this.status = LoadStatus.DONE;

		}

		/**
		 * Writes what this loader holds to the file, replacing it.
		 */
		public void save(Context context, String filename) throws IOException {

			// Saving does not check for a cancel; it ends DONE or FAILED.
			this.status = LoadStatus.RUNNING;

			try {
				JSONObject json = new JSONObject();
				json.put("id", this.id);
				json.put("name", this.name);
				json.put("title", this.title);
				json.put("author", this.author);
				json.put("description", this.description);
				json.put("link", this.link);
				json.put("activityClassName", this.activityClassName);
				json.put("activityTag", this.activityTag);
				json.put("createdOn", this.createdOn);
				JSONArray array = new JSONArray();
				for (AudioItem item : this.items) {
					JSONObject itemJson = new JSONObject();
					itemJson.put("uri", item.uri);
					itemJson.put("title", item.title);
					itemJson.put("description", item.description);
					itemJson.put("date", item.date);
					itemJson.put("duration", item.duration);
					itemJson.put("artist", item.artist);
					itemJson.put("album", item.album);
					// Stored under "type", which load() passes back as the last AudioItem
					// argument.
					itemJson.put("type", item.trackType);
					array.put(itemJson);
				}
				json.put("items", array);

				// MODE_PRIVATE truncates any existing file of this name before the write.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					// Written as UTF-8, the encoding readFile decodes with.
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				this.status = LoadStatus.FAILED;
				throw (new IOException("Cannot write playlist file " + filename, e));
			} catch (IOException e) {
				this.status = LoadStatus.FAILED;
				throw (e);
			}

			this.status = LoadStatus.DONE;

		}

		private static String readFile(Context context, String filename) throws IOException {

			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					bytes.write(buffer, 0, count);
				// Decoded only after all bytes are read, so a multi-byte character split across
				// two reads stays whole.
				return (bytes.toString("UTF-8"));
			} finally {
				in.close();
			}

		}

	}

	/**
	 * Builds a playlist from the bundled resource arrays. Each track type entry is
	 * TYPE|date|durationSeconds, the date and duration parts optional; empty descriptions and
	 * dates become null.
	 */
	public static class PlaylistExpander {

		public enum ExpandStatus {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}

		public String title;
		public String author;
		public String description;
		public String link;
		/**
		 * Set to CANCELLED through cancel(), possibly from another thread.
		 */
		public volatile ExpandStatus status = ExpandStatus.PENDING;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(String id, String name) {

			this.id = id;
			this.name = name;

		}

		public void cancel() {

			this.status = ExpandStatus.CANCELLED;

		}

		public boolean isCancelled() {

			return (this.status == ExpandStatus.CANCELLED);

		}

		/**
		 * Turns the parallel arrays into items; stops early once cancelled. Returns this
		 * expander, whose build() gives the playlist.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypeNames) {

			if (isCancelled())
				return (this);
			// Goes to DONE only when the loop finishes uncancelled.
			this.status = ExpandStatus.RUNNING;

			// The four arrays are parallel; each of the others must be at least as long as files.
			for (int i = 0; i < files.length; i++) {
				if (isCancelled())
					return (this);
				// The -1 limit keeps trailing empty parts: "TYPE||95" gives type TYPE, a null date
				// and a duration of 95 seconds.
				String[] typeParts = trackTypeNames[i].split("\\|", -1);
				String date = (typeParts.length > 1 ? emptyToNull(typeParts[1].trim()) : null);
				// A duration that is not a whole number throws NumberFormatException out of
				// expand().
				int duration = (typeParts.length > 2 && typeParts[2].trim().length() > 0 ? Integer.parseInt(typeParts[2].trim()) : 0);
				// Artist and album are never set from the resource arrays.
				this.items.add(new AudioItem(files[i], titles[i], emptyToNull(descriptions[i]), date, duration, null, null, typeParts[0].trim()));
			}

			if (!isCancelled())
				this.status = ExpandStatus.DONE;

			return (this);

		}

		/**
		 * The expanded playlist, created now and tagged with its id; null when cancelled.
		 */
		public Playlist build() {

			if (isCancelled())
				return (null);

			// The empty loader supplies the current time as createdOn.
			PlaylistLoader loader = new PlaylistLoader();
			loader.id = this.id;
			loader.name = this.name;
			loader.title = this.title;
			loader.author = this.author;
			loader.description = this.description;
			loader.link = this.link;
			// The tag is the id, which the episode screen's class name must contain for the screen
			// to adopt this playlist.
			loader.activityTag = this.id;
			// The expander's own list is handed over; the Playlist constructor copies it.
			loader.items = this.items;

			// The constructor reads no context, so null is passed.
			return (new Playlist(loader, null));

		}

		private static String emptyToNull(String value) {

			return (value == null || value.length() == 0 ? null : value);

		}

	}

}
