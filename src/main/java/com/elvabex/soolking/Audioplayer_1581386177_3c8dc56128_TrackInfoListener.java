/*
 * Takes track info for one item, closes dialog 3, and copies the item's title and URL plus the
 * track's title, artist and album into the activity. It then refreshes the views and opens dialog
 * 2.
 */
package com.elvabex.soolking;

final class Audioplayer_1581386177_3c8dc56128_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1581386177_3c8dc56128 activity;
    final AudioItem item;

    Audioplayer_1581386177_3c8dc56128_TrackInfoListener(Audioplayer_1581386177_3c8dc56128 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.itemTitle = item.title;
        // A null result still leads to dialog 2, with the three track fields set to empty strings.
        if (trackInfo != null) {
            activity.trackTitle = trackInfo.title;
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
        } else {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        // The comment is always emptied; trackInfo supplies no comment here.
        activity.trackComment = "";
        activity.itemUri = item.url;
        activity.updateTrackViews();
        activity.infoLoaded = true;
        // The views are updated after infoLoaded is set, unlike the fallback, which updates first.
        activity.updateViews();
        activity.showDialog(2);
    }
}
