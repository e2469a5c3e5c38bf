package com.elvabex.soolking;

final class Audioplayer_1581385393_6462850433_ResultListener implements AudioResultLoader.ResultListener {
    Audioplayer_1581385393_6462850433_ResultListener(Audioplayer_1581385393_6462850433 player, AudioItem audioitem) {
        outer = player;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        // Every result is passed on with the item this listener was created for, so one listener
        // serves one request.
        outer.onAudioResult(item, audioresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 store their message as the error message; all other codes
        // are ignored.
        if (code == -3 || code == -1) {
            outer.errorMessage = url;
        }
    }

    final Audioplayer_1581385393_6462850433 outer;
    final AudioItem item;
}
