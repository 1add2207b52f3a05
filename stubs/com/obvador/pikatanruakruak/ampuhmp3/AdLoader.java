/*
 * Stand-in for the ad SDK's loader: ads are not rebuilt here, so it shows nothing; the screen's
 * ad container stays hidden.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
