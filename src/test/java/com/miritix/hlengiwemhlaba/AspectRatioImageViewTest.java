/*
 * Measures an AspectRatioImageView inside a FrameLayout of a known size, with a 100x50 drawable,
 * to check how its attributes drive the measured size. The helper builds the attribute set and
 * places the view in a frame whose id is the one parentId names. It then measures the root with
 * exact specs. Each test reads the measured width and height that result.
 */
package com.miritix.hlengiwemhlaba;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * flags and widthRatio are passed as raw attribute strings, such as "width|height" and "0.5".
     * frameWidth and frameHeight become exact measure specs.
     */
    private static AspectRatioImageView measure(String flags, String widthRatio, int frameWidth, int frameHeight) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, flags)
                .addAttribute(R.attr.parentId, "@android:id/widget_frame")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        // The view is built from the attribute set alone, so no XML layout or style takes part.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // The intrinsic size 100x50 gives the 2:1 ratio that both tests check their expected sizes
        // against.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout frame = new FrameLayout(activity);
        // The frame gets the id that the parentId attribute names, so the view finds this frame as
        // the ancestor it sizes against.
        frame.setId(android.R.id.widget_frame);
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame, new FrameLayout.LayoutParams(frameWidth, frameHeight));
        // Measuring from the root with EXACTLY specs fixes the frame at frameWidth by frameHeight
        // before the view measures itself.
        frame.getRootView().measure(View.MeasureSpec.makeMeasureSpec(frameWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(frameHeight, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void widthDrivenHeightFollowsDrawableRatio() {
        // Width-driven at ratio 1.0, the view takes the full 300 px. Its height then follows the
        // drawable: 300 * 50 / 100 = 150, whatever the 400 px frame height allows.
        AspectRatioImageView view = measure("width", "1.0", 300, 400);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothDrivenFitsInsideTheAncestorShare() {
        // Half of the 300 px wide ancestor frame leaves 150 px: the 100x50 drawable scales to 150x75.
        AspectRatioImageView view = measure("width|height", "0.5", 300, 400);
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());
    }
}
