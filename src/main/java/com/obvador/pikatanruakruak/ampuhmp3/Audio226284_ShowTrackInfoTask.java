package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Shows the item's own title and description with blank metadata when no track info can be
 * fetched.
 */
final class Audio226284_ShowTrackInfoTask implements Runnable {
    final Audio226284 this$0;
    final AudioItem val$item;

    Audio226284_ShowTrackInfoTask(final Audio226284 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Same steps as the track info listener, with the metadata fields left empty.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.dismissTrackProgress();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
