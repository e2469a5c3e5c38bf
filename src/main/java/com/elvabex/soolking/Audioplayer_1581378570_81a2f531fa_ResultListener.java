package com.elvabex.soolking;

final class Audioplayer_1581378570_81a2f531fa_ResultListener implements AudioResultLoader.ResultListener {
    final Audioplayer_1581378570_81a2f531fa this$0;
    final AudioItem val$item;

    Audioplayer_1581378570_81a2f531fa_ResultListener(Audioplayer_1581378570_81a2f531fa player, AudioItem item) {
    	this$0 = player;
    	val$item = item;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
    	// Hands the result and the captured item on to the player's access method.
    	Audioplayer_1581378570_81a2f531fa.access$3300(this$0, val$item, audioresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message; other error codes are ignored.
        if (i == -3 || i == -1)
        	this$0.errorMessage = s;
    }
}
