package com.elvabex.soolking;

/**
 * The tags of an audio file. A field is null when the file has no such tag.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	/**
	 * Kept as the raw tag text, not parsed into a number.
	 */
	public String year;
	public String genre;
}
