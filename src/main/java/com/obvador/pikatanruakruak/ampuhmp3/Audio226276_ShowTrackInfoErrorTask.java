package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class Audio226276_ShowTrackInfoErrorTask
		implements Runnable {

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio226276 owner;

	Audio226276_ShowTrackInfoErrorTask(Audio226276 owner) {
		this.owner = owner;
	}
}
