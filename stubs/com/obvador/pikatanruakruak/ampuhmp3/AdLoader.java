/*
 * Stand-in for the ad SDK: shows nothing. The ad calls that the app makes do nothing here.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.Activity;

public class AdLoader {
    public static void onInterstitialFinished() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
