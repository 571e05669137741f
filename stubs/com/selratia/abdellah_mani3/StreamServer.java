// Stands in for the Shoutcast (v1) server of the live streams: serves on localhost an endless audio
// stream, its status page /7.html and a playlist file /listen.pls that lists the stream's URL.
// Run by hand: mvn -B -q compile && java -cp target/classes com.selratia.abdellah_mani3.StreamServer
package com.selratia.abdellah_mani3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class StreamServer
{
    public static final int PORT = 8000;
    public static final String STREAM_URL = "http://localhost:" + PORT + "/stream";

    /** Settings shown on the status page. */
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 64;
    static final String SONG_TITLE = "Test tone 440 Hz";

    /** 8000 samples a second of 8-bit mono is 64 kbit/s. */
    private static final int SAMPLE_RATE = 8000;
    private static final int TONE_HZ = 440;

    private static Thread acceptThread;
    private static int listeners;
    private static int peakListeners;
    private static final Set<InetAddress> uniqueListeners = new HashSet<>();

    public static void main(String[] args) throws Exception
    {
        if(!start())
        {
            System.out.println("Port " + PORT + " is already in use (another stream server?)");
            return;
        }
        System.out.println("Streaming " + STREAM_URL + ", status http://localhost:" + PORT + "/7.html, playlist http://localhost:" + PORT + "/listen.pls");
        acceptThread.join();
    }

    /**
     * Starts the server on a daemon thread unless it runs already. Returns false when the port is
     * taken, which is the case when another instance already serves it.
     */
    public static synchronized boolean start() throws IOException
    {
        if(acceptThread != null)
            return true;
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try
        {
            server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        }
        catch(BindException e)
        {
            server.close();
            return false;
        }
        acceptThread = new Thread(() ->
        {
            while(true)
            {
                try
                {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket), "StreamServer connection");
                    connection.setDaemon(true);
                    connection.start();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }, "StreamServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return true;
    }

    private static void serve(Socket socket)
    {
        try(Socket s = socket)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String line;
            while((line = in.readLine()) != null && !line.isEmpty())
            {
            }
            String path = request != null && request.split(" ").length > 1 ? request.split(" ")[1] : "/";
            OutputStream out = s.getOutputStream();
            if(path.equals("/7.html"))
                send(out, "text/html", "<html><body>" + status() + "</body></html>");
            else if(path.equals("/listen.pls"))
                send(out, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + STREAM_URL + "\nTitle1=" + SONG_TITLE + "\nLength1=-1\nVersion=2\n");
            else if(path.equals("/stream"))
                stream(out, s.getInetAddress());
            else
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        catch(IOException | InterruptedException e)
        {
            // The client went away.
        }
    }

    /** CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE; status 1 means the source is up. */
    static synchronized String status()
    {
        // The status field is always 1 and the title never changes here, whereas a Shoutcast
        // server reports 0 when no source is connected and gives the current track's title.
        return listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE_KBPS + "," + SONG_TITLE;
    }

    private static void send(OutputStream out, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
    }

    /** A WAV header of unknown length, then the tone in real time until the client disconnects. */
    private static void stream(OutputStream out, InetAddress address) throws IOException, InterruptedException
    {
        synchronized(StreamServer.class)
        {
            // MAX_LISTENERS is only reported: a client beyond 32 still gets the stream, whereas a
            // Shoutcast server turns listeners away at its limit.
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(address);
        }
        try
        {
            // A Shoutcast v1 server answers with an "ICY 200 OK" status line and sends the encoded
            // audio its source provides. This one sends an HTTP/1.0 line and generated 8-bit WAV
            // PCM.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: Stand-in stream\r\nicy-br: " + BITRATE_KBPS + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] header = {'R', 'I', 'F', 'F', -1, -1, -1, -1, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
                    (byte)SAMPLE_RATE, (byte)(SAMPLE_RATE >> 8), 0, 0, (byte)SAMPLE_RATE, (byte)(SAMPLE_RATE >> 8), 0, 0, 1, 0, 8, 0,
                    'd', 'a', 't', 'a', -1, -1, -1, -1};
            out.write(header);
            byte[] tenth = new byte[SAMPLE_RATE / 10];
            for(long sample = 0; ; )
            {
                for(int i = 0; i < tenth.length; i++, sample++)
                    tenth[i] = (byte)(128 + 60 * Math.sin(2 * Math.PI * TONE_HZ * sample / SAMPLE_RATE));
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
        }
        finally
        {
            synchronized(StreamServer.class)
            {
                listeners--;
            }
        }
    }
}
