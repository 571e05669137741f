package com.selratia.abdellah_mani3;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's server status from the Shoutcast v1 status page, /7.html on the stream's
 * host and port, whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE. Executed with the stream's URL.
 */
public class HttpMetadataTask extends MetadataTask<String>
{
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public HttpMetadataTask(Callback callback)
    {
        // Without a MetadataCallback, the result reaches callback as server status.
        super(callback, null);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            // Resolving "/7.html" against the stream's URL keeps its scheme, host and port and
            // replaces its path.
            connection = (HttpURLConnection)new URL(new URL(urls[0]), "/7.html").openConnection();
            // A Shoutcast v1 server sends the stream instead of the page unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                // The refusal's HTTP code is kept for onFailure.
                errorCode = connection.getResponseCode();
                return null;
            }
            StringBuilder page = new StringBuilder();
            try(InputStream in = connection.getInputStream())
            {
                // Decoded as UTF-8, whatever charset the server declares.
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[1024];
                for(int n; (n = reader.read(buffer)) > 0; )
                    page.append(buffer, 0, n);
            }
            Matcher body = BODY.matcher(page);
            // The song title may itself hold commas, so it takes the rest of the line.
            String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
            // No body, or fewer than seven fields, fails with errorCode still -1.
            if(values.length < 7)
                return null;
            // A count that is not a number throws NumberFormatException, which also fails the
            // lookup.
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        }
        catch(IOException | NumberFormatException e)
        {
            // Network and parse errors fail with errorCode -1.
            return null;
        }
        finally
        {
            if(connection != null)
                connection.disconnect();
        }
    }
}
