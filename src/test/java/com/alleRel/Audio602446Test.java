/*
 * Checks that the Audio602446 screen fetches a stream's status page only once when that page holds
 * no status. A local HttpServer is made the JVM-wide default proxy. It counts each request and
 * answers with HTML that has no status fields. Track info is asked twice, and each dialog must
 * show only the stream's title and description.
 */
package com.alleRel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio602446's own branch of the track info: a stream whose status page failed is not asked again. */
@RunWith(RobolectricTestRunner.class)
public class Audio602446Test {
    @Test
    public void failedStatusPageIsNotFetchedAgain() throws Exception {
        ScreenHarness h = new ScreenHarness(ScreenHarness.screen("Audio602446"));
        h.launch();
        AudioItem stream = h.item(2);
        // the status page is fetched through a proxy that counts the fetches and answers without a status
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system pick a free port. ProxySelector.of then sends every HTTP request
        // of the process through this server, whatever host the status page names.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            fetches.incrementAndGet();
            byte[] body = "<html><body>no status here</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        // The default selector is kept so the finally block can put it back. Otherwise later tests
        // in the same JVM would still be routed to a stopped server.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(proxy.getAddress()));
        try {
            for (int ask = 0; ask < 2; ask++) {
                h.pickTrackMenu(2, 6);
                assertEquals(asList(stream.title, null, null, null, null, stream.description),
                        ScreenHarness.trackInfo(ShadowDialog.getLatestDialog()));
            }
        } finally {
            ProxySelector.setDefault(direct);
            proxy.stop(0);
        }
        // Two asks and one fetch: the second dialog must be filled without going to the network
        // again.
        assertEquals(1, fetches.get());
    }
}
