package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Fallback that shows dialog 2 with only the item title and description. Unlike
 * Audio226282_TrackInfoCallback, it refreshes before the fields are set.
 */
final class Audio226282_ShowTrackInfoTask implements Runnable {

	final AudioItem item;

	Audio226282_ShowTrackInfoTask( final Audio226282 audio, final AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog( 3 );
		this.audio.stopTrackInfoLookup();
		this.audio.refreshTrackInfo();

		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.updateTrackInfoMessage();

		this.audio.showingTrackInfo = true;
		this.audio.showDialog( 2 );
	}

	private final Audio226282 audio;
}
