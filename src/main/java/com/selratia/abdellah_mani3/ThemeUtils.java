package com.selratia.abdellah_mani3;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from the screen's theme and from the toolbar theme it names. */
public class ThemeUtils
{
    /** The resource id that a theme attribute refers to, or 0 when it is not set. */
    public static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final resource. An unset attribute gives 0
        // instead of an id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The wrapper resolves attributes against the given theme, such as the toolbar theme the
     * screen names, not the screen's own.
     */
    public static Context getThemedContext(Context context, int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The primary text colour of a (themed) context. */
    public static int getTextColor(Context context)
    {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a (themed) context, or the given colour when it has none. */
    public static int getSecondaryColor(Context context, int primaryColor)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, primaryColor);
        // Recycle only after the colour is read, because the array must not be touched afterwards.
        a.recycle();
        return color;
    }

    public static int getAttrColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Gives 0 when the attribute is not set.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
