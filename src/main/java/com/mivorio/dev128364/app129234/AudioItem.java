package com.mivorio.dev128364.app129234;

import android.os.Parcel;
import android.os.Parcelable;

/** One entry of a playlist: a station stream, a remote file or a file bundled in the assets. */
public class AudioItem implements Parcelable {

	/** Where an item's sound comes from; the names are the track-type values of the playlist arrays. */
	public enum Type {
		/**
		 * The names are written to parcels and read back with valueOf, so renaming a constant
		 * breaks reading.
		 */
		ASSET, FILE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * One shared, mutable instance: writing its public fields changes "no item" everywhere.
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String title = "";
	public String description = "";
	public String album = "";
	public String artist = "";
	public String year = "";
	/** The stream or file URL, or for an asset its path in the playlist's folder. */
	public String url = "";
	public Type type = Type.STREAM;
	/** The song a live stream plays now, when the station tells it. */
	public String songTitle;
	/** The length in seconds a podcast feed gives, 0 when unknown. */
	public int duration;

	public AudioItem() {
	}

	public AudioItem(String title, String description, String url, Type type) {
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.url = url != null ? url : "";
		// type must not be null, because writeToParcel calls type.name().
		this.type = type;
	}

	/** The shared item that stands for "no item"; compare with ==. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** True for an item fetched over the network. */
	public boolean isRemote() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/** True for a file on the device, named by its path. */
	public boolean isLocalFile() {
		return type == Type.FILE && !isRemote();
	}

	/** True for a remote file that can be downloaded whole (not a live stream). */
	public boolean isDownloadable() {
		return type == Type.FILE && isRemote();
	}

	public boolean isSameAs(AudioItem other) {
		// Only type and url are compared; titles and tags don't matter.
		return other != null && type == other.type && url.equals(other.url);
	}

	/** Two nulls are the same; otherwise the items must have the same type and URL. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel field for field.
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(url);
		out.writeString(type.name());
		out.writeString(songTitle);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			// readString gives back null for a string written as null, such as an unset songTitle.
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.url = in.readString();
			item.type = Type.valueOf(in.readString());
			item.songTitle = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
