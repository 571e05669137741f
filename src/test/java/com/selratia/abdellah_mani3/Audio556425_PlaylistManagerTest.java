/*
 * Expands the seed playlist through the 556425 manager while the player holds it, using the shared
 * run's two prefixes, and checks that the playlist given back has four items.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio556425_PlaylistManagerTest
{
    @Test
    public void givesTheStoppedPlayerTheExpandedPlaylist() throws Exception
    {
        // No names are passed here, unlike the run() tests; only the seed, setter and getter.
        Playlist expanded = new PlaylistManagerRun(Audio556425_PlaylistManager.class, "com.selratia.abdellah_mani3.Audio556425.PlaylistManager.", "com.selratia.abdellah_mani3.PlaylistManager.extra.")
                .expandWhileThePlayerHoldsIt(PlaylistManagerRun.seed(), Audio556425_PlaylistManager::setCurrentPlaylist, Audio556425_PlaylistManager::getCurrentPlaylist);
        assertEquals(4, expanded.size());
    }
}
