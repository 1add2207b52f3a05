package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * When InterstitialHelperBase runs its pending action: before loading the interstitial, right
 * after, when it is dismissed, or when it completes (or is dismissed).
 */
public class InterstitialState {
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_DISMISS = 2;
    public static final int RUN_ON_COMPLETE = 3;
}
