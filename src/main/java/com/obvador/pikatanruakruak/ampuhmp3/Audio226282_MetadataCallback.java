/*
 * Passes stream metadata for one item to the owner's showTrackInfo. On reason -3 or -1 it stores
 * the error's string in lastHtml; any other reason is ignored.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

final class Audio226282_MetadataCallback implements MetadataFetchTask.AudioListener {

	final AudioItem item;

	Audio226282_MetadataCallback( final Audio226282 audio, final AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata( final StreamMetadata result ) {
		this.audio.showTrackInfo( this.item, result );
	}

	@Override
	public final void onError( final String html, final int reason ) {
		switch( reason ) {
			case -3:
			case -1:
				this.audio.lastHtml = html;
				break;
			default:
				break;
		}
	}

	private final Audio226282 audio;

}
