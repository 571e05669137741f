/*
 * Checks that the 556422 playlist manager, run through the shared PlaylistManagerRun steps, leaves
 * a log equal to the expected text and to the 556419 log.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio556422_PlaylistManagerTest
{
    @Test
    public void expandsSavesLoadsAndCancelsAsThe556419ManagerDoes() throws Exception
    {
        // Apart from the prefixes, only the four trailing names change between these manager
        // tests; the setter and getter are this manager's static pair.
        List<String> log = new PlaylistManagerRun(Audio556422_PlaylistManager.class, "com.selratia.abdellah_mani3.Audio556422.PlaylistManager.",
                "com.selratia.abdellah_mani3.PlaylistManager.extra.").run(Audio556422_PlaylistManager::setCurrentPlaylist,
                Audio556422_PlaylistManager::getCurrentPlaylist, "name", "musicFolderId", "trackUrlBase", "imageUrl");
        assertEquals(PlaylistManagerRun.EXPECTED, log.toString());
        assertEquals(PlaylistManagerRun.of556419(), log);
    }
}
