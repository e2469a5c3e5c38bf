/*
 * Fills the owner's track info from the AudioItem alone, setting title and description and leaving
 * artist, album, genre and comment empty. It then refreshes the display, marks the info ready and
 * shows dialog 2 after removing dialog 3.
 */
package com.elvabex.soolking;

final class Audioplayer_1585458468_186606ae4b_FallbackRunnable implements Runnable {
    final Audioplayer_1585458468_186606ae4b owner;
    final AudioItem item;

    Audioplayer_1585458468_186606ae4b_FallbackRunnable(Audioplayer_1585458468_186606ae4b playerActivity, AudioItem audioItem) {
        this.owner = playerActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1585458468_186606ae4b.resetTrackFields(this.owner);
        // Unlike the TrackInfo listener, the change is announced here before the info fields are
        // filled.
        Audioplayer_1585458468_186606ae4b.notifyTrackChanged(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1585458468_186606ae4b.refreshTrackDisplay(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
