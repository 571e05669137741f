/*
 * onStartCommand runs on the main thread as each intent arrives and records cancels in cancelTimes
 * at once. onHandleIntent takes queued intents in order on the service's worker thread and checks
 * that map between buffer writes, so both threads share it through a concurrent map. A cancel's
 * own turn in the queue clears its entry, so the entry does not outlive it.
 */
package com.selratia.abdellah_mani3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request after another, through a ".part" file that
 * is renamed when complete. It reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as
 * local broadcasts that carry the request's extras. A CANCEL request stops the downloads of its URI
 * asked for before it (by TIMESTAMP), the running one included.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.example.audioapp.extra.";
    private static final String BROADCAST = "com.example.audioapp.FileDownloader.broadcast.";
    private static final String CANCEL = "com.example.audioapp.FileDownloader.action.CANCEL";
    private static final int PROGRESS_INTERVAL_MS = 500;

    /** The time of the latest cancel request of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted at once, not after the download it stops; its turn in the queue clears it.
        if (CANCEL.equals(intent.getAction()))
        {
            // Keyed by URI, so a second cancel for the same URI replaces the first one's time; a
            // missing TIMESTAMP counts as 0.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (CANCEL.equals(request.getAction()))
        {
            // The two-argument remove drops the entry only while it still holds this cancel's
            // time, so a newer cancel for the URI, queued behind this one, stays in force.
            cancelTimes.remove(uri, timestamp);
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // Sent before any check, so receivers see DOWNLOADING even for a request that then ends in
        // ERROR.
        send(report(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try
        {
            // Without OVERWRITE, an existing target is an error and nothing is fetched.
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
            {
                throw new IOException(target + " exists");
            }
            connection = (HttpURLConnection)new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared: "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim()))
            {
                throw new IOException(type);
            }
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                // The cancel check comes before each write, so a cancel stops the copy within one
                // 8 KB buffer.
                for (int count; (count = in.read(buffer)) > 0; )
                {
                    if (isCancelled(uri, timestamp))
                    {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // lastReport starts at 0, so the first chunk always reports; after that, at
                    // most one PROGRESS goes out every 500 ms.
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MS)
                    {
                        lastReport = System.currentTimeMillis();
                        send(report(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Checked again after the streams close, so a cancel that came after the last chunk
            // also counts; the partial file is discarded and the target is left untouched.
            if (isCancelled(uri, timestamp))
            {
                part.delete();
                send(report(request, "CANCELLED"));
            }
            else if (part.renameTo(target))
            {
                send(report(request, "DOWNLOADED"));
            }
            else
            {
                throw new IOException("cannot rename " + part);
            }
        }
        catch (IOException e)
        {
            // Any IOException, including those thrown above, removes the partial file, and its
            // message goes out as ERROR_MESSAGE.
            part.delete();
            send(report(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(uri);
        // A download is cancelled when its URI's latest cancel is stamped no earlier than the
        // request: a cancel stamped 20 stops requests stamped 10 and 20, but not 30.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent report(Intent request, String name)
    {
        // putExtras copies the request's extras into the report, so each broadcast carries its
        // FROM_URI, TIMESTAMP and the other extras.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent report)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
