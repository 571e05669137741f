/*
 * Runs the shared PlaylistManagerRun scenario on the 556420 playlist manager and checks the
 * returned log two ways: its text against PlaylistManagerRun.EXPECTED and the list itself against
 * the 556419 log.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio556420_PlaylistManagerTest
{
    @Test
    public void expandsSavesLoadsAndCancelsAsThe556419ManagerDoes() throws Exception
    {
        // The run gets the two key prefixes, this manager's static setter and getter, and four
        // names; only these differ between the manager tests.
        List<String> log = new PlaylistManagerRun(Audio556420_PlaylistManager.class, "com.selratia.abdellah_mani3.Audio556420.PlaylistManager.",
                "com.selratia.abdellah_mani3.PlaylistManager.extra.").run(Audio556420_PlaylistManager::setCurrentPlaylist,
                Audio556420_PlaylistManager::getCurrentPlaylist, "author", "imageUrl", "description", "language");
        assertEquals(PlaylistManagerRun.EXPECTED, log.toString());
        assertEquals(PlaylistManagerRun.of556419(), log);
    }
}
