package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Metadata listener for one item. It shows stream metadata and keeps the url for the codes handled
 * below.
 */
final class Audio226278_MetadataCallback
    implements MetadataFetchTask.AudioListener
{

    final Audio226278 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error)
    {
        // Only codes -3 and -1 keep the url in lastBadHtml. All other codes are ignored.
        switch (error)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadHtml = url;
            break;
        }
    }

    Audio226278_MetadataCallback(Audio226278 owner, AudioItem track)
    {
        audio = owner;
        item = track;
    }
}
