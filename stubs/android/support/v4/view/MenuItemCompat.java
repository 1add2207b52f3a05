/*
 * Stand-in for the support library's MenuItemCompat under the short member names that the app
 * calls on its refresh item: b(item) shows that a refresh is in progress (the framework's
 * indeterminate progress drawable as the item's icon, the item disabled), a(item) ends it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static void b(MenuItem item) {
        item.setIcon(android.R.drawable.progress_indeterminate_horizontal);
        item.setEnabled(false);
    }

    public static void a(MenuItem item) {
        item.setIcon(null);
        item.setEnabled(true);
    }
}
