/*
 * Runs SetRingtoneService directly under Robolectric and checks which result broadcast it sends
 * for a bundled track and for a track it cannot read. The helper builds the start intent from an
 * asset AudioItem, a folder name and the ringtone type. It calls onHandleIntent on the test
 * thread, then idles the main looper so that anything posted there runs before the recorded
 * actions are returned.
 */
package com.selratia.abdellah_mani3;

import static com.selratia.abdellah_mani3.ScreenTestSupport.listen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String PREFIX = "com.selratia.abdellah_mani3.SetRingtoneService.";

    /** Runs the service on the track as a screen starts it and returns the broadcasts it sent. */
    private List<String> setRingtone(String uri)
    {
        final List<String> heard = new ArrayList<>();
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        // The callback keeps only the part of the action after PREFIX, so an action ending in
        // RINGTONE_SET is recorded as "RINGTONE_SET" and the list prints as "[RINGTONE_SET]".
        listen(PREFIX, intent -> heard.add(intent.getAction().substring(PREFIX.length())), "RINGTONE_SET", "ERROR");
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Tone", null, AudioItem.Type.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio556419");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Calling onHandleIntent directly, rather than through startService, makes the work run
        // synchronously on this thread.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void makesABundledTrackTheDefaultRingtone() throws Exception
    {
        assertEquals("[RINGTONE_SET]", setRingtone("tone_440.ogg").toString());
        Context context = RuntimeEnvironment.getApplication();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        try(InputStream copy = context.getContentResolver().openInputStream(ringtone))
        {
            // Reads the system's default ringtone back through the content resolver; only the
            // length, 3462 bytes, is compared, not the content.
            assertEquals(3462, copy.readAllBytes().length);
        }
    }

    @Test
    public void aTrackItCannotReadIsAnError()
    {
        // Expects exactly one ERROR broadcast and no RINGTONE_SET.
        assertEquals("[ERROR]", setRingtone("missing.wav").toString());
    }
}
