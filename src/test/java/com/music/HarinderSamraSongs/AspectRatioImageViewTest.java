/*
 * Robolectric tests that measure AspectRatioImageView holding a 600 x 400 bitmap, with an exact
 * width and a height bound, and check the resulting size for flags 1 alone and flags 3 with a
 * ratio target.
 */
package com.music.HarinderSamraSongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each view gets the recycler id as its ratio target, the given flags and widthRatio, and its
     * own 600 x 400 drawable.
     */
    private AspectRatioImageView view(String flags, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, flags)
                .addAttribute(R.attr.ratioTarget, "@+id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // 600 x 400 pixels at the bitmap's own density.
        BitmapDrawable drawable = new BitmapDrawable(null, Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * The width is fixed, while the height may be anything up to the bound, so the view's own
     * height choice is what gets measured.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void widthFlagSetsTheHeightFromTheDrawable() {
        // The width stays at 300 and the height follows the drawable: 300 * 400 / 600 = 200.
        AspectRatioImageView view = view("1", "1.0");
        measure(view, 300, 1000);

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheDrawableIntoAShareOfTheRatioTarget() {
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.recycler);
        AspectRatioImageView view = view("3", "0.5");
        target.addView(view);
        // The layout params give the target a width of 200, which the view's share is taken from.
        target.setLayoutParams(new ViewGroup.LayoutParams(200, 1000));
        measure(view, 300, 1000);

        // Half of the target's 200 pixels: 100 wide, and 67 high at 600:400.
        assertEquals(100, view.getMeasuredWidth());
        // 100 * 400 / 600 is 66.67, which the view rounds up to 67.
        assertEquals(67, view.getMeasuredHeight());
    }
}
