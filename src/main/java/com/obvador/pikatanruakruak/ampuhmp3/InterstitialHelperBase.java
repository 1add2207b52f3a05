package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean sFlagCompleted;
    static Context appContext;
    boolean canShow = true;
    private Runnable pendingAction;

    // item captured from the next Paused broadcast while awaitingCurrentItem is set
    static AudioItem currentItem;
    static boolean awaitingCurrentItem;
    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers the receiver for playback state broadcasts, once.
     *
     * @param ctx = context passed to method
     */
    static void registerStateReceiver(Context ctx) {
        // Repeat calls do nothing while a receiver is held, so the same one is never registered
        // twice.
        if (stateReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            ctx.registerReceiver(stateReceiver, actionFilter);
        }
    }

    /**
     * Unregisters the playback state receiver if it is registered.
     *
     * @param ctx - context the receiver was registered with
     */
    static void unregisterStateReceiver(Context ctx) {
        // A receiver registered with a different context makes unregisterReceiver throw
        // IllegalArgumentException; the reference is dropped either way.
        if (stateReceiver != null)
            try {
                ctx.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        // Cleared even when unregistering failed, so the next registerStateReceiver call makes and
        // registers a fresh receiver.
        stateReceiver = null;
    }

    /**
     * receiver for broadcasts coming from the audio service.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            final String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it names no PlaybackState.
                String intentState = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.STATE");
                AudioService.PlaybackState playerState
                        = AudioService.PlaybackState.valueOf(intentState);
                switch (playerState) {
                    case Paused:
                        // Only the first Paused broadcast after awaitingCurrentItem is set
                        // fills currentItem; later ones leave it as it is until the flag is
                        // set again.
                        if (awaitingCurrentItem) {
                            currentItem = intent.getParcelableExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Runs the pending action once, if there is one.
     */
    private void runPendingAction() {
        // The action is cleared after it runs, so calls from show, onAdDismissed and onAdCompleted
        // together run it at most once.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract boolean canShowOn(Activity activity);

    /**
     * Tells when the pending action should run.
     *
     * @return one of the InterstitialState values
     */
    protected abstract int getState();

    protected abstract boolean loadFor(Activity activity);

    /**
     * Stores the pending action and asks the provider to act on the activity.
     * The pending action runs right away, after the call, or later on dismissal
     * or completion, depending on getState().
     *
     * @param activity = the activity to use
     * @param pending  = action to run once the interstitial is done with
     * @return the result of loadFor
     */
    public final boolean show(
            Activity activity, Runnable pending) {
        pendingAction = pending;
        // When getState is RUN_BEFORE_SHOW the action runs and AdLoader.onInterstitialFinished is
        // called before loadFor.
        if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialFinished();
        }
        boolean retVal = loadFor(activity);
        // A failed loadFor also runs the pending action now, since no dismissal or completion
        // callback would follow. With RUN_BEFORE_SHOW the action is already cleared, but
        // onInterstitialFinished is still called a second time.
        if (!retVal || getState() == InterstitialState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialFinished();
        }
        return retVal;
    }


    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void onPrepare(Activity activity) {
    }

    /**
     * Called when an ad becomes dismissed.
     */
    protected final void onAdDismissed() {
        // RUN_ON_COMPLETE also runs on dismissal, so an ad closed before completing still runs the
        // action.
        if (getState() == InterstitialState.RUN_ON_DISMISS || getState() == InterstitialState.RUN_ON_COMPLETE) {
            runPendingAction();
        }
        // Called whatever getState returns, even when no action ran.
        AdLoader.onInterstitialFinished();
    }

    /**
     * Called when an ad is completed.
     */
    protected final void onAdCompleted() {
        if (getState() == InterstitialState.RUN_ON_COMPLETE) {
            runPendingAction();
        }
        AdLoader.onInterstitialFinished();
    }

    protected abstract boolean isLoaded();
}
