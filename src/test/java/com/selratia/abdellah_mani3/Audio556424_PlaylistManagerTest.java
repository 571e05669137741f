/*
 * Feeds the 556424 playlist manager through the common PlaylistManagerRun steps and checks the log
 * against the expected text and the 556419 log.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio556424_PlaylistManagerTest
{
    @Test
    public void expandsSavesLoadsAndCancelsAsThe556419ManagerDoes() throws Exception
    {
        // Prefixes start with com.example.player here; the four trailing names are the only other
        // input that differs.
        List<String> log = new PlaylistManagerRun(Audio556424_PlaylistManager.class, "com.example.player.Audio556424.PlaylistManager.",
                "com.example.player.PlaylistManager.extra.").run(Audio556424_PlaylistManager::setCurrentPlaylist,
                Audio556424_PlaylistManager::getCurrentPlaylist, "version", "language", "description", "category");
        assertEquals(PlaylistManagerRun.EXPECTED, log.toString());
        assertEquals(PlaylistManagerRun.of556419(), log);
    }
}
