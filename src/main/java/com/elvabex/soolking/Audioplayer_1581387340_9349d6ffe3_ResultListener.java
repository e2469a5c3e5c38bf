/*
 * Passes loader results for one audio item to the owner's applyAudioResult. On an error it stores
 * the message on the owner only for codes -3 and -1.
 */
package com.elvabex.soolking;

final class Audioplayer_1581387340_9349d6ffe3_ResultListener
	implements AudioResultLoader.ResultListener {
	final Audioplayer_1581387340_9349d6ffe3	owner;
	final AudioItem							item;
	Audioplayer_1581387340_9349d6ffe3_ResultListener(
		Audioplayer_1581387340_9349d6ffe3 activity,
		AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		Audioplayer_1581387340_9349d6ffe3.applyAudioResult(owner, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Any other code is ignored, and trackInfoError keeps its previous value.
		if ((code == -3) || (code == -1))
			owner.trackInfoError = message;
	}
}
