/*
 * Runs the 556423 playlist manager through the shared PlaylistManagerRun scenario and requires its
 * log to match both the expected string and the 556419 log.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio556423_PlaylistManagerTest
{
    @Test
    public void expandsSavesLoadsAndCancelsAsThe556419ManagerDoes() throws Exception
    {
        // Both prefixes use the com.example.radioapp root, and the four names passed last are this
        // manager's own.
        List<String> log = new PlaylistManagerRun(Audio556423_PlaylistManager.class, "com.example.radioapp.Audio556423.PlaylistManager.",
                "com.example.radioapp.PlaylistManager.extra.").run(Audio556423_PlaylistManager::setCurrentPlaylist,
                Audio556423_PlaylistManager::getCurrentPlaylist, "author", "genre", "album", "year");
        assertEquals(PlaylistManagerRun.EXPECTED, log.toString());
        assertEquals(PlaylistManagerRun.of556419(), log);
    }
}
