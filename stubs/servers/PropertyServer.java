// Stand-in for the property server at the IP that the JavaScript passes, which can't be had here;
// runs on this machine. POST equipment/openDoorByEquipmentId with the form field equipmentId
// opens a door it was started with, and answers why not for any other.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PropertyServer {

    private final Set<String> doors;
    private final HttpServer http;

    public PropertyServer(String... doors) throws IOException {
        this.doors = new HashSet<>(Arrays.asList(doors));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/equipment/openDoorByEquipmentId", this::openDoor);
        http.start();
    }

    /** The address to give as the IP of openNativeVC. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void openDoor(HttpExchange exchange) throws IOException {
        String door = null;
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2 && "equipmentId".equals(pair[0])) {
                door = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            }
        }
        byte[] body;
        try {
            JSONObject answer = doors.contains(door)
                    ? new JSONObject().put("success", "true").put("msg", "door " + door + " opened")
                    : new JSONObject().put("success", "false").put("msg", door == null
                            ? "equipmentId missing" : "unknown door " + door);
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
