/*
 * Puts the 556421 playlist manager through the shared PlaylistManagerRun steps and requires the
 * log to equal both the expected string and the 556419 log.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio556421_PlaylistManagerTest
{
    @Test
    public void expandsSavesLoadsAndCancelsAsThe556419ManagerDoes() throws Exception
    {
        // Both prefixes here start with com.example.audioplayer rather than the test's own
        // package, and the four trailing names differ from the other runs.
        List<String> log = new PlaylistManagerRun(Audio556421_PlaylistManager.class, "com.example.audioplayer.Audio556421.PlaylistManager.",
                "com.example.audioplayer.PlaylistManager.extra.").run(Audio556421_PlaylistManager::setCurrentPlaylist,
                Audio556421_PlaylistManager::getCurrentPlaylist, "author", "genre", "category", "imageUrl");
        assertEquals(PlaylistManagerRun.EXPECTED, log.toString());
        assertEquals(PlaylistManagerRun.of556419(), log);
    }
}
