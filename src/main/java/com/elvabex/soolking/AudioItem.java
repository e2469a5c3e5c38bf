package com.elvabex.soolking;

/**
 * One track of a playlist: its title, where it is played from, its description and its track
 * type ("stream" for an internet stream).
 */
public class AudioItem {
	public String title;
	public String url;
	public String description;
	/**
	 * Compared to "stream" in Audioplayer. Any other value has its tags read.
	 */
	public String type;

	public AudioItem(String title, String url, String description, String type) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}
}
