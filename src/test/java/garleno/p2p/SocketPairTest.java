package garleno.p2p;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** ServerSocketClient and SocketClient on this machine, port 12345. */
@RunWith(RobolectricTestRunner.class)
public class SocketPairTest {

    private final BlockingQueue<String> serverGot = new LinkedBlockingQueue<>();
    private final EventObserver serverObserver = serverGot::add;
    private ServerSocketClient server;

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
        ServerSocketClient.client.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void serverHandsClientTextToObserversAndSendsToClient() throws Exception {
        try (Socket client = new Socket("127.0.0.1", 12345)) {
            client.setSoTimeout(5000);
            OutputStream out = client.getOutputStream();
            bytes(out, "{\"type\":\"offer\"}");
            assertEquals("{\"type\":\"offer\"}", serverGot.poll(5, SECONDS));
            bytes(out, "hello");
            assertEquals("{\"type\":\"resendoffer\"}", serverGot.poll(5, SECONDS));
            bytes(out, "{\"type\":");
            assertEquals("{\"type\":\"23333\"}", serverGot.poll(5, SECONDS));

            server.sendData(new JSONObject().put("type", "answer"));
            InputStream in = client.getInputStream();
            byte[] buffer = new byte[64];
            int count = in.read(buffer);
            assertEquals("{\"type\":\"answer\"}", new String(buffer, 0, count, StandardCharsets.UTF_8));

            server.closeClient();
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void socketClientConnectsSendsAndReceives() throws Exception {
        BlockingQueue<String> clientGot = new LinkedBlockingQueue<>();
        Listener listener = new Listener();
        SocketClient client = SocketClient.getInstant();
        client.registerObserver(clientGot::add);
        client.connectServer(listener);
        assertEquals(true, listener.results.poll(5, SECONDS));

        client.sendMsg(new JSONObject().put("type", "offer"));
        assertEquals("{\"type\":\"offer\"}", serverGot.poll(5, SECONDS));
        server.sendData(new JSONObject().put("type", "answer"));
        assertEquals("{\"type\":\"answer\"}", clientGot.poll(5, SECONDS));

        fromServer("{\"type\":");
        assertNull(clientGot.poll(300, MILLISECONDS));
        fromServer("\"candidate\"}");
        assertEquals("{\"type\":\"candidate\"}", clientGot.poll(5, SECONDS));
        fromServer("{\"a\":1}{\"b\":2}");
        assertEquals("{\"a\":1}", clientGot.poll(5, SECONDS));
        assertEquals("{\"b\":2}", clientGot.poll(5, SECONDS));
        fromServer("{\"type\":\"comeonbaby\"}");
        assertEquals(true, listener.calls.poll(5, SECONDS));
        fromServer("{\"type\":\"ohnobaby\"}");
        assertEquals(false, listener.calls.poll(5, SECONDS));

        client.closeSocketChannel();
        SocketClient next = SocketClient.getInstant();
        assertNotSame(client, next);
        Listener nextListener = new Listener();
        next.connectServer(nextListener);
        assertEquals(true, nextListener.results.poll(5, SECONDS));
        next.closeSocketChannel();

        assertEquals("开门", SocketClient.getString(ByteBuffer.wrap("开门".getBytes(StandardCharsets.UTF_8))));
        assertEquals("", SocketClient.getString(ByteBuffer.wrap(new byte[] {(byte) 0xff})));
    }
}
