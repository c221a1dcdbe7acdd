/*
 * Holds a bundled track's artist, album and year in immutable fields; only the package can create
 * it.
 */
package com.ixbelix.hitss.populer;

/**
 * Tags of a bundled audio file. A missing tag is "".
 */
public class TrackMetadata {
	public final String artist;
	public final String album;
	public final String year;

	TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
