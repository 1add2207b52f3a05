package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;
import android.widget.Toast;

public class Market167195 {
    private static final String AMAZON_MARKET_LINK_PREFIX = "amzn://apps/";

    public Market167195() {
    }

    public void runIntent(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        String packageName = appContext.getResources().getString(R.string.Market167195_sublink);
        if (MarketLinks.isAmazon()) {
            String asin = MarketLinks.getAmazonAsin(packageName);
            // An empty ASIN from getAmazonAsin shows a toast instead of opening a link.
            if (asin.length() > 0) {
                String androidMarketParam = AMAZON_MARKET_LINK_PREFIX + asin;
                String socialSiteParam = "http://www.amazon.com/gp/mas/dl/" + asin;
                MarketLinks.openMarketLink(ctx, androidMarketParam, socialSiteParam);
            } else {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateStore()) {
            String url = MarketLinks.getAlternateStoreUrl(ctx, packageName);
            // A null or empty URL is skipped without any message to the user.
            if (url != null && !url.equals("")) {
                MarketLinks.openMarketLink(ctx, url, url);
            }
        } else {
            String androidMarketParam = "market://" + packageName;

            String socialSiteParam;
            if (!packageName.startsWith("details?") && !packageName.startsWith("developer?")) {
                if (packageName.startsWith("dev?")) {
                    socialSiteParam = "https://play.google.com/store/apps/" + packageName;
                } else {
                    socialSiteParam = "http://play.google.com/store/" + packageName;
                }
            } else {
                socialSiteParam = "http://play.google.com/store/apps/" + packageName;
            }

            MarketLinks.openMarketLink(ctx, androidMarketParam, socialSiteParam);
        }

    }
}
