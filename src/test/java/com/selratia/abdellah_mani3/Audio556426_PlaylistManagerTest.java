/*
 * Checks that the playlist manager for screen 556426, driven through the PlaylistManagerRun helper
 * with its action and extra prefixes, a seed playlist and the manager's set and get accessors,
 * yields an expanded playlist of four items.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio556426_PlaylistManagerTest
{
    @Test
    public void givesTheStoppedPlayerTheExpandedPlaylist() throws Exception
    {
        Playlist expanded = new PlaylistManagerRun(Audio556426_PlaylistManager.class, "com.selratia.abdellah_mani3.Audio556426.PlaylistManager.", "com.selratia.abdellah_mani3.PlaylistManager.extra.")
                .expandWhileThePlayerHoldsIt(PlaylistManagerRun.seed(), Audio556426_PlaylistManager::setCurrentPlaylist, Audio556426_PlaylistManager::getCurrentPlaylist);
        assertEquals(4, expanded.size());
    }
}
