/*
 * Checks WebSocketService against a plain loopback ServerSocket that plays the remote end.
 * Robolectric starts the service before each test, and the service is pointed at the socket with a
 * link of host, port, room and user separated by slashes. The service must first send a JSON open
 * line and then carry newline-ended lines both ways. The listener turns each callback into a
 * string in a blocking queue, so tests can wait for callbacks and compare them in order, while
 * getState and end of stream at the peer show when the channel closes.
 */
package garleno.services;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import garleno.interfaces.WebsocketInterf;
import garleno.services.WebSocketService.WebSocketConnectionState;

@RunWith(RobolectricTestRunner.class)
public class WebSocketServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A blocking queue lets a test wait up to a timeout for a callback with poll instead of
     * assuming it has already come; poll returns null if none arrives.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final WebsocketInterf listener = new WebsocketInterf() {
        @Override
        public void onOpen() {
            events.add("open");
        }

        @Override
        public void onMessage(String message) {
            events.add("message " + message);
        }

        @Override
        public void onClose() {
            events.add("close");
        }

        @Override
        public void onError(Exception ex) {
            events.add("error " + ex);
        }
    };
    private ServiceController<WebSocketService> controller;
    private WebSocketService service;
    private ServerSocket server;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1);
        service = controller.get();
        // Port 0 takes any free port on the loopback address, which the tests then put into the
        // link.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // A service that never connects makes accept throw after five seconds instead of hanging
        // the test.
        server.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * The one-element array hands the accepted socket back to the caller while the method returns
     * the reader. The first line must name room1 and user7 taken from the link.
     */
    private BufferedReader accept(Socket[] peer) throws Exception {
        service.startConnect("127.0.0.1/" + server.getLocalPort() + "/room1/user7");
        peer[0] = server.accept();
        // readLine then fails after five seconds instead of blocking forever when the service
        // sends nothing.
        peer[0].setSoTimeout(5000);
        BufferedReader in = new BufferedReader(
                new InputStreamReader(peer[0].getInputStream(), StandardCharsets.UTF_8));
        assertEquals("{\"r\":\"room1\",\"u\":\"user7\",\"t\":\"open\"}", in.readLine());
        return in;
    }

    /**
     * The listener has to be set before startConnect, otherwise the open callback awaited below is
     * never recorded.
     */
    private BufferedReader connect(Socket[] peer) throws Exception {
        service.setWebsocketInterf(listener);
        BufferedReader in = accept(peer);
        assertEquals("open", events.poll(5, SECONDS));
        assertEquals(WebSocketConnectionState.CONNECTED, service.getState());
        return in;
    }

    /**
     * The newline ends one message, since each line read on the other side is one message.
     */
    private static void send(Socket peer, String line) throws Exception {
        OutputStream out = peer.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Checks up to 500 times at 10 ms intervals, about five seconds, then asserts, so a state
     * never reached fails showing the actual state.
     */
    private void waitForState(WebSocketConnectionState state) throws InterruptedException {
        for (int i = 0; i < 500 && service.getState() != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, service.getState());
    }

    /**
     * After the service sends a message whose type is bye, the listener gets close, the state is
     * CLOSED and the peer reads end of stream.
     */
    @Test
    public void channelCarriesLinesBothWaysAndClosesAfterBye() throws Exception {
        Socket[] peer = new Socket[1];
        BufferedReader in = connect(peer);

        send(peer[0], "hello");
        assertEquals("message hello", events.poll(5, SECONDS));
        service.sendMessage("ping");
        assertEquals("ping", in.readLine());

        String bye = "{\"r\":\"room1\",\"u\":\"user7\",\"message\":{\"type\":\"bye\"}}";
        service.sendMessage(bye);
        assertEquals(bye, in.readLine());
        assertEquals("close", events.poll(5, SECONDS));
        assertEquals(WebSocketConnectionState.CLOSED, service.getState());
        assertNull(in.readLine());
    }

    /**
     * With the listener removed, the check broadcast must make the service drop the channel.
     */
    @Test
    public void checkBroadcastClosesChannelWhoseListenerIsGone() throws Exception {
        Socket[] peer = new Socket[1];
        BufferedReader in = connect(peer);
        service.setWebsocketInterf(null);

        app.sendBroadcast(new Intent(WebSocketService.CHECK_ACTION));
        // Runs the main-looper work the broadcast queued, including anything posted up to two
        // seconds ahead.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertNull(in.readLine());
        waitForState(WebSocketConnectionState.CLOSED);
    }

    @Test
    public void channelClosesWithoutListenerWhenPeerClosesAndWithService() throws Exception {
        Socket[] peer = new Socket[1];
        // No listener is set yet, so after the open line the service closes the channel and the
        // peer reads end of stream.
        assertNull(accept(peer).readLine());
        waitForState(WebSocketConnectionState.CLOSED);

        // Reuses the array, replacing the first, already closed socket; closing the peer must
        // reach the listener as close.
        connect(peer);
        peer[0].close();
        assertEquals("close", events.poll(5, SECONDS));
        assertEquals(WebSocketConnectionState.CLOSED, service.getState());

        // onClose clears the listener after calling it, so another service takes the last channel
        controller = Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1);
        service = controller.get();
        BufferedReader in = connect(peer);
        // Destroying the service must close its channel, which the peer sees as end of stream.
        controller.destroy();
        assertNull(in.readLine());
    }

    @Test
    public void badLinksConnectNowhere() throws Exception {
        service.setWebsocketInterf(listener);
        // A port that is not a number connects nowhere and must end CLOSED, with the sockettimeout
        // broadcast as the first broadcast the application sent.
        service.startConnect("127.0.0.1/port/room1/user7");
        waitForState(WebSocketConnectionState.CLOSED);
        assertEquals("com.garleno.sockettimeout", shadowOf(app).getBroadcastIntents().get(0).getAction());

        service.setWebsocketInterf(listener);
        service.startConnect("/" + server.getLocalPort() + "/room1/user7");
        // A shorter timeout keeps the check that nothing connects to half a second.
        server.setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, server::accept);
        // The listener also gets no callback for the link with an empty host.
        assertNull(events.poll(100, MILLISECONDS));
    }
}
