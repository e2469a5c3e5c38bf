/*
 * Fills the owner's track info when TrackInfo arrives. Title and description always come from the
 * AudioItem; artist, album and genre come from the TrackInfo, or are empty strings when it is
 * null. After refreshing the display it marks the info ready, announces the track change and shows
 * dialog 2.
 */
package com.elvabex.soolking;

final class Audioplayer_1585458468_186606ae4b_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1585458468_186606ae4b owner;
    final AudioItem item;

    Audioplayer_1585458468_186606ae4b_TrackInfoListener(Audioplayer_1585458468_186606ae4b playerActivity, AudioItem audioItem) {
        this.owner = playerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Reset happens before the new values are assigned, so no field keeps a value from the
        // previous track.
        Audioplayer_1585458468_186606ae4b.resetTrackFields(this.owner);
        this.owner.infoTitle = this.item.title;

        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }

        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1585458468_186606ae4b.refreshTrackDisplay(this.owner);
        this.owner.trackInfoReady = true;
        Audioplayer_1585458468_186606ae4b.notifyTrackChanged(this.owner);
        this.owner.showDialog(2);
    }
}
