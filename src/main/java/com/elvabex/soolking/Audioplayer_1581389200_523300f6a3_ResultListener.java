/*
 * Passes each resolved result to the player together with the item it was made for; an error
 * stores its message on the player only for codes -3 and -1, and other codes are dropped.
 */
package com.elvabex.soolking;

final class Audioplayer_1581389200_523300f6a3_ResultListener implements AudioResultLoader.ResultListener {
	final Audioplayer_1581389200_523300f6a3 audioplayer;
	final AudioItem item;

	Audioplayer_1581389200_523300f6a3_ResultListener(Audioplayer_1581389200_523300f6a3 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		audioplayer.onItemResolved(this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		if ((code != -3) && (code != -1)) {
			return;
		}
		this.audioplayer.errorMessage = message;
	}
}
