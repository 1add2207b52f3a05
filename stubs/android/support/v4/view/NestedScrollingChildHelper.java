/*
 * Stand-in for the support library's NestedScrollingChildHelper: passes a view's nested scrolls
 * to the first ancestor that accepts them, through the framework's ViewParent nested-scrolling
 * calls. The type arguments (touch or fling) are taken and not told apart.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {
    private final View view;
    private ViewParent parent;
    private boolean nestedScrollingEnabled;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingEnabled = enabled;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    public boolean hasNestedScrollingParent(int type) {
        return parent != null;
    }

    public boolean startNestedScroll(int axes, int type) {
        if (parent != null) {
            return true;
        }
        if (nestedScrollingEnabled) {
            View child = view;
            for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                if (p.onStartNestedScroll(child, view, axes)) {
                    parent = p;
                    p.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
            }
        }
        return false;
    }

    public void stopNestedScroll(int type) {
        if (parent != null) {
            parent.onStopNestedScroll(view);
            parent = null;
        }
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        if (!nestedScrollingEnabled || parent == null || (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0)) {
            clear(offsetInWindow);
            return false;
        }
        int[] start = windowLocation();
        parent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        moved(start, offsetInWindow);
        return true;
    }

    /**
     * A null consumed array is handed to the parent and read at the end, so the caller must supply
     * one. The support library's helper instead uses its own scratch array when consumed is null.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        clear(consumed);
        if (!nestedScrollingEnabled || parent == null || (dx == 0 && dy == 0)) {
            clear(offsetInWindow);
            return false;
        }
        int[] start = windowLocation();
        parent.onNestedPreScroll(view, dx, dy, consumed);
        moved(start, offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingEnabled && parent != null && parent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingEnabled && parent != null && parent.onNestedPreFling(view, velocityX, velocityY);
    }

    private int[] windowLocation() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /** Writes how far the parent moved the view in its window since start. */
    private void moved(int[] start, int[] offsetInWindow) {
        if (offsetInWindow != null) {
            view.getLocationInWindow(offsetInWindow);
            offsetInWindow[0] -= start[0];
            offsetInWindow[1] -= start[1];
        }
    }

    private static void clear(int[] pair) {
        if (pair != null) {
            pair[0] = 0;
            pair[1] = 0;
        }
    }
}
