/*
 * Runs on the activity to close dialog 3, clear and redraw the track views, then fill the
 * activity's fields from the item alone and open dialog 2, so no track info is needed.
 */
package com.elvabex.soolking;

/**
 * Fallback that shows dialog 2 with only the item's title and URL and empty track fields.
 */
final class Audioplayer_1581386177_3c8dc56128_FallbackRunnable implements Runnable {
    final Audioplayer_1581386177_3c8dc56128 activity;
    final AudioItem item;

    Audioplayer_1581386177_3c8dc56128_FallbackRunnable(Audioplayer_1581386177_3c8dc56128 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // updateViews runs before any field is filled, so it sees the cleared track info.
        activity.updateViews();
        activity.itemTitle = item.title;
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackComment = "";
        activity.itemUri = item.url;
        activity.updateTrackViews();
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
