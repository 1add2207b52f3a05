/*
 * Passes stream metadata for one item to the owner's showTrackInfo, and records the error url in
 * lastBadHtml for certain codes.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226283_MetadataCallback implements MetadataFetchTask.AudioListener {
    final AudioItem item;
    final Audio226283 owner;

    Audio226283_MetadataCallback(final Audio226283 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata track)
    {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String url, final int error)
    {
        switch (error)
        {
            // Codes -1 and -3 share one branch, so their order does not matter; any other code
            // leaves lastBadHtml unchanged.
            case -1:
            case -3:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
