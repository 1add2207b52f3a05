/*
 * Runnable that replaces dialog 3 with dialog 2 on the owner activity. It fills all six track info
 * fields of the owner from the given item before the views are updated.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226283_ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audio226283 owner;

    Audio226283_ShowTrackInfoTask(final Audio226283 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the dialog with only the item's title and description, and every other field
        // blank.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.dismissTrackProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // updateTrackViews runs only after all six fields are set, and showingTrackInfo is raised
        // before showDialog(2).
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
