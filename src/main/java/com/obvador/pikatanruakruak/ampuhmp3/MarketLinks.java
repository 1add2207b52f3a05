package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store the app is published in, and opening its links. This build is for the Play store.
 */
public final class MarketLinks {
    private static final String STORE = "play";
    private static final String DETAILS_PREFIX = "details?id=";

    private MarketLinks() {
    }

    public static boolean isAmazon() {
        return STORE.equals("amazon");
    }

    public static boolean isAlternateStore() {
        return STORE.equals("alternate");
    }

    /**
     * Amazon's form of a Play sublink; empty for a sublink that names no app.
     */
    public static String getAmazonAsin(String sublink) {
        return sublink.startsWith(DETAILS_PREFIX) ? "android?p=" + sublink.substring(DETAILS_PREFIX.length()) : "";
    }

    /**
     * The alternate store's page for a Play sublink; null, as this build names no alternate store.
     */
    public static String getAlternateStoreUrl(Context ctx, String sublink) {
        return null;
    }

    /**
     * Opens the store app's link, or the web link where nothing handles the store's.
     */
    public static void openMarketLink(Context ctx, String appUri, String webUrl) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
