package com.elvabex.soolking;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an audio file (title, artist, album, year, genre) and hands them to the
 * listener, null when the file has none of them. When the file cannot be opened, the failure runs
 * instead.
 */
class TrackInfoLoader extends AsyncTask<Void, Void, TrackInfo> {
	private final Context context;
	private final String url;
	private final TrackInfoListener listener;
	private final Runnable failure;
	/**
	 * Written on the background thread and read in onPostExecute. It tells a failed open apart
	 * from a file with no tags, since both return null.
	 */
	private volatile boolean failed;

	TrackInfoLoader(Context context, String url, TrackInfoListener listener, Runnable failure) {
		// The application context is held so that a task still running does not keep an activity
		// alive.
		this.context = context.getApplicationContext();
		this.url = url;
		this.listener = listener;
		this.failure = failure;
	}

	@Override
	protected TrackInfo doInBackground(Void... params) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(context, Uri.parse(url));
			final TrackInfo trackInfo = new TrackInfo();
			trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (trackInfo.title == null && trackInfo.artist == null && trackInfo.album == null &&
				trackInfo.year == null && trackInfo.genre == null) {
				return null;
			}
			return trackInfo;
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException or SecurityException when the
			// source cannot be opened.
			failed = true;
			return null;
		} finally {
			try {
				// Runs on success and on failure alike. release is declared to throw IOException,
				// so it must be caught here.
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to release.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (failed) {
			failure.run();
		} else {
			listener.onTrackInfo(trackInfo);
		}
	}
}
