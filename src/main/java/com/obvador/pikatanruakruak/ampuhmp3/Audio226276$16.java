package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226276$16
		implements StreamMetadataReader.AudioListener {

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.owner.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onTitleChanged(String title, int trackId) {
		switch (trackId) {
			// Only track ids -3 and -1 update the stream title; others are ignored.
			case -3:
			case -1:
				this.owner.lastBadHtml = title;
				break;
			default:
				break;
		}
	}

	final Audio226276 owner;
	final AudioItem audioItem;

	Audio226276$16(Audio226276 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
}
