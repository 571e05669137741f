/*
 * Tests the two metadata tasks. HttpMetadataTask fetches a status page from the stream's host,
 * parses it into a ShoutcastInfo for a MetadataTask.Callback, and reports failure when nothing
 * answers. AssetMetadataTask reads title, album, artist and year from a bundled file through the
 * shadowed MediaMetadataRetriever. Every callback appends to one shared list, so the tests check
 * results by their order of delivery. Tasks run inline, and idling the main looper delivers their
 * results.
 */
package com.selratia.abdellah_mani3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest
{
    /**
     * Holds a ShoutcastInfo, a null, a "failed N" string or a joined tag string for each callback,
     * in the order they arrived.
     */
    private final List<Object> heard = new ArrayList<>();

    /** A callback in the fullest form the screens use (Audio556426). */
    private final MetadataTask.Callback callback = new MetadataTask.Callback()
    {
        @Override
        public void onComplete(ShoutcastInfo info)
        {
            heard.add(info);
        }

        @Override
        public void onFailure(int errorCode)
        {
            heard.add("failed " + errorCode);
        }
    };

    @Before
    public void runTasksInline()
    {
        // With this executor, execute() runs the background work at once on the test thread. The
        // result callbacks still wait in the paused main looper until it is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void readsTheStreamServersStatusPage() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back later through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The task is given ".../stream" but the server answers only "/7.html", so the test passes
        // only if the task asks for that page on the same host and port.
        server.createContext("/7.html", exchange ->
        {
            // The seven comma-separated values map in order to current listeners (3), status (1),
            // peak (5), max (32), unique (2) and bitrate (128). The song title "Band - Song, live"
            // holds a comma of its own, and the assertion expects it whole.
            byte[] page = "<html><body>3,1,5,32,2,128,Band - Song, live</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try
        {
            new HttpMetadataTask(callback).execute("http://localhost:" + server.getAddress().getPort() + "/stream");
            shadowOf(Looper.getMainLooper()).idle();
        }
        finally
        {
            // Stopping in finally frees the port even if execute or idling throws. The callback
            // has already been delivered by then.
            server.stop(0);
        }
        ShoutcastInfo info = (ShoutcastInfo)heard.get(0);
        assertEquals("3 1 5 32 2 128 Band - Song, live", info.currentListeners + " " + info.serverStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
    }

    @Test
    public void anUnreachableStreamReportsFailure() throws Exception
    {
        int port;
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the
        // connection is refused.
        try(ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/stream";
        // Both tasks run before the looper is idled. The full callback's "failed -1" therefore
        // lands at index 0, and the onComplete-only callback's null lands at index 1.
        new HttpMetadataTask(callback).execute(url);
        // A callback with only onComplete (Audio556419, 556422, 556425, 556427) hears the failure as a null result.
        new HttpMetadataTask(new MetadataTask.Callback()
        {
            @Override
            public void onComplete(ShoutcastInfo info)
            {
                heard.add(info);
            }
        }).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed -1", heard.get(0));
        assertNull(heard.get(1));
    }

    @Test
    public void readsABundledFilesTags() throws Exception
    {
        // The shadow retriever returns tags only for a data source equal to this one. The test
        // therefore expects the task to use the same descriptor, start offset and length.
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio556419/tone_440.ogg");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        new AssetMetadataTask(new MetadataCallback()
        {
            @Override
            public void onMetadata(String title, String album, String artist, String year)
            {
                // The slashes let one assertion check all four values and their order.
                heard.add(title + "/" + album + "/" + artist + "/" + year);
            }
        }).execute(file);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone/Sounds/Sox/2024", heard.get(0));
    }
}
