/*
 * A Runnable that closes dialog 3 on the owner screen and shows a long toast saying the track info
 * could not be obtained.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class Audio226277_ShowTrackInfoErrorTask implements Runnable {
    final Audio226277 audio;

    Audio226277_ShowTrackInfoErrorTask(final Audio226277 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
