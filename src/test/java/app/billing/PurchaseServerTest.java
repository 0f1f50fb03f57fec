/*
 * Tests how PurchaseServer fetches the product list against a JDK HttpServer bound to the loopback
 * address on a port the system picks. serve() queues scripted answers and builds a PurchaseServer
 * aimed at that server's /billing path. Each incoming request takes the next answer, and the
 * requests counter shows how many connections the client made. The cases cover retrying dropped
 * connections, reading a body written in delayed pieces, an HTTP error's code and text with no
 * retry, the failure code for a body that is not JSON, and refusing an unknown server type. stop()
 * shuts the server after each test.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fsecure.billing.v3.IabException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class PurchaseServerTest {
    /**
     * Filled by the test thread before the server starts and polled by the server's handler, one
     * entry per request in arrival order. Each entry holds a status Integer, or null, followed by
     * String body parts.
     */
    private final Deque<Object[]> answers = new ArrayDeque<>();
    /**
     * Incremented on the server's handler thread and read by the assertions once the client call
     * has returned.
     */
    private int requests;
    private HttpServer http;

    /**
     * A server that gives the queued answers in turn: {status, body parts...}, the parts sent apart with a
     * moment between them, or a null status to drop the connection.
     */
    private PurchaseServer serve(Object[]... queued) throws IOException {
        answers.addAll(List.of(queued));
        // Port 0 makes the system choose a free port, so the URL at the end of serve() has to read
        // the real port back from the server.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            requests++;
            Object[] answer = answers.poll();
            // A null status closes the exchange before any response headers are sent, which the
            // client sees as a dropped connection.
            if (answer[0] == null) {
                exchange.close();
                return;
            }
            // A response length of 0 selects chunked encoding, so the body can be streamed in
            // parts whose total size is not known in advance.
            exchange.sendResponseHeaders((Integer) answer[0], 0);
            for (int part = 1; part < answer.length; part++) {
                // The pause falls only between parts, after each earlier part has been flushed, so
                // the client receives the body through separate reads.
                if (part > 1) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                exchange.getResponseBody().write(((String) answer[part]).getBytes(StandardCharsets.UTF_8));
                exchange.getResponseBody().flush();
            }
            exchange.close();
        });
        http.start();
        return PurchaseServer.create("http://127.0.0.1:" + http.getAddress().getPort() + "/billing",
                PurchaseServer.PURCHASESERVER_TYPE_APP, "app", null, "device");
    }

    @After
    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private static int failureCode(PurchaseServer server) {
        // fail() throws an AssertionError, which is not an IabException and so escapes the catch;
        // the return after it only satisfies the compiler.
        try {
            server.getSkuList();
            fail("no failure");
            return 0;
        } catch (IabException e) {
            return e.result.code;
        }
    }

    @Test
    public void aBrokenConnectionIsTriedAgain() throws IabException, IOException {
        // the JDK's connection itself sends a dropped GET once more: two drops make one failed attempt
        PurchaseServer server = serve(new Object[] {null, null}, new Object[] {null, null},
                new Object[] {200, "{\"products\":[\"a\",\"b\"]}"});
        assertEquals(List.of("a", "b"), server.getSkuList());
        // Two dropped requests plus the one that succeeded.
        assertEquals(3, requests);
    }

    @Test
    public void aBodyArrivingInPartsIsReadWhole() throws IabException, IOException {
        PurchaseServer server = serve(new Object[] {200, "{\"products\":\n", "[\"a\"]}"});
        assertEquals(List.of("a"), server.getSkuList());
    }

    @Test
    public void anHttpErrorCarriesTheServerTextAndIsNotRetried() throws IOException {
        PurchaseServer server = serve(new Object[] {500, "server down"});
        try {
            server.getSkuList();
            fail("no failure");
        } catch (IabException e) {
            assertEquals(-2001, e.result.code);
            assertEquals("server down", e.result.message);
        }
        assertEquals(1, requests);
    }

    @Test
    public void aBodyThatIsNotJsonFails() throws IOException {
        assertEquals(-2002, failureCode(serve(new Object[] {200, "not json"})));
    }

    @Test(expected = RuntimeException.class)
    public void anUnknownServerTypeIsRefused() {
        PurchaseServer.create("http://127.0.0.1/", 3, null, null, null);
    }
}
