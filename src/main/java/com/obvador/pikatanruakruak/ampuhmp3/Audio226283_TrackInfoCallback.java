/*
 * Copies a TrackInfo result for one item into the owner's track-info fields, then replaces dialog
 * 3 with dialog 2. The title and description always come from the item, and the shoutcast field is
 * always blanked.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226283_TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio226283 owner;

    Audio226283_TrackInfoCallback(final Audio226283 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        // dismissTrackProgress runs only after the views are updated and the flag is set, just
        // before dialog 2 opens.
        owner.dismissTrackProgress();
        owner.showDialog(2);
    }
}
