/*
 * Describes one playlist entry: its URI, display text, genre, year and track type, and it can be
 * parcelled between components. The type decides whether the entry is an asset, remote or
 * cacheable. Two entries count as the same when their URI, title and type match; the other
 * metadata is ignored.
 */
package lanlabex.exodus.app;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {

	// The values of the *_track_types arrays, by lower-case name.
	public enum TrackType {
		ASSET, FILE, STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType fromName(String name) {
			// Trims and upper-cases with Locale.US, so " stream " maps to STREAM on any device
			// locale. An unknown name throws IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public String genre;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isRemote() {
		return type == TrackType.FILE || type == TrackType.STREAM;
	}

	public boolean isCacheable() {
		return type == TrackType.FILE;
	}

	public boolean isSameAs(AudioItem other) {
		// Two null URIs count as equal, and so do two null titles.
		return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same, but a null and a non-null item never are.
		return a == b || (a != null && a.isSameAs(b));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	// ============================================================================================

	protected AudioItem(Parcel in) {
		// The read order must match the write order in writeToParcel field for field, or values
		// land in the wrong fields.
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		description = in.readString();
		uri = in.readString();
		genre = in.readString();
		type = TrackType.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(genre);
		// The type must be non-null here, because name() is called on it.
		dest.writeString(type.name());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
