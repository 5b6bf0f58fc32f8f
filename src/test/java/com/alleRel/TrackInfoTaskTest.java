package com.alleRel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The track info loaders: a Shoutcast status page, and the tags of a file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    // serves page as /7.html and returns the url of a stream on the same server
    private String serveStatusPage(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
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
        task.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void statusPageIsReadIntoResponseData() throws Exception {
        String url = serveStatusPage("<html><head></head><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
        List<Object> calls = fetch(url);
        assertEquals(1, calls.size());
        ResponseData response = (ResponseData) calls.get(0);
        assertEquals(1, response.status);
        assertEquals(12, response.currentListeners);
        assertEquals(9, response.uniqueListeners);
        assertEquals(40, response.peakListeners);
        assertEquals(100, response.maxListeners);
        assertEquals(128, response.bitrate);
        assertEquals("Artist - Song, live", response.getSongTitle());
    }

    @Test
    public void failedFetchGivesErrorThenEmptyResult() throws Exception {
        String malformed = serveStatusPage("<html><body>not a status page</body></html>");
        assertEquals(List.of(malformed + " " + MetadataFetchTask.ERROR_FORMAT, ResponseData.empty()), fetch(malformed));

        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        assertEquals(List.of(unreachable + " " + MetadataFetchTask.ERROR_CONNECTION, ResponseData.empty()), fetch(unreachable));
    }

    @Test
    public void localInfoTaskDeliversTheTags() throws Exception {
        String url = "http://media.example.org/audio/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        List<TrackInfo> loaded = new ArrayList<>();
        new LocalInfoTask(loaded::add).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = loaded.get(0);
        assertEquals(List.of("Song", "Artist", "Album", "1999"), List.of(info.title, info.artist, info.album, info.year));
    }
}
