/*
 * Closes dialog 3 on the owner screen and shows a long toast saying the track info could not be
 * obtained.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class Audio226282_ShowTrackInfoErrorTask implements Runnable {

	Audio226282_ShowTrackInfoErrorTask( final Audio226282 audio ) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog( 3 );
		Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

	private final Audio226282 audio;

}
