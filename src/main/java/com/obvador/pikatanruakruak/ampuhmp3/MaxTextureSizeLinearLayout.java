/*
 * Layout whose first draw copies a hardware-accelerated canvas's maximum bitmap width and height
 * into the static TextureLimits fields. It then turns its own drawing off, so later passes skip
 * onDraw.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Records the maximum bitmap size of a hardware accelerated canvas into
 * TextureLimits on its first draw, then stops drawing.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default, so drawing must be switched on for the one-time
        // reading.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        // This runs even when the limits were not read, so a software-rendered first draw leaves
        // TextureLimits unchanged and is not retried.
        setWillNotDraw(true);
    }
}
