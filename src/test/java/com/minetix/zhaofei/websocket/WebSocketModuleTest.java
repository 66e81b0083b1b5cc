/*
 * Drives WebSocketModule through its script methods the way the engine would, turning every
 * callback into a string "ret [err] finished" on a queue. A fresh local echo server sends back
 * each text message and records each close it sees. Tests compare the answers of open, send and
 * close, and the events on the listener's queue, with fixed expected strings. Pages are built with
 * isGlobal absent, "true" or "false" to cover the shared connection and per-page connections.
 * After each test the static state in WebSocketDelegate is closed and cleared and the server
 * stopped, so no connection carries over.
 */
package com.minetix.zhaofei.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls WebSocketModule as the engine does, against an echo server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketModuleTest {

    /**
     * Expected callbacks as call() flattens them. A direct answer ends in true (finished), while
     * listener events end in false because the listener keeps receiving.
     */
    private static final String OK = "{\"status\":true} true";
    private static final String OPEN_FIRST =
            "{\"status\":false} {\"code\":\"1\",\"msg\":\"请先调用open接口\"} false";
    private static final String CONNECTED = "{\"status\":true,\"evenType\":\"Connected\"} false";
    private static final String CLOSED = "{\"status\":true,\"evenType\":\"Closed\"} false";

    private WebSocketServer server;
    /**
     * Holds one "code reason" entry per connection the server sees closed, so a test can prove an
     * earlier connection really ended.
     */
    private final BlockingQueue<String> serverCloses = new LinkedBlockingQueue<>();
    private String url;

    @Before
    public void startEchoServer() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which getPort() reads once the server runs.
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                serverCloses.add(code + " " + reason);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                conn.send(message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        // start() runs the server on another thread. Waiting for onStart ensures url is built only
        // after the server is listening.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        url = "ws://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopAll() throws Exception {
        // The delegate's client and listener context are static and outlive any page. Closing the
        // client and nulling both fields keeps one test's connection or listener out of the next.
        if (WebSocketDelegate.webSocketClient != null) {
            WebSocketDelegate.webSocketClient.closeBlocking();
        }
        WebSocketDelegate.webSocketClient = null;
        WebSocketDelegate.moduleListenerContext = null;
        server.stop(1000);
    }

    /**
     * With null, no webSocket feature is set, so getFeatureValue gives null for isGlobal.
     */
    private static WebSocketModule page(String isGlobal) throws Exception {
        JSONObject features = new JSONObject();
        if (isGlobal != null) {
            features.put("webSocket", new JSONObject().put("isGlobal", isGlobal));
        }
        return new WebSocketModule(new UZWebView(features));
    }

    /** One script call whose callbacks go to the queue as "ret [err] finished". */
    private static UZModuleContext call(String params, BlockingQueue<String> callbacks) throws Exception {
        // For example, a success of {"status":true} with finished true becomes "{"status":true}
        // true".
        return new UZModuleContext(new JSONObject(params), (ret, err, finished) ->
                callbacks.add(ret + (err == null ? "" : " " + err) + " " + finished));
    }

    private static String next(BlockingQueue<String> callbacks) throws InterruptedException {
        // Waits up to ten seconds, so a missing callback fails the test with a message instead of
        // hanging it.
        String callback = callbacks.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback in time", callback);
        return callback;
    }

    private static String returnData(String data) {
        // JSONObject.quote escapes the text, so returnData("{\"a\":1}") expects the echoed object
        // as a JSON string.
        return "{\"status\":true,\"evenType\":\"ReturnData\",\"data\":" + JSONObject.quote(data) + "} false";
    }

    /** Registers the page's listener; its events go to the returned queue. */
    private static BlockingQueue<String> listen(WebSocketModule page) throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        page.jsmethod_addEventListener(call("{}", events));
        return events;
    }

    private String open(WebSocketModule page) throws Exception {
        BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        // Uses the url field, which some tests point at a silent or closed port first.
        page.jsmethod_open(call(new JSONObject().put("url", url).toString(), answer));
        return next(answer);
    }

    private static String send(WebSocketModule page, String params) throws Exception {
        BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        page.jsmethod_send(call(params, answer));
        return next(answer);
    }

    private static String close(WebSocketModule page) throws Exception {
        BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        page.jsmethod_close(call("{}", answer));
        return next(answer);
    }

    @Test
    public void listenerGetsConnectedDataAndClosedOfOpenSendClose() throws Exception {
        WebSocketModule page = page(null);
        BlockingQueue<String> events = listen(page);

        assertEquals(OK, open(page));
        assertEquals(CONNECTED, next(events));
        assertEquals(OK, send(page, "{\"data\":\"hello\"}"));
        assertEquals(returnData("hello"), next(events));
        assertEquals(OK, close(page));
        assertEquals(CLOSED, next(events));
        assertEquals(OPEN_FIRST, send(page, "{\"data\":\"hello\"}"));
    }

    @Test
    public void sendWritesJsonObjectsAsTextAndASpaceWithoutData() throws Exception {
        WebSocketModule page = page("false");
        BlockingQueue<String> events = listen(page);
        open(page);
        assertEquals(CONNECTED, next(events));

        // An object given as data is sent as its JSON text, and a call without data sends a single
        // space.
        assertEquals(OK, send(page, "{\"data\":{\"a\":1}}"));
        assertEquals(returnData("{\"a\":1}"), next(events));
        assertEquals(OK, send(page, "{}"));
        assertEquals(returnData(" "), next(events));
        page.onClean();
    }

    @Test
    public void openWithoutUrlAndSendOrCloseBeforeOpenOrSendWhileConnectingAnswerErrors() throws Exception {
        BlockingQueue<String> answer = new LinkedBlockingQueue<>();
        page(null).jsmethod_open(call("{}", answer));
        assertEquals("{\"status\":false} {\"code\":\"1\",\"msg\":\"url不能为空\"} false", next(answer));
        // A server that never answers the handshake keeps the connection connecting.
        try (ServerSocket silent = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            url = "ws://127.0.0.1:" + silent.getLocalPort();
            // Repeats the checks for the default setting and for a per-page connection.
            for (String isGlobal : new String[] {null, "false"}) {
                WebSocketModule page = page(isGlobal);
                assertEquals(OPEN_FIRST, send(page, "{\"data\":\"x\"}"));
                assertEquals(OPEN_FIRST, close(page));
                assertEquals(OK, open(page));
                // open answers OK at once, but send still refuses because the handshake never
                // completes.
                assertEquals(OPEN_FIRST, send(page, "{\"data\":\"x\"}"));
            }
        }
    }

    @Test
    public void openingAgainClosesTheEarlierConnectionAndKeepsTheNewOne() throws Exception {
        for (String isGlobal : new String[] {null, "false"}) {
            WebSocketModule page = page(isGlobal);
            BlockingQueue<String> events = listen(page);
            open(page);
            assertEquals(CONNECTED, next(events));

            open(page);
            // The old connection's Closed and the new one's Connected may arrive in either order,
            // so they are compared as sets.
            assertEquals(new HashSet<>(Arrays.asList(CLOSED, CONNECTED)),
                    new HashSet<>(Arrays.asList(next(events), next(events))));
            // The server's close record shows that the earlier connection was actually closed.
            assertNotNull("the earlier connection stays open", serverCloses.poll(10, TimeUnit.SECONDS));
            assertEquals(OK, send(page, "{\"data\":\"new\"}"));
            assertEquals(returnData("new"), next(events));
            page.onClean();
        }
    }

    @Test
    public void failedConnectionReachesTheListenersErrorSide() throws Exception {
        int port;
        // Binding and then closing a socket leaves a port nobody listens on, so connecting there
        // is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        url = "ws://127.0.0.1:" + port;
        for (String isGlobal : new String[] {null, "false"}) {
            WebSocketModule page = page(isGlobal);
            BlockingQueue<String> events = listen(page);
            assertEquals(OK, open(page));
            // The error side carries code 1 as a number, unlike the string "1" of OPEN_FIRST, and
            // a Closed event follows.
            assertEquals("{\"status\":false} {\"code\":1,\"msg\":\"Connection refused\"} false", next(events));
            assertEquals(CLOSED, next(events));
        }
    }

    @Test
    public void globalConnectionIsSharedByEveryPageAndSurvivesClean() throws Exception {
        WebSocketModule opener = page(null);
        // The opener uses the default setting and the listener uses "true". The listener receiving
        // Connected from the opener's open shows they share one connection.
        WebSocketModule listener = page("true");
        BlockingQueue<String> openerEvents = listen(opener);
        BlockingQueue<String> listenerEvents = listen(listener);

        open(opener);
        assertEquals(CONNECTED, next(listenerEvents));
        // Cleaning the opener leaves the global connection up, so the listener can still send
        // through it.
        opener.onClean();
        assertEquals(OK, send(listener, "{\"data\":\"shared\"}"));
        assertEquals(returnData("shared"), next(listenerEvents));
        assertEquals(OK, close(opener));
        assertEquals(CLOSED, next(listenerEvents));
        // Only the later-registered listener gets events; the opener's queue stays empty.
        assertTrue(openerEvents.isEmpty());
    }

    @Test
    public void perPageConnectionsAreApartAndCleanClosesThem() throws Exception {
        WebSocketModule first = page("false");
        WebSocketModule second = page("false");
        BlockingQueue<String> firstEvents = listen(first);
        BlockingQueue<String> secondEvents = listen(second);

        open(first);
        assertEquals(CONNECTED, next(firstEvents));
        // The second page has no connection of its own, so its send is refused while the first
        // page's connection is open.
        assertEquals(OPEN_FIRST, send(second, "{\"data\":\"x\"}"));
        assertEquals(OK, send(first, "{\"data\":\"mine\"}"));
        assertEquals(returnData("mine"), next(firstEvents));

        // Cleaning the first page closes its connection; the server records the close and the
        // second page gets no event.
        first.onClean();
        assertEquals(OPEN_FIRST, send(first, "{\"data\":\"x\"}"));
        assertNotNull("the page's connection stays open", serverCloses.poll(10, TimeUnit.SECONDS));
        assertTrue(secondEvents.isEmpty());
    }
}
