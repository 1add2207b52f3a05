package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226281_TrackInfoCallback implements TrackInfoListener {
    final /* synthetic */ Audio226281 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio226281_TrackInfoCallback(Audio226281 audio226281, AudioItem audioItem) {
        this.this$0 = audio226281;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before the info dialog 2 is shown, so both are never up together.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoLayout();
        this.this$0.showDialog(2);
    }
}
