/*
 * Shows looked-up track info for one item in dialog 2. It fills the owner's trackInfo fields from
 * the item and the result, then refreshes the views and the layout.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226281_TrackInfoCallback implements TrackInfoListener {
    final Audio226281 owner;
    final AudioItem item;

    Audio226281_TrackInfoCallback(Audio226281 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before the info dialog 2 is shown, so both are never up together.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from a previous track never show.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // The layout is updated after the views and the showing flag are set, the reverse of the
        // order in Audio226281_ShowTrackInfoTask.
        this.owner.updateTrackInfoLayout();
        this.owner.showDialog(2);
    }
}
