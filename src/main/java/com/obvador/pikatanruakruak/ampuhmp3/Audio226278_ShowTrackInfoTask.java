package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226278_ShowTrackInfoTask
    implements Runnable
{

    final Audio226278 audio;
    final AudioItem item;

    /**
     * Shows the dialog with only the item's own title and description, with every looked-up field
     * blank.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // This refreshes the display before the fields are set, in the opposite order to the
        // listener in Audio226278_TrackInfoCallback.
        audio.updateTrackInfoDisplay();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio226278_ShowTrackInfoTask(Audio226278 owner, AudioItem track)
    {
        audio = owner;
        item = track;
    }
}
