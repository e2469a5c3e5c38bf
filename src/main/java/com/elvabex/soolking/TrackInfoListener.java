package com.elvabex.soolking;

/**
 * Receives the track info of an item, or null when it has none.
 */
interface TrackInfoListener {
	/**
	 * TrackInfoLoader calls this from onPostExecute, on the main thread.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
