/*
 * Serves a bad status page from a local HTTP server, then fetches from a port nothing listens on,
 * and records what MetadataFetchTask reports each time. fetch runs the task, waits for it, then
 * idles the main looper so its callbacks arrive. It returns them in order, errors formatted as
 * "url errno". The server is stopped after each test.
 */
package com.alleRel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A Shoutcast status page that can't be had: the error the screens remember the url by, then the empty result. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Set by serveStatusPage and stopped in stopServer; it stays null if a test never serves a
     * page.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    // serves page as /7.html and returns the url of a stream on the same server
    private String serveStatusPage(String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream url shares host and port with /7.html, so the task finds the page from the
        // stream's address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    // runs the fetch and returns what the callback was told, in order
    private static List<Object> fetch(String url) throws Exception {
        List<Object> calls = new ArrayList<>();
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.ResultCallback() {
            @Override
            public void onResult(ResponseData response) {
                calls.add(response);
            }

            @Override
            public void onError(String failedUrl, int errNo) {
                calls.add(failedUrl + " " + errNo);
            }
        });
        // get() waits for the background work, but the callbacks only run when the main looper is
        // idled.
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void failedFetchGivesErrorThenEmptyResult() throws Exception {
        String malformed = serveStatusPage("<html><body>not a status page</body></html>");
        // A page that isn't a status page gives ERROR_FORMAT for the url, followed by an empty
        // result.
        assertEquals(List.of(malformed + " " + MetadataFetchTask.ERROR_FORMAT, ResponseData.empty()), fetch(malformed));

        // Binding and then closing a socket gives a port with no listener, so the connection is
        // refused and ERROR_CONNECTION is reported before the empty result.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        assertEquals(List.of(unreachable + " " + MetadataFetchTask.ERROR_CONNECTION, ResponseData.empty()), fetch(unreachable));
    }
}
