/*
 * Robolectric tests of the store entries on the home screen list. `clickEntry` finds an entry by
 * its shown text, clicks the row one position above that text's index, and returns the activity
 * intent that the click started. One test checks the market link for the app's own package. The
 * other makes activity starts fail unless something resolves the intent, lets only a browser
 * handle the web link, and expects the web link's URI to be opened instead.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static Intent clickEntry(Activity home, String title) {
        ListView list = home.findViewById(R.id.dashboard_list);
        // The row position is one less than the text's index among the shown texts, matching the
        // index-to-row rule in Audio226286Test's `open`.
        int position = AppStart.shownTexts(home).indexOf(title) - 1;
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void storeEntryOpensTheMarketLinkOfItsSublink() throws Exception {
        Activity home = AppStart.launch().get();
        assertTrue(AppStart.shownTexts(home).contains("More apps"));
        Intent intent = clickEntry(home, "Rate this app");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.obvador.pikatanruakruak.ampuhmp3", intent.getDataString());
    }

    @Test
    public void storeEntryFallsBackToTheWebLinkWhereNoStoreAppHandlesIt() throws Exception {
        Activity home = AppStart.launch().get();
        // With activity checking on, starting an intent that no registered activity handles fails,
        // so the market intent cannot open here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Obvador"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web link resolves, to a browser entry registered for exactly that intent, so
        // the app's fallback has a handler.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(web, browser);
        assertEquals(web.getData(), clickEntry(home, "More apps").getData());
    }
}
