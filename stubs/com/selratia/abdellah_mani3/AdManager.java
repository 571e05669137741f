// Stand-in for the ad service: the screens ask it for a content ad and to reset its state; it
// shows no ads and leaves the ad layout empty.
package com.selratia.abdellah_mani3;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager
{
    public static void showContentAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void reset()
    {
    }
}
