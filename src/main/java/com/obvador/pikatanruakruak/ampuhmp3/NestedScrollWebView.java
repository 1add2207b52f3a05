/*
 * WebView that acts as a nested scrolling child. Each NestedScrollingChild method forwards to a
 * NestedScrollingChildHelper created by the constructors. onTouchEvent turns vertical drags into
 * pre-scroll and scroll dispatches to the parent before handing the event to WebView. Parent
 * offsets are summed in totalOffsetY over one gesture and applied to incoming events.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView
        implements NestedScrollingChild {

    public static final String TAG =
            NestedScrollWebView.class.getSimpleName();

    /**
     * Y of the previous touch, corrected by parent offsets, from which each move's deltaY is
     * computed.
     */
    private int lastTouchY;

    /**
     * Sum of the window offsets the parent reported during the current gesture; it is reset on
     * ACTION_DOWN.
     */
    private int totalOffsetY;

    /**
     * Reused out-array the helper fills with this view's shift in the window; index 1 is Y.
     */
    private final int[] scrollOffset = new int[2];

    /**
     * Reused out-array for the part of a pre-scroll the parent consumed; index 1 is Y.
     */
    private final int[] scrollConsumed = new int[2];

    private NestedScrollingChildHelper
            scrollHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollHelper();
    }

    /**
     * Every constructor must call this, because all the NestedScrollingChild methods here
     * dereference scrollHelper.
     */
    private void initScrollHelper() {
        scrollHelper =
                new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
                                           int[] offsetInWindow) {
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // type 0: touch
        return scrollHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        // This copy is given the nested offsets during ACTION_MOVE. It is recycled at the end,
        // whatever the action.
        final MotionEvent eventCopy = MotionEvent.obtain(event);

        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            totalOffsetY = 0;
        }
        // y is read before the offset below is applied, so deltaY is computed from raw view
        // coordinates.
        int y = (int) event.getY();
        // This shifts the original event only; eventCopy was obtained earlier and keeps the raw
        // position.
        event.offsetLocation(0, totalOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);

                handled = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = lastTouchY - y;
                // The parent may take part of the drag first. For example, with deltaY 30 and 12
                // consumed, 18 remain for the WebView.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    eventCopy.offsetLocation(0, scrollOffset[1]);
                    totalOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Subtracting the parent's shift keeps the view's own movement from counting as
                // finger movement on the next move.
                lastTouchY = y - scrollOffset[1];
                // The scroll position is clamped at 0. At scrollY 10 with deltaY -30, -10 is
                // consumed and the other -20 is passed on as unconsumed.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    eventCopy.offsetLocation(0, scrollOffset[1]);
                    totalOffsetY += scrollOffset[1];
                }

                handled = super.onTouchEvent(eventCopy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second pointer also ends the nested scroll, and only the next ACTION_DOWN starts
            // it again.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                handled = super.onTouchEvent(event);
                break;
        }
        // Only the copy is recycled; the original event belongs to the caller.
        eventCopy.recycle();

        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        // Type 0 is touch, the same type that hasNestedScrollingParent and stopNestedScroll use.
        return scrollHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        scrollHelper.stopNestedScroll(0);
    }
}
