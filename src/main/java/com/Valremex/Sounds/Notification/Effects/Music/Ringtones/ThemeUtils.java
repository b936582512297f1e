package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours and resources read from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute holds, directly or through a colour resource; 0 when unset.
     */
    public static int resolveColor(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrRes, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /**
     * The resource id a theme attribute refers to; 0 when unset.
     */
    public static int getAttrResourceId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrRes, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * colorPrimary of the given theme (or theme overlay); 0 when it has none.
     */
    public static int getThemePrimaryColor(Context context, int themeRes) {
        TypedArray array = context.obtainStyledAttributes(themeRes, new int[] { R.attr.colorPrimary });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /**
     * Black on light colours, white on dark ones.
     */
    public static int getTextColorFor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The control colour halfway towards the primary colour, for controls that are switched off.
     */
    public static int getDimmedColor(int primaryColor, int controlColor) {
        return Color.argb(Color.alpha(controlColor),
                (Color.red(primaryColor) + Color.red(controlColor)) / 2,
                (Color.green(primaryColor) + Color.green(controlColor)) / 2,
                (Color.blue(primaryColor) + Color.blue(controlColor)) / 2);
    }
}
