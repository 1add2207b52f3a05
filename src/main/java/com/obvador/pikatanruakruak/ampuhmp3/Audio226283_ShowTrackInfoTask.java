package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226283_ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audio226283 this$0;

    Audio226283_ShowTrackInfoTask(final Audio226283 audio, final AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the dialog with only the item's title and description, and every other field
        // blank.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.dismissTrackProgress();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
