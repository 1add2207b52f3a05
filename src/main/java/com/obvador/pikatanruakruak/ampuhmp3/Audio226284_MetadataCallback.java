/*
 * Hands stream metadata for one item to the owner's showStreamTrackInfo. On an error it may store
 * the url in lastErrorHtml. The switch has no default branch, so unmatched codes simply fall
 * through it.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226284_MetadataCallback implements MetadataFetchTask.AudioListener {
    final Audio226284 owner;
    final AudioItem item;

    Audio226284_MetadataCallback(final Audio226284 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int error) {
        // Only codes -1 and -3 keep the URL; other codes are ignored.
        switch (error) {
            case -1:
            case -3: {
                owner.lastErrorHtml = url;
                break;
            }
        }
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        owner.showStreamTrackInfo(item, metadata);
    }
}
