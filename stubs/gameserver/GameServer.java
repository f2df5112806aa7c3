package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's server, which can't be had here: a small HTTP server on localhost for
 * the tests and the README's run. /api/uuid gives each new device (by its posted macId) the next
 * uuid and a known device its own; /api/load and /api/close record the posted uuid; /api/update
 * answers the APK version the server was started with and a download URL on itself. posted(path)
 * gives every body posted to that path.
 */
public class GameServer {

    private final Map<String, List<JSONObject>> posts = new ConcurrentHashMap<>();
    private final Map<String, Integer> m_uuids = new HashMap<>();
    private final HttpServer m_server;

    public GameServer(int port, String apkVersion) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        m_server.createContext("/api/", exchange -> handle(exchange, port, apkVersion));
        m_server.start();
    }

    public List<JSONObject> posted(String path) {
        return posts.getOrDefault(path, List.of());
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange, int port, String apkVersion) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            posts.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(body);
            JSONObject data = new JSONObject();
            if (path.equals("/api/uuid")) {
                synchronized (m_uuids) {
                    data.put("uuid", m_uuids.computeIfAbsent(body.optString("macId"), k -> m_uuids.size() + 1));
                }
            } else if (path.equals("/api/update")) {
                data.put("version", apkVersion).put("url", "http://localhost:" + port + "/game.apk");
            }
            byte[] reply = new JSONObject().put("code", "0").put("msg", "ok").put("data", data).toString()
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }
}
