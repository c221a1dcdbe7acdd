/*
 * Holds one track's data: the type decides how the player reaches the uri and whether it may be
 * cached, and isSameTrack is the identity used to recognise a track already loaded. Reading from a
 * parcel mirrors writing it, field for field.
 */
package com.ixbelix.hitss.populer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One playlist track: its title, description and uri (an asset file name, a remote file or a live
 * stream), its type, and the tags (artist, album, year, song playing in a stream) found for it.
 * Parcelled in the screens' saved state and in service extras.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track, from its entry in a screen's *_track_types array. The entry is the
	 * constant's name in lower case:
	 * "asset" = a file bundled in assets/&lt;playlist folder&gt;/ (uri = the file name),
	 * "remote" = a file on a web server (can be downloaded to the cache),
	 * "stream" = a live stream,
	 * "podcast" = a podcast feed, expanded into remote tracks when the playlist is built.
	 */
	public enum TrackType {
		ASSET, REMOTE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * Type ASSET with a null uri: isSameTrack fails on the null uri, so this item never matches
	 * any item, itself included.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	/**
	 * The song playing inside a stream.
	 */
	public String songTitle;
	public TrackType type;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/**
	 * A shared item without uri, which matches no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * A remote file that is not a live stream, so it can be downloaded to the cache.
	 */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * The uri is an http(s) address, which can be shared.
	 */
	public boolean isWebLink() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	/**
	 * Same uri and title; false for null and for the empty item.
	 */
	public boolean isSameTrack(AudioItem other) {
		// Titles are compared through TextUtils.equals, so two untitled items with the same uri
		// match.
		return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Null-safe on the first argument too: areSame(null, x) is false.
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		// The type is written by name and must be non-null here; createFromParcel turns it back
		// with valueOf.
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(songTitle);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so title, description, uri and type come
			// off the parcel in the order they were written; the four tags follow in the same
			// order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.songTitle = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
