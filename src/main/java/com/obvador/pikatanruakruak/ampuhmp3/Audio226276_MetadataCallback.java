package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226276_MetadataCallback
		implements MetadataFetchTask.AudioListener {

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.owner.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		switch (error) {
			// Only error codes -3 and -1 keep the url, so that stream is not asked again; others are ignored.
			case -3:
			case -1:
				this.owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}

	final Audio226276 owner;
	final AudioItem audioItem;

	Audio226276_MetadataCallback(Audio226276 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
}
