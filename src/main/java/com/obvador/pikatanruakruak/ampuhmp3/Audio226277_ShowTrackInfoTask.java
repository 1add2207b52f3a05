/*
 * Shows the track info dialog, 2, for an item without looked-up tags. It closes dialog 3, keeps
 * the item's title and description, and blanks artist, album, year and Shoutcast.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226277_ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio226277 audio;

    Audio226277_ShowTrackInfoTask(final Audio226277 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The layout is updated before the fields are set here, whereas
        // Audio226277_TrackInfoCallback updates it after them.
        audio.updateTrackInfoLayout();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
