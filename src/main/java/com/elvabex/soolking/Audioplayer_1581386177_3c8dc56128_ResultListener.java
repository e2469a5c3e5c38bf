/*
 * Passes a loader's result for one item to the activity's handleResult, and keeps the error
 * message only for error codes -3 and -1.
 */
package com.elvabex.soolking;

final class Audioplayer_1581386177_3c8dc56128_ResultListener implements AudioResultLoader.ResultListener {
    final Audioplayer_1581386177_3c8dc56128 activity;
    final AudioItem item;

    Audioplayer_1581386177_3c8dc56128_ResultListener(Audioplayer_1581386177_3c8dc56128 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        activity.handleResult(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Error occurred while attempting to get the result
        if (errorCode == -3 || errorCode == -1) {
            activity.errorMessage = message;
        }
    }
}
