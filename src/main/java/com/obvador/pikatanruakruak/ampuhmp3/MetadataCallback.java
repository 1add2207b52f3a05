/*
 * Passes metadata results for one item on to owner.showTrackInfo; on error codes -3 and -1 it
 * stores the url in owner.lastErrorHtml and ignores other codes.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class MetadataCallback implements MetadataFetchTask.AudioListener {
    final Audio226286 owner;
    final AudioItem item;

    MetadataCallback(Audio226286 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        switch (error) {
        case -3:
        case -1:
            owner.lastErrorHtml = url;
            break;
        default:
            break;
        }
    }
}
