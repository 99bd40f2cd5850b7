package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the push server (it cannot be had here): keeps device registrations (token, alias,
 * tags, badge, received notifications) and answers the /api calls of the push library, each of
 * which must carry the client key and an HMAC-SHA1 signature of method, host, path and body made
 * with the client secret. Listens on 127.0.0.1 only.
 */
public class PushServerStub {
    public static class Device {
        public String token, alias, name, udid;
        public long id;
        public int badge;
        public List<String> tags = new ArrayList<>();
        public List<String> received = new ArrayList<>();
    }

    public final Map<String, Device> devices = new LinkedHashMap<>();
    /** the tags that exist on the server */
    public final List<String> tags = new ArrayList<>(List.of("all", "agents"));
    private final String clientKey;
    /** the client secret requests must be signed with; a test may rotate it */
    public String secret;
    private final HttpServer server;
    private long nextId = 1;

    public PushServerStub(int port, String clientKey, String secret) throws IOException {
        this.clientKey = clientKey;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(Http.body(ex), StandardCharsets.UTF_8);
            synchronized (this) {
                if (!signed(ex, body)) {
                    Http.reply(ex, 401, "application/json", "{\"error\":\"signature\"}");
                    return;
                }
                route(ex, ex.getRequestMethod(), ex.getRequestURI().getRawPath(), body);
            }
        } catch (RuntimeException e) {
            Http.reply(ex, 400, "application/json", "{\"error\":\"" + e + "\"}");
        }
    }

    private boolean signed(HttpExchange ex, String body) {
        Map<String, String> query = Http.fields(ex, new byte[0]);
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String text = ex.getRequestMethod() + "\n" + host + "\n" + ex.getRequestURI().getRawPath() + "\n" + body;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String hex = Http.hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            return clientKey.equals(query.get("clientkey")) && hex.equals(query.get("signature"));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private void route(HttpExchange ex, String method, String path, String body) throws IOException {
        if (path.equals("/api/tags")) {
            JsonObject reply = new JsonObject();
            reply.add("ok", new Gson().toJsonTree(tags));
            Http.reply(ex, 200, "application/json", reply.toString());
            return;
        }
        String[] parts = path.split("/");
        if (parts.length != 4) {
            Http.reply(ex, 404, null, null);
            return;
        }
        String kind = parts[2];
        String token = java.net.URLDecoder.decode(parts[3], StandardCharsets.UTF_8);
        if (kind.equals("device_tokens") && method.equals("PUT")) {
            JsonObject registration = new Gson().fromJson(body, JsonObject.class);
            Device device = devices.computeIfAbsent(token, t -> new Device());
            if (device.token == null) {
                device.token = token;
                device.id = nextId++;
            }
            device.alias = registration.has("alias") ? registration.get("alias").getAsString() : null;
            device.name = registration.has("name") ? registration.get("name").getAsString() : null;
            device.udid = registration.has("udid") ? registration.get("udid").getAsString() : null;
            device.tags.clear();
            JsonArray subscribed = new JsonArray();
            JsonArray deprecated = new JsonArray();
            if (registration.has("tags")) {
                for (JsonElement tag : registration.getAsJsonArray("tags")) {
                    device.tags.add(tag.getAsString());
                    (tags.contains(tag.getAsString()) ? subscribed : deprecated).add(tag.getAsString());
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("subscribed_to", subscribed);
            reply.add("deprecated_tags", deprecated);
            reply.addProperty("device_id", device.id);
            Http.reply(ex, 200, "application/json", reply.toString());
            return;
        }
        Device device = devices.get(token);
        if (device == null) {
            Http.reply(ex, 404, "application/json", "{\"error\":\"unknown device\"}");
        } else if (kind.equals("device_tokens") && method.equals("DELETE")) {
            devices.remove(token);
            Http.reply(ex, 200, "application/json", "{\"ok\":\"deleted\"}");
        } else if (kind.equals("ping")) {
            Http.reply(ex, 200, "application/json", "{\"ok\":\"pong\"}");
        } else if (kind.equals("badge") && method.equals("GET")) {
            Http.reply(ex, 200, "application/json", "{\"ok\":" + device.badge + "}");
        } else if (kind.equals("badge") && method.equals("PUT")) {
            device.badge = new Gson().fromJson(body, JsonObject.class).get("count").getAsInt();
            Http.reply(ex, 200, "application/json", "{\"ok\":" + device.badge + "}");
        } else if (kind.equals("reset_badge")) {
            device.badge = 0;
            Http.reply(ex, 200, "application/json", "{\"ok\":0}");
        } else if (kind.equals("receive") && method.equals("POST")) {
            JsonObject receipt = new Gson().fromJson(body, JsonObject.class);
            device.received.add(receipt.get("id").getAsString() + " " + receipt.get("state").getAsString());
            Http.reply(ex, 200, "application/json", "{\"ok\":\"received\"}");
        } else {
            Http.reply(ex, 404, null, null);
        }
    }
}
