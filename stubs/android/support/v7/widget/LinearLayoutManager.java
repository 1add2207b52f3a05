/*
 * Stand-in for the support library's LinearLayoutManager: lays the RecyclerView's rows out one
 * under the other, scrolls to a row and tells which row is the first one fully in view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    View row = recyclerView.rows.getChildAt(position);
                    if (row != null) {
                        recyclerView.scrollTo(0, row.getTop());
                    }
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
                View row = recyclerView.rows.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
