package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226281_ShowTrackInfoTask implements Runnable {
    final /* synthetic */ Audio226281 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio226281_ShowTrackInfoTask(Audio226281 audio226281, AudioItem audioItem) {
        this.this$0 = audio226281;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback but with every field but title and file left
        // empty, for when no info is available.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.updateTrackInfoLayout();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
