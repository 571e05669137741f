/*
 * Checks that the playlist manager for screen 556427, driven through the PlaylistManagerRun helper
 * with its action and extra prefixes, a seed playlist and the manager's set and get accessors,
 * yields an expanded playlist of four items.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio556427_PlaylistManagerTest
{
    @Test
    public void givesTheStoppedPlayerTheExpandedPlaylist() throws Exception
    {
        Playlist expanded = new PlaylistManagerRun(Audio556427_PlaylistManager.class, "com.example.audioapp.Audio556427.PlaylistManager.", "com.example.audioapp.PlaylistManager.extra.")
                .expandWhileThePlayerHoldsIt(PlaylistManagerRun.seed(), Audio556427_PlaylistManager::setCurrentPlaylist, Audio556427_PlaylistManager::getCurrentPlaylist);
        assertEquals(4, expanded.size());
    }
}
