package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Metadata listener for one item. It shows stream metadata and keeps raw responses for the codes
 * handled below.
 */
final class Audio226278_MetadataCallback
    implements MetadataFetchTask.AudioListener
{

    final Audio226278 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the response body in lastBadHtml. All other codes are ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
    }

    Audio226278_MetadataCallback(Audio226278 audio226278, AudioItem audioitem)
    {
        audio = audio226278;
        item = audioitem;
    }
}
