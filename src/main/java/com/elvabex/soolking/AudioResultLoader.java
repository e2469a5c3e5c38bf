package com.elvabex.soolking;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks an http(s) stream for its response headers and closes the connection again. The listener
 * gets the result, or the URL with an error code: -1 the request failed, -2 it was cancelled, -3
 * the answer is no audio (an HTTP error status or a content type that is not audio).
 */
class AudioResultLoader extends AsyncTask<Void, Void, AudioResult> {
	interface ResultListener {
		void onResult(AudioResult result);

		void onError(String url, int code);
	}

	private final String url;
	private final ResultListener listener;
	/**
	 * Written on the background thread and read in onPostExecute on the main thread.
	 */
	private volatile int code;

	AudioResultLoader(String url, ResultListener listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected AudioResult doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			final int status = connection.getResponseCode();
			final String contentType = connection.getContentType();
			// The check is case-sensitive: "audio/mpeg" passes, while a status of 400 or above
			// fails. A malformed URL is an IOException and gives -1.
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST || contentType == null ||
				!contentType.startsWith("audio/")) {
				code = -3;
				return null;
			}
			return new AudioResult(contentType, connection.getHeaderField("icy-name"),
				connection.getHeaderField("icy-genre"), connection.getHeaderField("icy-br"));
		} catch (IOException e) {
			code = -1;
			return null;
		} finally {
			if (connection != null) {
				// Disconnecting on every path stops the body of a live stream, which would never
				// end.
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioResult result) {
		if (result != null) {
			listener.onResult(result);
		} else {
			listener.onError(url, code);
		}
	}

	@Override
	protected void onCancelled(AudioResult result) {
		// After cancel, this runs instead of onPostExecute, so the listener hears -2 and never
		// gets the result.
		listener.onError(url, -2);
	}
}
