/*
 * Stand-in for the app's own backend, which is not part of this repository: a small HTTP server
 * that takes the study timer's heartbeat (a JSON POST with sessionId and key), checks the key it
 * was started with, keeps each session's last beat and answers 200, or 403 for a wrong key.
 *
 * Run: java stubs/HeartbeatServer.java <port> <key>   (binds 127.0.0.1)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeartbeatServer {

    private final HttpServer server;
    private final Map<String, String> lastBeats = new ConcurrentHashMap<>();

    public HeartbeatServer(int port, String key) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                code = key.equals(field(body, "key")) ? 200 : 403;
                if (code == 200) lastBeats.put(field(body, "sessionId"), body);
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
    }

    /** The port the server listens on (useful when started on port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The last accepted beat of a session, as its JSON body, or null. */
    public String lastBeat(String sessionId) {
        return lastBeats.get(sessionId);
    }

    public void stop() {
        server.stop(0);
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    public static void main(String[] args) throws IOException {
        HeartbeatServer s = new HeartbeatServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Heartbeat stand-in listening on 127.0.0.1:" + s.port());
    }
}
