/*
 * Stand-in for the Wi-Fi bridge device that the app manages; it is not the device's firmware.
 * A small HTTP server on 127.0.0.1:8080 that answers the app's /api/ calls from state held in
 * memory, loaded from bridge.json beside this file (networks in range with their keys, the admin
 * password and the LAN config). Started by itself with
 *   mvn -q test-compile exec:java -Dexec.mainClass=bridge.Bridge -Dexec.classpathScope=test
 * and in-process by the tests.
 */
package bridge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Bridge {

    public static final String DATA = "stubs/bridge/bridge.json";
    private static final List<String> SETTINGS_CALLS = Arrays.asList("lanconfig", "setpwd", "reset");

    private final JsonObject start;
    private final Map<String, JsonObject> networks = new LinkedHashMap<>();
    private final Map<String, String> saved = new HashMap<>();
    private final Map<String, String> failed = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private final List<String> calls = new ArrayList<>();
    private String password;
    private JsonObject lan;
    private String joined;
    private HttpServer server;

    public Bridge(JsonObject start) {
        this.start = start;
        password = start.get("password").getAsString();
        lan = start.getAsJsonObject("lan").deepCopy();
        joined = start.has("joined") ? start.get("joined").getAsString() : null;
        for (JsonElement element : start.getAsJsonArray("networks")) {
            JsonObject network = element.getAsJsonObject();
            String ssid = network.get("ssid").getAsString();
            networks.put(ssid, network);
            if (network.has("saved")) {
                saved.put(ssid, network.get("saved").getAsString());
                if (!ssid.equals(joined) && !keyMatches(ssid, saved.get(ssid)))
                    failed.put(ssid, "Wrong password");
            }
        }
    }

    public static Bridge start(String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile))) {
            Bridge bridge = new Bridge(new Gson().fromJson(reader, JsonObject.class));
            bridge.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            bridge.server.createContext("/api/", bridge::handle);
            bridge.server.start();
            return bridge;
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : DATA);
        System.out.println("Bridge stand-in listening on http://127.0.0.1:8080/api/");
    }

    public void stop() {
        server.stop(0);
    }

    /** The calls received so far, each as its path after /api/ and its raw query. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/api/".length());
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
            }
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String session = cookie == null ? null : cookie.replaceAll(".*session=([^;]*).*", "$1");
        JsonObject answer;
        synchronized (this) {
            calls.add(query == null ? call : call + "?" + query);
            if (call.equals("login") && "admin".equals(params.get("username")) && password.equals(params.get("password"))) {
                session = UUID.randomUUID().toString();
                sessions.add(session);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                answer = success();
            } else if (SETTINGS_CALLS.contains(call) && !sessions.contains(session)) {
                answer = error("Not logged in");
            } else {
                answer = answer(call, params, session);
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String call, Map<String, String> params, String session) {
        String ssid = params.get("ssid");
        switch (call) {
            case "list":
                return list();
            case "ping":
                JsonObject ping = success();
                ping.addProperty("accessible", joined != null);
                ping.addProperty("ip", lan.get("bbip").getAsString());
                return ping;
            case "login":
                return error("Wrong password");
            case "logout":
                sessions.remove(session);
                return success();
            case "reboot":
                return success();
            case "lanconfig":
                if ("set".equals(params.get("action"))) {
                    lan.addProperty("bbip", params.get("bbip"));
                    lan.addProperty("start", params.get("dhcp_start"));
                    lan.addProperty("end", params.get("dhcp_end"));
                    return success();
                }
                JsonObject config = success();
                config.add("data", lan.deepCopy());
                return config;
            case "setpwd":
                if (params.get("newpw") == null || params.get("newpw").isEmpty())
                    return error("Missing password");
                password = params.get("newpw");
                return success();
            case "reset":
                password = start.get("password").getAsString();
                lan = start.getAsJsonObject("lan").deepCopy();
                saved.clear();
                failed.clear();
                joined = null;
                return success();
            case "addconnection":
                if (!networks.containsKey(ssid))
                    return error("Unknown network");
                saved.put(ssid, params.getOrDefault("password", ""));
                return join(ssid);
            case "connect":
                if (!saved.containsKey(ssid))
                    return error("Network is not saved");
                return join(ssid);
            case "delconnection":
                if (!saved.containsKey(ssid))
                    return error("Network is not saved");
                saved.remove(ssid);
                failed.remove(ssid);
                if (ssid.equals(joined))
                    joined = null;
                return success();
            default:
                return error("Unknown call " + call);
        }
    }

    private JsonObject join(String ssid) {
        if (keyMatches(ssid, saved.get(ssid))) {
            failed.remove(ssid);
            joined = ssid;
        } else {
            failed.put(ssid, "Wrong password");
            if (ssid.equals(joined))
                joined = null;
        }
        return success();
    }

    private boolean keyMatches(String ssid, String key) {
        JsonObject network = networks.get(ssid);
        return network.get("privacy").getAsString().equalsIgnoreCase("none")
                || network.get("key").getAsString().equals(key);
    }

    private JsonObject list() {
        JsonObject connections = new JsonObject();
        for (JsonObject network : networks.values()) {
            String ssid = network.get("ssid").getAsString();
            JsonObject ap = new JsonObject();
            ap.addProperty("ssid", ssid);
            ap.addProperty("strength", network.get("strength").getAsString());
            ap.addProperty("connected", ssid.equals(joined) ? "C" : failed.containsKey(ssid) ? "F" : "N");
            if (failed.containsKey(ssid))
                ap.addProperty("fail_reason", failed.get(ssid));
            JsonObject connection = new JsonObject();
            connection.addProperty("privacy", network.get("privacy").getAsString());
            if (saved.containsKey(ssid)) {
                JsonObject settings = new JsonObject();
                settings.addProperty("ssid", ssid);
                connection.add("settings", settings);
            }
            connection.add("ap", ap);
            connections.add(network.get("name").getAsString(), connection);
        }
        JsonObject answer = success();
        answer.add("connections", connections);
        return answer;
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "error");
        answer.addProperty("message", message);
        return answer;
    }
}
