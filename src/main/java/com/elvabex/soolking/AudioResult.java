package com.elvabex.soolking;

/**
 * What a stream answered: its content type and the icy-name, icy-genre and icy-br headers (null
 * when absent).
 */
public class AudioResult {
	public final String contentType;
	public final String name;
	public final String genre;
	public final String bitrate;

	public AudioResult(String contentType, String name, String genre, String bitrate) {
		this.contentType = contentType;
		this.name = name;
		this.genre = genre;
		this.bitrate = bitrate;
	}

	/**
	 * The stream details that are present, one to a line.
	 */
	@Override
	public String toString() {
		final StringBuilder details = new StringBuilder();
		for (final String detail : new String[] { name, genre,
				bitrate == null ? null : bitrate + " kbps", contentType }) {
			if (detail != null && !"".equals(detail)) {
				if (details.length() > 0) {
					details.append('\n');
				}
				details.append(detail);
			}
		}
		return details.toString();
	}
}
