/*
 * Shows a Playlist built from the 556419 track arrays through PlaylistAdapter in a RecyclerView
 * hosted by HomeActivity. It then drives a long press on one row and probes getItem just outside
 * both ends of the playlist.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules the screens' track jobs rest on: no item out of range, a long press names its row. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
    @Test
    public void longPressFillsMenuForItsRowAndNoItemOutOfRange()
    {
        // HomeActivity only supplies a live activity to host the recycler and to build the
        // playlist.
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder(activity).addTracks(activity, R.array.Audio556419_track_files,
                R.array.Audio556419_track_titles, R.array.Audio556419_track_descriptions, R.array.Audio556419_track_types).build();
        // The start value -2 is neither a row position nor -1, so an unchanged value means the
        // listener never ran.
        final int[] menuPosition = {-2};
        PlaylistAdapter adapter = new PlaylistAdapter(activity, null, new PlaylistAdapter.ContextMenuListener()
        {
            @Override
            public void populateContextMenu(ContextMenu menu, int position)
            {
                menuPosition[0] = position;
            }
        }, playlist, R.layout.audio_list_row_audio556419);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        // Making the recycler the content view and idling the main looper lets it lay out and bind
        // rows, so getChildAt(1) exists.
        activity.setContentView(recycler);
        ShadowLooper.idleMainLooper();

        recycler.getChildAt(1).performLongClick();
        assertEquals(1, menuPosition[0]);
        // playlist.size() is one past the last valid index, and -1 is one before the first.
        assertNull(adapter.getItem(playlist.size()));
        assertNull(adapter.getItem(-1));
    }
}
