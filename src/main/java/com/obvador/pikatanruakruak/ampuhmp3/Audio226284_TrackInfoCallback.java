package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Fills the track details from the fetched info, or with blanks when none came back, and shows
 * them.
 */
final class Audio226284_TrackInfoCallback implements TrackInfoListener {
    final Audio226284 this$0;
    final AudioItem val$item;

    Audio226284_TrackInfoCallback(final Audio226284 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removes dialog 3 and clears the old fields before filling new values, so nothing stale
        // is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();

        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // When no info came back, empty strings are used instead of null so the views show
            // blanks.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        // The flag is set before dialog 2 opens.
        this.this$0.showingTrackInfo = true;
        this.this$0.dismissTrackProgress();
        this.this$0.showDialog(2);
    }
}
