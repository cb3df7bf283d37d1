// Stand-in for the room and signalling server (call.garleno.com), which can't be had here; runs on
// this machine. HTTP POST /{roomId}/{flag}/{device} joins a room, flag 0 as the caller (the door
// station), 1 as the callee (the app); SUCCESS carries the TCP relay's address and a new client
// id. The relay takes one JSON object a line: the first, {"r","u","t":"open"}, puts the connection
// in room r; each later line goes unchanged to the room's other connections.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallServer {

    private static class Room {
        boolean caller;
        boolean callee;
        final List<Socket> connections = new ArrayList<>();
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private final HttpServer http;
    private final ServerSocket relay;
    private int lastClientId;

    public CallServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        relay = new ServerSocket(0, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::join);
        http.start();
        new Thread(this::acceptConnections, "CallServer relay").start();
    }

    /** The address to give as garleno.call.server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() throws IOException {
        http.stop(0);
        relay.close();
    }

    private void join(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body;
        try {
            body = join(path[1], "0".equals(path[2])).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized String join(String roomId, boolean asCaller) throws JSONException {
        Room room = room(roomId);
        String result = "SUCCESS";
        if (asCaller) {
            result = room.caller ? "BUSY" : result;
            room.caller = true;
        } else if (!room.caller) {
            result = "NOROOM";
        } else if (room.callee) {
            result = "FULL";
        } else {
            room.callee = true;
        }
        JSONObject answer = new JSONObject().put("result", result);
        if ("SUCCESS".equals(result)) {
            answer.put("params", new JSONObject()
                    .put("ip", "127.0.0.1")
                    .put("port", relay.getLocalPort())
                    .put("room_id", roomId)
                    .put("client_id", String.valueOf(++lastClientId)));
        }
        return answer.toString();
    }

    private synchronized Room room(String roomId) {
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room();
            rooms.put(roomId, room);
        }
        return room;
    }

    private void acceptConnections() {
        try {
            while (true) {
                final Socket socket = relay.accept();
                new Thread(() -> relayLines(socket), "CallServer connection").start();
            }
        } catch (IOException stopped) {
        }
    }

    private void relayLines(Socket socket) {
        Room room = null;
        try (Socket connection = socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null) {
                return;
            }
            room = room(new JSONObject(line).getString("r"));
            synchronized (this) {
                room.connections.add(connection);
            }
            while ((line = in.readLine()) != null) {
                forward(room, connection, line);
            }
        } catch (IOException | JSONException e) {
        } finally {
            if (room != null) {
                synchronized (this) {
                    room.connections.remove(socket);
                }
            }
        }
    }

    private synchronized void forward(Room room, Socket from, String line) {
        for (Socket other : room.connections) {
            if (other != from) {
                try {
                    OutputStream out = other.getOutputStream();
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException gone) {
                }
            }
        }
    }
}
