/*
 * Runnable that removes dialog 3, resets owner's track-info fields, fills only the title and
 * description from the item with the other fields blank, refreshes the views, marks track info as
 * showing and shows dialog 2.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class ShowTrackInfoTask implements Runnable {
    final Audio226286 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio226286 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.clearTrackInfo();
        // Here the layout is updated before the fields are filled, whereas TrackInfoCallback does
        // it after setting showingTrackInfo.
        owner.updateTrackInfoLayout();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
