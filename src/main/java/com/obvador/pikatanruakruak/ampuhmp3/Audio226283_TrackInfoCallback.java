package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226283_TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio226283 this$0;

    Audio226283_TrackInfoCallback(final Audio226283 audio, final AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinfo)
    {
        // Dialog 3 is removed before track info dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always blank here, even when track info was found.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.dismissTrackProgress();
        this$0.showDialog(2);
    }
}
