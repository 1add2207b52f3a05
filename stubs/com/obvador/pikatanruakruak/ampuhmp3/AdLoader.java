/*
 * Stand-in for the ad SDK's loader: ads are not rebuilt here, so it shows nothing.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.Activity;

public final class AdLoader {
    private AdLoader() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
