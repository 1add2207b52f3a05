/*
 * Robolectric tests that use the app's custom views and its Glide module the way the app uses
 * them, each on a home activity launched fresh before the test. Each view is built directly, given
 * a measure, draw or touch, and checked through its results: measured size, recorded texture
 * limits, or the scroll passed to its parent. The Glide module is found the way Glide finds it, by
 * parsing the manifest, and the options it applies are read from a private builder field.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The custom views and the Glide module, used as README's example shows them. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = AppStart.launch().get();
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawableInsideTheSpace() {
        // With both sides adjustable, a 100×50 bitmap in at most 200×200 fills the width at 200,
        // and the ratio gives a height of 200 × 50 / 100 = 100.
        AspectRatioImageView image = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        image.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        image.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOnAHardwareDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // Robolectric's recording canvas gives 0 as the limits; -1 shows they were not written.
        TextureLimits.maxBitmapWidth = TextureLimits.maxBitmapHeight = -1;
        RenderNode node = new RenderNode("layout");
        RecordingCanvas canvas = node.beginRecording(10, 10);
        // Drawing into a RenderNode's recording canvas counts as a hardware draw, which is when
        // the layout copies the canvas limits into TextureLimits.
        layout.draw(canvas);
        node.endRecording();
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxBitmapWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxBitmapHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void nestedScrollWebViewPassesTheScrollItCouldNotTakeToItsParent() {
        int[] scrolled = new int[2];
        // The parent accepts every nested scroll and records the vertical distances that the web
        // view reports as used and as left over.
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                scrolled[0] = dyConsumed;
                scrolled[1] = dyUnconsumed;
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(activity, null);
        parent.addView(web);
        activity.setContentView(parent);
        // Scrolled 10 px down, the web view can take back only those 10 px when the content moves
        // up.
        web.scrollTo(0, 10);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        // The finger moves 30 px down (from 100 to 130), so the web view uses −10 to reach its top
        // and passes the remaining −20 to the parent.
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 130, 0));
        assertArrayEquals(new int[] {-10, -20}, scrolled);
    }

    @Test
    public void glideModuleFromTheManifestPrefersArgb8888() throws Exception {
        GlideBuilder builder = new GlideBuilder(activity);
        // ManifestParser returns the modules declared in the manifest's meta-data, and each one
        // applies its options to the builder.
        for (GlideModule module : new ManifestParser(activity).parse()) {
            module.applyOptions(activity, builder);
        }
        // The chosen format is read from a private builder field by reflection.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
