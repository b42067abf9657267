/*
 * Runs ManagedHttpClient, a singleton, against a JDK HttpServer on the loopback address at a free
 * port. Before each test the server starts and the test takes the client's instance. After each
 * test the client is shut down and its private static instance field is cleared, so no test sees
 * another's hosts, config or counts. The server's one handler echoes the request, fails on demand
 * or answers late. The tests compare response codes (including client codes 10, 11 and 12), the
 * attempt, success and failure counts in HostStats and HicItem, and pool stats with what each case
 * should produce.
 */
package rw.nzeyi.igisoro.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ManagedHttpClient against a JDK server on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class ManagedHttpClientTest {
    /**
     * Started fresh for each test and stopped in stopAll; base holds its actual address.
     */
    private HttpServer server;
    private ExecutorService pool;
    private String base;
    private ManagedHttpClient client;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes the request body (or "hello world"), the user agent, content type and X-A;
        // /404 and /500 answer with that status, /slow answers after 800 ms.
        server.createContext("/", ex -> {
            // An empty request body, as sent by GET and HEAD, makes the handler answer with the
            // fixed text "hello world".
            byte[] in = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.equals("/slow")) {
                // The 800 ms delay outlasts the 300 ms read timeouts set below but not the 5000 ms
                // one.
                try { Thread.sleep(800); } catch (InterruptedException ignored) { }
            }
            byte[] out = in.length > 0 ? in : "hello world".getBytes(StandardCharsets.UTF_8);
            for (String h : new String[] {"User-Agent", "Content-Type", "X-A"})
                ex.getResponseHeaders().add("X-Got-" + h, String.valueOf(ex.getRequestHeaders().getFirst(h)));
            int code = path.equals("/404") ? 404 : path.equals("/500") ? 500 : 200;
            // A length of -1 tells the JDK server that no body follows, which HEAD needs. Any
            // other method gets the exact byte count.
            ex.sendResponseHeaders(code, ex.getRequestMethod().equals("HEAD") ? -1 : out.length);
            if (!ex.getRequestMethod().equals("HEAD")) ex.getResponseBody().write(out);
            ex.close();
        });
        // A cached pool lets the handler serve a new request while a /slow one is still sleeping,
        // which the busy-route test needs.
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        client = ManagedHttpClient.instance();
    }

    @After
    public void stopAll() throws Exception {
        // Shutting down first closes the pool; clearing the field then forces instance() to build
        // a new client.
        client.shutdown();
        // The next test starts from a fresh singleton.
        Field instance = ManagedHttpClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.stop(0);
        pool.shutdownNow();
    }

    private static String body(HttpResponse r) {
        return new String(r.getResponseData(), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** attempts/successes/failures */
    private static String asf(HicItem item) {
        return item.getTotalAttempt() + "/" + item.getSuccess() + "/" + item.getFailure();
    }

    @Test
    public void callerGetsStatusHeadersAndBodyFromEachCall() {
        assertTrue(client.hostSetup(base, HostConfig.copyDefault().setUserAgent("Igisoro/1")));
        Map<String, String> hd = Collections.singletonMap("X-A", "a1");
        String url = base + "/x";

        // The last argument caps the body length: with 5, the 11-byte "hello world" comes back as
        // "hello", and the streamed get with 4 writes "hell".
        HttpResponse r = client.get(url, 1, hd, 100);
        assertTrue(r.isSuccess());
        assertEquals(200, (int) r.getResponseCode());
        assertEquals("hello world", body(r));
        assertEquals("Igisoro/1", r.getResponseHeaders().get("X-got-user-agent"));
        assertEquals("a1", r.getResponseHeaders().get("X-got-x-a"));
        assertEquals("hello", body(client.get(url, 1, 5)));

        // Each post overload (byte array, String or InputStream body, with extra headers or with a
        // content type) must deliver the same body, and those headers, to the server.
        r = client.post(url, 1, hd, bytes("b"), 100);
        assertEquals("b a1", body(r) + " " + r.getResponseHeaders().get("X-got-x-a"));
        r = client.post(url, 1, hd, "s", 100);
        assertEquals("s a1", body(r) + " " + r.getResponseHeaders().get("X-got-x-a"));
        r = client.post(url, 1, hd, new ByteArrayInputStream(bytes("i")), 100);
        assertEquals("i a1", body(r) + " " + r.getResponseHeaders().get("X-got-x-a"));
        r = client.post(url, 1, "application/json", bytes("[1]"), 100);
        assertEquals("[1] application/json", body(r) + " " + r.getResponseHeaders().get("X-got-content-type"));
        r = client.post(url, 1, "text/csv", "a,b", 100);
        assertEquals("a,b text/csv", body(r) + " " + r.getResponseHeaders().get("X-got-content-type"));
        r = client.post(url, 1, "image/png", new ByteArrayInputStream(bytes("png")), 100);
        assertEquals("png image/png", body(r) + " " + r.getResponseHeaders().get("X-got-content-type"));

        // Stream variants: the body goes to the caller's stream, cut at Content-Length or the limit.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(client.post(url, "text/plain", bytes("sb"), out).isSuccess());
        assertEquals("sb", out.toString());
        out = new ByteArrayOutputStream();
        // With an output stream given, the body goes there and the response keeps no data of its
        // own.
        assertNull(client.post(url, "text/plain", "ss", out).getResponseData());
        assertEquals("ss", out.toString());
        out = new ByteArrayOutputStream();
        client.post(url, "text/plain", new ByteArrayInputStream(bytes("si")), out);
        assertEquals("si", out.toString());
        out = new ByteArrayOutputStream();
        assertTrue(client.get(url, out, 4).isSuccess());
        assertEquals("hell", out.toString());

        r = client.head(url, hd);
        assertTrue(r.isSuccess());
        assertEquals(200, (int) r.getResponseCode());
        assertEquals("a1", r.getResponseHeaders().get("X-got-x-a"));
        // HEAD gets the status and headers but no body.
        assertNull(r.getResponseData());
    }

    /** "hello", then the stream fails as a dropped connection does. */
    private static InputStream cutAfterHello() {
        // SequenceInputStream hands out the five bytes of "hello" and then hits the second stream,
        // which throws on its first read.
        return new SequenceInputStream(new ByteArrayInputStream(bytes("hello")), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Connection reset");
            }
        });
    }

    @Test
    public void bodyCutShortIsAFailureNotAShorterBody() {
        // read gives null instead of the 5 bytes it got, and copy throws instead of stopping, so a
        // cut body is never mistaken for a whole one.
        assertNull(HttpResponse.read(cutAfterHello(), 100));
        assertThrows(IOException.class, () -> HttpResponse.copy(cutAfterHello(), 100, new ByteArrayOutputStream()));
    }

    @Test
    public void statsTimeEachPhaseOnceAndKeepTheShortest() {
        RequestStats request = new RequestStats();
        request.onStart(1000);
        request.onConnectAttempt(1200);
        request.onSendRequest(1500);
        request.onResponseReceived(2500);
        // The response time runs from start to response received, 2500 - 1000 = 1000; the connect
        // and send times do not change it.
        assertEquals(1000, request.getResponseTime());

        HicItem item = new HicItem(5000);
        for (long time : new long[] {300, 200, 400}) {
            item.onAttempt();
            item.onSuccess(0, time);
        }
        // The three successes take 300, 200 and 400 ms, and the shortest, 200, is kept.
        assertEquals(200, item.getMinTime());
    }

    @Test
    public void errorStatusComesBackUnsuccessfulAndCountsAsAnswered() {
        HttpResponse r = client.get(base + "/404", 1, 100);
        assertFalse(r.isSuccess());
        assertEquals(404, (int) r.getResponseCode());
        // The server sends "hello world" with the 404, but an unsuccessful response carries no
        // data.
        assertNull(r.getResponseData());
        r = client.head(base + "/500", null);
        assertFalse(r.isSuccess());
        assertEquals(500, (int) r.getResponseCode());
        r = client.post(base + "/500", 1, "text/plain", "x", 100);
        assertEquals(500, (int) r.getResponseCode());

        HostStats stats = client.getHostStats(base);
        // The server answered all three requests, so each counts as a success even though its
        // status is an error. The two requests of type 1 and the HEAD, counted under type 0, make
        // up the three.
        assertEquals("3/3/0", asf(stats.getOverallRequest()));
        assertEquals("2/2/0", asf(stats.getOverallRequestPerType().get(1)));
        assertEquals("1/1/0", asf(stats.getOverallRequestPerType().get(0)));
    }

    @Test
    public void unreachablePortGivesCode11AndConnectFailures() throws Exception {
        int port;
        // Binding port 0 and then closing the socket leaves a port with no listener, so connecting
        // to it is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + port;
        HttpResponse r = client.get(dead + "/x", 3, 100);
        assertFalse(r.isSuccess());
        assertEquals(HttpResponse.ERROR_CONNECT_TIMEOUT, (int) r.getResponseCode());
        assertEquals(11, (int) client.head(dead + "/x", null).getResponseCode());

        HostStats stats = client.getHostStats(dead);
        // Both requests got a connection from the pool but failed to connect, and none reached the
        // socket stage. The get was of type 3, and its last status is CONNECT_FAILED.
        assertEquals("2/2/0", asf(stats.getConnReq()));
        assertEquals("2/0/2", asf(stats.getConnectAttempt()));
        assertEquals("0/0/0", asf(stats.getSocketRequest()));
        assertEquals("2/0/2", asf(stats.getOverallRequest()));
        assertEquals("1/0/1", asf(stats.getOverallRequestPerType().get(3)));
        assertEquals(HttpState.CONNECT_FAILED, stats.getLastRequestPerType().get(3).getStatus());
    }

    @Test
    public void readTimeoutOfATypeGivesCode12AndSocketFailure() {
        // The host waits 5000 ms for a reply, but requests of type 7 wait only 300 ms. This host
        // is set up by name and port instead of by URL.
        HostConfig config = HostConfig.copyDefault().setSocketTimeout(5000)
                .setSocketTimeoutPerType(Collections.singletonMap(7, 300));
        assertTrue(client.hostSetup("127.0.0.1", server.getAddress().getPort(), config));

        HttpResponse r = client.get(base + "/slow", 7, 100);
        assertFalse(r.isSuccess());
        // The 800 ms server delay exceeds type 7's 300 ms, so the client gives up with code 12.
        assertEquals(HttpResponse.ERROR_REQUEST_TIMEOUT, (int) r.getResponseCode());
        // Type 1 has no per-type timeout, so the host's 5000 ms applies.
        assertEquals("hello world", body(client.get(base + "/slow", 1, 100)));

        HostStats stats = client.getHostStats(base);
        assertEquals("2/2/0", asf(stats.getConnectAttempt()));
        // Both requests connected; at the socket stage the type 7 request failed and the type 1
        // request succeeded.
        assertEquals("2/1/1", asf(stats.getSocketRequest()));
        assertEquals("1/0/1", asf(stats.getSocketRequestPerType().get(7)));
        assertEquals("1/1/0", asf(stats.getSocketRequestPerType().get(1)));
        assertEquals("1/0/1", asf(stats.getOverallRequestPerType().get(7)));
        assertEquals("2/1/1", asf(stats.getOverallRequest()));
    }

    @Test
    public void busyRouteGivesCode10AndPoolStatsThenShutdownClosesThePool() throws Exception {
        // One connection per route, and at most 200 ms to wait for it, lets a single slow request
        // block the route.
        HostConfig config = HostConfig.copyDefault().setMaxConnectionsPerRoute(1).setConnectionRequestTimeout(200);
        assertTrue(client.hostSetup(base, config));
        final HttpResponse[] slow = new HttpResponse[1];
        // The holder thread keeps the only connection busy for about 800 ms.
        Thread holder = new Thread(() -> slow[0] = client.get(base + "/slow", 1, 100));
        holder.start();
        // Polls for up to a second until the holder has leased the connection, so the next request
        // is sure to find the route busy.
        for (int i = 0; i < 100 && client.getHostPoolStats(base).getLeased() == 0; i++) Thread.sleep(10);
        assertEquals(1, client.getHostPoolStats(base).getLeased());
        assertEquals(1, client.getHostPoolStats(base).getMax());

        // The route's one connection is still leased, so after 200 ms of waiting the client
        // answers code 10.
        HttpResponse r = client.get(base + "/x", 2, 100);
        assertFalse(r.isSuccess());
        assertEquals(HttpResponse.ERROR_CONNECTION_POOL_TIMEOUT, (int) r.getResponseCode());
        HostStats stats = client.getHostStats(base);
        // Of the two pool requests, the holder's got a connection and this one did not.
        assertEquals("2/1/1", asf(stats.getConnReq()));
        assertEquals("1/0/1", asf(stats.getOverallRequestPerType().get(2)));

        holder.join();
        assertTrue(slow[0].isSuccess());
        // Once the slow request finishes, its connection returns to the pool as available, and
        // shutdown closes it.
        assertEquals(1, client.getPoolStats().getAvailable());
        assertTrue(client.shutdown());
        assertEquals(0, client.getPoolStats().getAvailable());
    }

    @Test
    public void defaultConfigAppliesToHostsNotSetUp() {
        HostConfig config = HostConfig.copyDefault().setUserAgent("Default/2")
                .setMaxConnectionsPerRoute(3).setSocketTimeout(300);
        // The host was never set up with hostSetup, so this config applies to it. The 7 is
        // reported as the whole pool's maximum.
        client.defaultConfig(7, 1000, config);

        HttpResponse r = client.get(base + "/x", 1, 100);
        assertEquals("Default/2", r.getResponseHeaders().get("X-got-user-agent"));
        assertEquals(7, client.getPoolStats().getMax());
        assertEquals(3, client.getHostPoolStats(base).getMax());
        // The default socket timeout of 300 ms is shorter than the server's 800 ms delay, so the
        // request ends with code 12.
        assertEquals(12, (int) client.get(base + "/slow", 1, 100).getResponseCode());
    }
}
