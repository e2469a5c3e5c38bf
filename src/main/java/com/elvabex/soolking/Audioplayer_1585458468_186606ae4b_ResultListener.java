package com.elvabex.soolking;

/**
 * Result listener that applies a result to the given item, or records some error messages on the
 * owner.
 */
final class Audioplayer_1585458468_186606ae4b_ResultListener implements AudioResultLoader.ResultListener {
    final Audioplayer_1585458468_186606ae4b owner;
    final AudioItem item;

    Audioplayer_1585458468_186606ae4b_ResultListener(Audioplayer_1585458468_186606ae4b playerActivity, AudioItem audioItem) {
        this.owner = playerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        // All the work, dialogs included, is done by applyAudioResult for the item this listener
        // was made for.
        Audioplayer_1585458468_186606ae4b.applyAudioResult(this.owner, this.item, audioResult);
    }

    @Override
    public final void onError(String url, int webErrorCode) {
        // only the error codes -3 and -1 keep their message
        if (webErrorCode == -3 || webErrorCode == -1) {
            // Other codes leave errorMessage as it was, so an earlier -3 or -1 message stays.
            this.owner.errorMessage = url;
        }
    }
}
