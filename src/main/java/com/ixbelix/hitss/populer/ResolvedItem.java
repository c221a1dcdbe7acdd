/*
 * Holds one lookup's numbers and title in final fields, so results can be passed between threads
 * and shared. A single EMPTY instance stands for no data, with status 0 and title "". The
 * package-private constructor limits creation to the package's tasks.
 */
package com.ixbelix.hitss.populer;

/**
 * What a stream server reports about a track: its status (0 = offline), listener counts,
 * bitrate and the title it sends. empty() is the shared "nothing known" result; callers
 * compare with it by reference.
 */
public class ResolvedItem {
	/**
	 * Built once, so every failure returns the same object and a reference check against empty()
	 * tells failure from a real result.
	 */
	private static final ResolvedItem EMPTY = new ResolvedItem("", 0, 0, 0, 0, 0, 0);

	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String serverTitle;

	ResolvedItem(String serverTitle, int status, int currentListeners, int uniqueListeners,
			int peakListeners, int maxListeners, int bitrate) {
		// A null title becomes "", so getServerTitle never returns null.
		this.serverTitle = serverTitle != null ? serverTitle : "";
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	public static ResolvedItem empty() {
		return EMPTY;
	}

	/**
	 * The title the server sends (song or station name), "" when none.
	 */
	public String getServerTitle() {
		return serverTitle;
	}
}
