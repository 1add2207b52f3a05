/*
 * Fills the owner screen's track-info fields for one item from a TrackInfo result, then replaces
 * dialog 3 with dialog 2. The views and layout are updated only after every field has been set.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226277_TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio226277 audio;

    Audio226277_TrackInfoCallback(final Audio226277 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // When info is null, artist, album and year become empty strings rather than null; the
        // title and description still come from the item.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoLayout();
        audio.showDialog(2);
    }
}
