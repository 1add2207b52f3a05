/*
 * Copies a TrackInfo result for one item into the owner's track fields, then replaces dialog 3
 * with dialog 2. The shoutcast field is always blanked, and the description always comes from the
 * item.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226278_TrackInfoCallback
    implements TrackInfoListener
{

    final Audio226278 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings instead of null.
        if (trackInfo != null)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoDisplay();
        audio.showDialog(2);
    }

    Audio226278_TrackInfoCallback(Audio226278 owner, AudioItem track)
    {
        audio = owner;
        item = track;
    }
}
