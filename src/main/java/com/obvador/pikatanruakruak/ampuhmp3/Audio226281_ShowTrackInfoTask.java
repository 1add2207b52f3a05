/*
 * Shows dialog 2 for an item using only its title and description. Artist, album, year and
 * shoutcast are set to empty strings.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226281_ShowTrackInfoTask implements Runnable {
    final Audio226281 owner;
    final AudioItem item;

    Audio226281_ShowTrackInfoTask(Audio226281 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // The layout is updated before the fields are set; updateTrackInfoViews then runs after
        // them.
        this.owner.updateTrackInfoLayout();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
