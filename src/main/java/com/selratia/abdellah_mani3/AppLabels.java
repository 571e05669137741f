package com.selratia.abdellah_mani3;

import android.content.Context;

/** The label that names the app in share texts. */
public class AppLabels
{
    /** The string resource of the default label: the app's own label. */
    public static int getDefaultLabelRes(Context context)
    {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelRes)
    {
        return context.getString(labelRes);
    }
}
