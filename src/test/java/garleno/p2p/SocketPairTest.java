/*
 * Exercises ServerSocketClient and SocketClient over loopback TCP on port 12345, with a plain
 * java.net Socket playing whichever side is not under test. It checks four things: both split a
 * byte stream into whole JSON objects wherever the writes break; the server turns non-JSON text
 * into a resendoffer message; comeonbaby and ohnobaby reach the listener; and a closed or reset
 * connection leaves each side able to accept or make a new one. Each test registers its own
 * queue-backed observer in setUp and removes it in tearDown, so an earlier test's observer never
 * receives later messages.
 */
package garleno.p2p;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** ServerSocketClient and SocketClient on this machine, port 12345. */
@RunWith(RobolectricTestRunner.class)
public class SocketPairTest {

    /**
     * Every message the server hands to observers lands here; tests poll with a timeout, so a
     * missing message fails the test instead of hanging it.
     */
    private final BlockingQueue<String> serverGot = new LinkedBlockingQueue<>();
    private final EventObserver serverObserver = serverGot::add;
    private ServerSocketClient server;

    /**
     * Keeps the two callbacks in separate queues, so a test can wait for each kind on its own.
     */
    private static class Listener implements OnConnectListerner {
        final BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> calls = new LinkedBlockingQueue<>();

        @Override
        public void onRusultCallBack(boolean isOk) {
            results.add(isOk);
        }

        @Override
        public void onConnectToCall(boolean isOn) {
            calls.add(isOn);
        }
    }

    @Before
    public void setUp() {
        server = ServerSocketClient.getInstant();
        server.registerObserver(serverObserver);
        // Points SocketClient at loopback before any test connects.
        SocketClient.initIpAddress("127.0.0.1");
    }

    @After
    public void tearDown() {
        server.removeObserver(serverObserver);
    }

    private static void bytes(OutputStream out, String text) throws Exception {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void fromServer(String text) throws Exception {
        // Writes straight into the server's accepted channel, bypassing sendData, so one JSON
        // object can be split over several writes.
        ServerSocketClient.client.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void serverHandsClientTextToObserversAndSendsToClient() throws Exception {
        // Drops any client left over from another test, so the data sent next has to wait for the
        // new connection below.
        server.closeClient();
        // Sent while no client is connected; the first read on the new socket must return it, so
        // the server keeps it until a client arrives.
        server.sendData(new JSONObject().put("type", "early"));
        try (Socket client = new Socket("127.0.0.1", 12345)) {
            client.setSoTimeout(5000);
            InputStream in = client.getInputStream();
            byte[] buffer = new byte[64];
            int count = in.read(buffer);
            assertEquals("{\"type\":\"early\"}", new String(buffer, 0, count, StandardCharsets.UTF_8));

            OutputStream out = client.getOutputStream();
            bytes(out, "{\"type\":\"offer\"}");
            assertEquals("{\"type\":\"offer\"}", serverGot.poll(5, SECONDS));
            // Text that is not JSON reaches observers as {"type":"resendoffer"}.
            bytes(out, "hello");
            assertEquals("{\"type\":\"resendoffer\"}", serverGot.poll(5, SECONDS));
            // Half an object yields nothing for 300 ms; the rest, carrying a 6 KiB sdp, completes
            // it, and the second object in the same write is delivered as a separate message.
            bytes(out, "{\"type\":");
            assertNull(serverGot.poll(300, MILLISECONDS));
            String sdp = "x".repeat(6 * 1024);
            bytes(out, "\"offer\",\"sdp\":\"" + sdp + "\"}{\"a\":{\"b\":1}}");
            assertEquals("{\"type\":\"offer\",\"sdp\":\"" + sdp + "\"}", serverGot.poll(5, SECONDS));
            assertEquals("{\"a\":{\"b\":1}}", serverGot.poll(5, SECONDS));

            server.sendData(new JSONObject().put("type", "answer"));
            count = in.read(buffer);
            assertEquals("{\"type\":\"answer\"}", new String(buffer, 0, count, StandardCharsets.UTF_8));

            // closeClient ends the stream, so the client reads -1.
            server.closeClient();
            assertEquals(-1, in.read());
        }

        // A connection reset with SO_LINGER 0, after the 200 ms the server needs to accept it,
        // must not stop the server from accepting and reading the next client.
        Socket reset = new Socket("127.0.0.1", 12345);
        Thread.sleep(200);
        reset.setSoLinger(true, 0);
        reset.close();
        try (Socket next = new Socket("127.0.0.1", 12345)) {
            bytes(next.getOutputStream(), "{\"type\":\"offer\"}");
            assertEquals("{\"type\":\"offer\"}", serverGot.poll(5, SECONDS));
        }
    }

    @Test
    public void socketClientConnectsSendsAndReceives() throws Exception {
        BlockingQueue<String> clientGot = new LinkedBlockingQueue<>();
        Listener listener = new Listener();
        SocketClient client = SocketClient.getInstant();
        client.registerObserver(clientGot::add);
        // Sent before connectServer, yet it must still reach the server once connected, so the
        // client holds it until then.
        client.sendMsg(new JSONObject().put("type", "offer"));
        Thread.sleep(300);
        client.connectServer(listener);
        // connectServer reports success through onRusultCallBack(true).
        assertEquals(true, listener.results.poll(5, SECONDS));
        assertEquals("{\"type\":\"offer\"}", serverGot.poll(5, SECONDS));
        server.sendData(new JSONObject().put("type", "answer"));
        assertEquals("{\"type\":\"answer\"}", clientGot.poll(5, SECONDS));

        // The client side gets the same framing checks: a split object is held until it is
        // complete, and a "}" inside a string value, as in c, does not end the object.
        fromServer("{\"type\":");
        assertNull(clientGot.poll(300, MILLISECONDS));
        fromServer("\"candidate\"}");
        assertEquals("{\"type\":\"candidate\"}", clientGot.poll(5, SECONDS));
        fromServer("{\"a\":{\"b\":1}");
        assertNull(clientGot.poll(300, MILLISECONDS));
        fromServer(",\"c\":\"}\"}{\"d\":2}");
        assertEquals("{\"a\":{\"b\":1},\"c\":\"}\"}", clientGot.poll(5, SECONDS));
        assertEquals("{\"d\":2}", clientGot.poll(5, SECONDS));
        fromServer("{\"type\":\"comeonbaby\"}");
        assertEquals(true, listener.calls.poll(5, SECONDS));
        fromServer("{\"type\":\"ohnobaby\"}");
        assertEquals(false, listener.calls.poll(5, SECONDS));

        // After the server closes the connection, the client's thread must stay idle, using under
        // 100 ms of CPU time (100_000_000 ns) over 300 ms.
        server.closeClient();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        Thread.sleep(100);
        long cpu = threads.getThreadCpuTime(client.myThread.getId());
        Thread.sleep(300);
        assertTrue(threads.getThreadCpuTime(client.myThread.getId()) - cpu < 100_000_000L);
        // closeSocketChannel must end the reader thread within 5 s, and getInstant then returns a
        // new client that can connect again.
        client.closeSocketChannel();
        client.myThread.join(5000);
        assertFalse(client.myThread.isAlive());
        SocketClient next = SocketClient.getInstant();
        assertNotSame(client, next);
        Listener nextListener = new Listener();
        next.connectServer(nextListener);
        assertEquals(true, nextListener.results.poll(5, SECONDS));
        next.closeSocketChannel();

        // getString decodes UTF-8, and bytes that are not valid UTF-8 give an empty string instead
        // of replacement characters.
        assertEquals("开门", SocketClient.getString(ByteBuffer.wrap("开门".getBytes(StandardCharsets.UTF_8))));
        assertEquals("", SocketClient.getString(ByteBuffer.wrap(new byte[] {(byte) 0xff})));
    }

    @Test
    public void socketClientWritesLargeMessageWhole() throws Exception {
        // A server socket on a free port that is not read until after the send, so the 8 MiB sdp
        // (8 << 20 = 8,388,608 characters) cannot leave in one write and the client has to keep
        // writing the rest.
        try (ServerSocket quiet = new ServerSocket(0)) {
            // port is static, so the finally block sets it back to 12345 for the other tests.
            SocketClient.port = quiet.getLocalPort();
            SocketClient client = SocketClient.getInstant();
            Listener listener = new Listener();
            client.connectServer(listener);
            assertEquals(true, listener.results.poll(5, SECONDS));
            String text = new JSONObject().put("sdp", "x".repeat(8 << 20)).toString();
            client.sendMsg(new JSONObject(text));
            Thread.sleep(300);

            try (Socket peer = quiet.accept()) {
                peer.setSoTimeout(5000);
                // Each x and each JSON character here is one UTF-8 byte, so the expected byte
                // count equals the text length.
                byte[] got = new byte[text.length()];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertEquals(text, new String(got, StandardCharsets.UTF_8));
            }
            client.closeSocketChannel();
        } finally {
            SocketClient.port = 12345;
        }
    }
}
