/*
 * Checks how the player screen colours its control strip. By default the colours come from the
 * theme that the activity's toolbar_theme attribute points to; after applyColors they come from
 * the two colours passed in. The first test resolves that theme's primary and secondary text
 * colours and compares them with the track title, the icon tint filters, the strip background and
 * the buttons' backgrounds. The second test passes explicit ARGB values and reads them back. Each
 * test launches its own screen through TestHost.
 */
package com.music.HarinderSamraSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.graphics.ColorUtils;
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
        // With resolveRefs true, resourceId holds the style that the attribute refers to, and
        // wrapping the activity in that style makes the lookup below see the colours the toolbar
        // sees.
        activity.getTheme().resolveAttribute(R.attr.toolbar_theme, toolbarTheme, true);
        TypedArray colors = new ContextThemeWrapper(activity, toolbarTheme.resourceId)
                .obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        // Index 0 is textColorPrimary and index 1 is textColorSecondary, following the order of
        // the attribute array; 0 is the default if an attribute is missing.
        int titleColor = colors.getColor(0, 0), offColor = colors.getColor(1, 0);
        // A TypedArray must be recycled once it has been read, and both colours are already copied
        // out.
        colors.recycle();

        assertEquals(titleColor, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // This relies on PorterDuffColorFilter equality comparing both colour and mode, so the
        // icon must be tinted with SRC_IN and the exact title colour.
        assertEquals(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // Shuffle and repeat are drawn in the subtitle colour while they are off.
        assertNotEquals(titleColor, offColor);
        assertEquals(new PorterDuffColorFilter(offColor, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // Both stand out from the strip, and the buttons draw nothing but a touch ripple behind their icons.
        int strip = ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor();
        // 3 is the minimum contrast ratio, 3:1, that both icon colours must reach against the
        // strip colour.
        assertTrue(ColorUtils.calculateContrast(titleColor, strip) >= 3);
        assertTrue(ColorUtils.calculateContrast(offColor, strip) >= 3);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            // An empty LayerDrawable has no content or mask layers, so nothing but the pressed
            // ripple can be drawn behind the icon.
            assertEquals(0, ((LayerDrawable) activity.findViewById(id).getBackground()).getNumberOfLayers());
        }
    }

    @Test
    public void givenColoursReplaceTheTheme() {
        Audio534745 activity = new TestHost().launch().get();
        // The first value becomes the strip background and the second the colour of the text and
        // icons, as the three checks below read back.
        activity.applyColors(0xFF102030, 0xFFA0B0C0);

        assertEquals(0xFF102030, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(0xFFA0B0C0, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(0xFFA0B0C0, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.next)).getColorFilter());
    }
}
