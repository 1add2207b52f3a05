package com.obvador.pikatanruakruak.ampuhmp3;

import android.widget.Toast;

final class Audio226283_ShowTrackInfoErrorTask implements Runnable {

    final Audio226283 this$0;

    Audio226283_ShowTrackInfoErrorTask(final Audio226283 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The value 1 is the duration argument, equal to Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
