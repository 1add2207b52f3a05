/*
 * Shows dialog 2 for an item using only its title and description. Artist, album, year and
 * shoutcast are set to empty strings.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226284_ShowTrackInfoTask implements Runnable {
    final Audio226284 owner;
    final AudioItem item;

    Audio226284_ShowTrackInfoTask(final Audio226284 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // dismissTrackProgress runs here before the fields are set; Audio226284_TrackInfoCallback
        // calls it afterwards.
        owner.dismissTrackProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
