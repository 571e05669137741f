/*
 * Builds its list in code from the TITLES string resources, and a tap opens the screen whose class
 * name sits at the same position in SCREENS, resolved in the app's package.
 */
package com.selratia.abdellah_mani3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The screen that starts the app and the parent of every audio screen
 * ({@code R.array.activity_000_classes}): lists the audio screens by their titles and opens the
 * one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    private static final String[] SCREENS = {"Audio556419", "Audio556422", "Audio556425", "Audio556426", "Audio556427"};
    /**
     * TITLES must stay in step with SCREENS: the title at index i opens SCREENS[i].
     */
    private static final int[] TITLES = {R.string.Audio556419_activity_title, R.string.Audio556422_activity_title,
            R.string.Audio556425_activity_title, R.string.Audio556426_activity_title, R.string.Audio556427_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for(int i = 0; i < titles.length; i++)
            titles[i] = getString(TITLES[i]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The class name is built at run time, so an entry not declared as an activity of the app
        // makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
