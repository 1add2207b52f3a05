/*
 * Receives the looked-up track info for one item and fills owner's track-info fields, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, while artist,
 * album and year come from trackInfo; a null trackInfo leaves those three blank. The shoutcast
 * field is always blank.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio226286 owner;
    final AudioItem item;

    TrackInfoCallback(Audio226286 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still leads to dialog 2, showing just the item's title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Called after showingTrackInfo is set, so the layout update sees the dialog as showing.
        owner.updateTrackInfoLayout();
        owner.showDialog(2);
    }
}
