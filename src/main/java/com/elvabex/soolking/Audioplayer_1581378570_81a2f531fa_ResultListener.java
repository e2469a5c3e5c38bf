/*
 * Forwards one captured item and its lookup result to the player's applyAudioResult, and on some
 * error codes stores the failing URL in errorMessage.
 */
package com.elvabex.soolking;

final class Audioplayer_1581378570_81a2f531fa_ResultListener implements AudioResultLoader.ResultListener {
    final Audioplayer_1581378570_81a2f531fa player;
    final AudioItem item;

    Audioplayer_1581378570_81a2f531fa_ResultListener(Audioplayer_1581378570_81a2f531fa player, AudioItem item) {
    	this.player = player;
    	this.item = item;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
    	// Hands the result and the captured item on to the player's applyAudioResult.
    	Audioplayer_1581378570_81a2f531fa.applyAudioResult(player, item, audioresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL; any other code leaves errorMessage unchanged.
        if (code == -3 || code == -1)
        	player.errorMessage = url;
    }
}
