package com.music.HarinderSamraSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {

    @Test
    public void controlsTakeTheToolbarThemeColours() {
        Audio534745 activity = new TestHost().launch().get();
        TypedValue toolbarTheme = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.toolbar_theme, toolbarTheme, true);
        TypedArray colors = new ContextThemeWrapper(activity, toolbarTheme.resourceId)
                .obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int titleColor = colors.getColor(0, 0);
        colors.recycle();

        assertEquals(titleColor, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // Shuffle and repeat are drawn in the subtitle colour while they are off.
        assertNotEquals(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void givenColoursReplaceTheTheme() {
        Audio534745 activity = new TestHost().launch().get();
        activity.applyColors(0xFF102030, 0xFFA0B0C0);

        assertEquals(0xFF102030, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFA0B0C0, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(0xFFA0B0C0, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.next)).getColorFilter());
    }
}
