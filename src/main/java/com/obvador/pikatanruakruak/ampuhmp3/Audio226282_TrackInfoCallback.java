/*
 * Copies a TrackInfo result for one item into the owner's track-info fields, then swaps dialog 3
 * for dialog 2. The title and description always come from the item, and the shoutcast field is
 * always blanked.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226282_TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;

	Audio226282_TrackInfoCallback( final Audio226282 audio, final AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo info ) {
		this.audio.removeDialog( 3 );

		this.audio.stopTrackInfoLookup();

		this.audio.trackInfoTitle = this.item.title;

		// A null info gives artist, album and year as empty strings, not null.
		if( info != null ) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.updateTrackInfoMessage();

		this.audio.showingTrackInfo = true;
		// refreshTrackInfo runs after the message update and the flag, unlike
		// Audio226282_ShowTrackInfoTask, which calls it first.
		this.audio.refreshTrackInfo();
		this.audio.showDialog( 2 );
	}

	private final Audio226282 audio;
}
