/*
 * Passes one item's stream metadata to the owner's showTrackInfo. On error codes -3 and -1 it
 * keeps the url in the owner's lastBadHtml.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226281_MetadataCallback implements MetadataFetchTask.AudioListener {
    final Audio226281 owner;
    /**
     * Kept so the metadata is shown against the item it was fetched for.
     */
    final AudioItem item;

    Audio226281_MetadataCallback(Audio226281 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 store the url for later display; all other codes are ignored.
        switch (error) {
            case -3:
            case -1:
                this.owner.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
