package com.mivorio.dev731714.app796862;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours for the music controls, read from the activity theme and from the toolbar theme it
 * names (R.attr.toolbar_theme).
 */
public class ThemeUtils {
    /**
     * The colour a theme attribute such as R.attr.colorPrimary resolves to, 0 if it resolves to
     * none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The resource id (a style, for R.attr.toolbar_theme) a theme attribute names, 0 if none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a themed context: the colour of text and icons on its background.
     */
    public static int getTextColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of a themed context, a dimmer one for inactive icons; the given
     * colour if the theme has none.
     */
    public static int getSecondaryTextColor(Context themedContext, int color) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int secondary = a.getColor(0, color);
        a.recycle();
        return secondary;
    }

    /**
     * The background colour of a theme.
     */
    public static int getBackgroundColor(Context context, int themeResId) {
        return resolveColor(createThemedContext(context, themeResId), android.R.attr.colorBackground);
    }

    /**
     * Black or white, whichever reads better on the given background.
     */
    public static int getContrastColor(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour halfway between a colour and the background it sits on: the same hue, dimmed.
     */
    public static int getIndicatorColor(int background, int color) {
        return Color.argb((Color.alpha(background) + Color.alpha(color)) / 2,
                (Color.red(background) + Color.red(color)) / 2,
                (Color.green(background) + Color.green(color)) / 2,
                (Color.blue(background) + Color.blue(color)) / 2);
    }
}
