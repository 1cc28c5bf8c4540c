package com.ValraDex.jebreelquraan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The track type name (REMOTE, LOCAL, EMBEDDED or UNPLAYABLE) says
 * where the audio comes from: a URL, a file path or a content/resource URI.
 */
public class AudioItem implements Parcelable {

	static final String REMOTE = "REMOTE";
	static final String LOCAL = "LOCAL";
	static final String EMBEDDED = "EMBEDDED";
	static final String UNPLAYABLE = "UNPLAYABLE";

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

		@Override
		public AudioItem createFromParcel(Parcel in) {

			// The fields are read in the order writeToParcel writes them: four strings, the
			// duration as an int, then three strings.
			return (new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
					in.readString(), in.readString(), in.readString()));

		}

		@Override
		public AudioItem[] newArray(int size) {

			return (new AudioItem[size]);

		}

	};

	public final String uri;
	public final String title;
	public final String description;
	/**
	 * The feed's date string as given, parsed for display by DateParser.
	 */
	public final String date;
	/**
	 * Length in seconds, 0 when unknown.
	 */
	public final int duration;
	public final String artist;
	public final String album;
	public final String trackType;

	AudioItem(String uri, String title, String description, String date, int duration, String artist, String album, String trackType) {

		this.uri = uri;
		this.title = title;
		this.description = description;
		this.date = date;
		this.duration = duration;
		this.artist = artist;
		this.album = album;
		this.trackType = trackType;

	}

	public boolean isSameAs(AudioItem other) {

		// A null uri matches nothing, not even another null uri.
		return (other != null && this.uri != null && this.uri.equals(other.uri));

	}

	public boolean isRemote() {

		// A null or unknown trackType makes every is... method false, and AudioService fails on
		// such an item.
		return (REMOTE.equals(this.trackType));

	}

	public boolean isLocalFile() {

		return (LOCAL.equals(this.trackType));

	}

	public boolean isEmbedded() {

		return (EMBEDDED.equals(this.trackType));

	}

	public boolean isUnplayable() {

		return (UNPLAYABLE.equals(this.trackType));

	}

	@Override
	public int describeContents() {

		return (0);

	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		// The order must match CREATOR.createFromParcel.
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.date);
		out.writeInt(this.duration);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.trackType);

	}

}
