/*
 * Opens a store page for the app named by the Market167195_sublink string resource. MarketLinks
 * says which store is in use: Amazon gets an ASIN-based app URI, an alternate store gets its own
 * URL, and anything else gets a Google Play market URI. Each branch passes an app URI and a web
 * fallback URL to MarketLinks.openMarketLink.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;
import android.widget.Toast;

public class Market167195 {
    private static final String AMAZON_MARKET_LINK_PREFIX = "amzn://apps/";

    public Market167195() {
    }

    public void runIntent(Context ctx) {
        String sublink = ctx.getApplicationContext().getResources().getString(R.string.Market167195_sublink);
        if (MarketLinks.isAmazon()) {
            String asin = MarketLinks.getAmazonAsin(sublink);
            // An empty ASIN means none could be taken from the sublink, so a toast is shown
            // instead.
            if (asin.length() > 0) {
                String appUri = AMAZON_MARKET_LINK_PREFIX + asin;
                String webUrl = "http://www.amazon.com/gp/mas/dl/" + asin;
                MarketLinks.openMarketLink(ctx, appUri, webUrl);
            } else {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateStore()) {
            String url = MarketLinks.getAlternateStoreUrl(ctx, sublink);
            // A null or empty alternate store URL is ignored, with no toast.
            if (url != null && !url.equals("")) {
                MarketLinks.openMarketLink(ctx, url, url);
            }
        } else {
            String appUri = "market://" + sublink;

            String webUrl;
            // Sublinks starting with "details?" or "developer?" go under the apps path, and "dev?"
            // also does but over https. Anything else goes directly under the store path.
            if (!sublink.startsWith("details?") && !sublink.startsWith("developer?")) {
                if (sublink.startsWith("dev?")) {
                    webUrl = "https://play.google.com/store/apps/" + sublink;
                } else {
                    webUrl = "http://play.google.com/store/" + sublink;
                }
            } else {
                webUrl = "http://play.google.com/store/apps/" + sublink;
            }

            MarketLinks.openMarketLink(ctx, appUri, webUrl);
        }

    }
}
