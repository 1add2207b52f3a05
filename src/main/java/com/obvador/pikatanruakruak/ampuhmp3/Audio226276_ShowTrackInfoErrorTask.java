/*
 * Failure path for a track info request: closes dialog 3 and shows a long toast saying the info
 * could not be fetched.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class Audio226276_ShowTrackInfoErrorTask
		implements Runnable {

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio226276 owner;

	Audio226276_ShowTrackInfoErrorTask(Audio226276 owner) {
		this.owner = owner;
	}
}
