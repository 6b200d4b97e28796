/*
 * Launches a separate Java process running stubs/server/UploadServer.java on a free loopback port,
 * with its own upload directory under the temp dir, and waits until it accepts connections. It
 * then stores the server's base URL as the app's upload URL in Settings. Tests read back what the
 * server got through received(), which GETs /received and parses the reply as a JSON array, and
 * end it with stop(). A test that stops one server and starts another gets a new port, and the
 * upload URL is set again.
 */
package com.alteno;

import android.content.Context;

import com.alteno.gammapix.Settings;

import org.json.JSONArray;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Runs the upload server stand-in (stubs/server) on loopback for a test and points the app at it. */
public final class TestServer
{
    private final Process process;
    public final String url;

    private TestServer(Process process, int port)
    {
        this.process = process;
        this.url = "http://127.0.0.1:" + port;
    }

    /** Starts the server; sourceLatLon, when given, is the point /source measures distances from. */
    public static TestServer start(Context context, String... sourceLatLon) throws Exception
    {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed before the child
        // process binds that same number.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // The directory name carries the port, so servers on different ports get separate
        // directories.
        File dir = new File(System.getProperty("java.io.tmpdir"), "uploads-" + port);
        // Runs the source file with the current JVM's java binary. Latitude and longitude are
        // passed only when at least two values are given; otherwise both are "0". For example,
        // start(ctx, "51.5", "-0.12") passes 51.5 and -0.12.
        String[] command = {System.getProperty("java.home") + "/bin/java", "stubs/server/UploadServer.java",
                Integer.toString(port), dir.getPath(), sourceLatLon.length > 1 ? sourceLatLon[0] : "0",
                sourceLatLon.length > 1 ? sourceLatLon[1] : "0"};
        Process process = new ProcessBuilder(command).inheritIO().start();
        TestServer server = new TestServer(process, port);
        // Polls 300 times, 50 ms apart (about 15 seconds); the first successful connect means the
        // server is listening.
        for (int i = 0; i < 300; i++)
        {
            try (Socket ignored = new Socket("127.0.0.1", port))
            {
                // The URL is stored only once the server answers, so the app is never pointed at a
                // port that has no listener yet.
                Settings.setUploadUrl(context, server.url);
                return server;
            }
            catch (Exception notYet)
            {
                Thread.sleep(50);
            }
        }
        // On timeout the child process is destroyed before throwing, so it does not outlive the
        // test.
        process.destroy();
        throw new IllegalStateException("upload server stand-in did not start");
    }

    /** Every POST the server kept, oldest first: {"n", "path", "check", "payload"}. */
    public JSONArray received() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/received").openConnection();
        try (InputStream in = connection.getInputStream())
        {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public void stop()
    {
        // Destroys the process without waiting for it to exit.
        process.destroy();
    }
}
