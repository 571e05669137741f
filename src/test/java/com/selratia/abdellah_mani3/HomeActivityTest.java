/*
 * Checks that the home screen's list shows one row per screen, in a fixed order, and that tapping
 * each row starts the activity of the same name.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    @Test
    public void listsTheFiveScreensAndOpensTheOneTapped()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The list is the first child of the content view. Without the measure and layout passes
        // that follow, the ListView creates no row views, so there would be nothing to count or
        // click.
        ListView list = (ListView)((ViewGroup)home.findViewById(android.R.id.content)).getChildAt(0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String[] names = {"556419", "556422", "556425", "556426", "556427"};
        assertEquals(names.length, list.getChildCount());
        for(int i = 0; i < names.length; i++)
        {
            // The expected title comes from a string resource named "Audio" plus the suffix plus
            // "_activity_title". For the first suffix this is "Audio556419_activity_title".
            assertEquals(home.getString(home.getResources().getIdentifier("Audio" + names[i] + "_activity_title", "string", home.getPackageName())),
                    ((TextView)list.getChildAt(i)).getText().toString());
            list.performItemClick(list.getChildAt(i), i, i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by its own click.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals("com.selratia.abdellah_mani3.Audio" + names[i], started.getComponent().getClassName());
        }
    }
}
