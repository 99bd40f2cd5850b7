package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the sharded upload endpoint (it cannot be had here): over TLS, with a certificate
 * made on this machine by keytool, it hands out session claims, opens upload sessions for tickets
 * the web app stand-in issued, stores chunks by their checked SHA-256, reports missing chunks and
 * assembles a file when its chunks make the SHA-256 it was given. Listens on 127.0.0.1 only.
 */
public class UploadEndpointStub {
    public static final int CHUNK_SIZE = 64 * 1024;
    private static final byte[] TICKET_SECRET = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);

    private final Set<String> claims = new HashSet<>();
    /** token id -> upload key, for tickets the web app issued */
    private final Map<String, String> tickets = new HashMap<>();
    /** session id -> upload key */
    private final Map<String, String> sessions = new HashMap<>();
    public final Map<String, byte[]> chunks = new HashMap<>();
    /** upload key -> the assembled file */
    public final Map<String, byte[]> files = new HashMap<>();
    public int chunkPuts;
    /** once this many chunks were stored, further ones are refused (503), as by an endpoint going down; -1: never */
    public int refuseChunksAfter = -1;
    /** a call refused (503) while set, as "POST /v1/session"; null: none */
    public String refuse;
    private final HttpsServer server;

    public UploadEndpointStub(int port, Path keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Records an upload ticket and returns its HMAC, which the session request must bring back.
     */
    public synchronized String issue(String tokenId, String key, String sessionClaim) {
        tickets.put(tokenId, key);
        return hmac(tokenId + "\n" + key + "\n" + sessionClaim);
    }

    public synchronized boolean isAssembled(String key, String sha) {
        return key != null && files.containsKey(key) && Http.sha256(files.get(key)).equals(sha);
    }

    private static String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(TICKET_SECRET, "HmacSHA256"));
            return Http.hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = Http.body(ex);
            synchronized (this) {
                route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), body);
            }
        } catch (RuntimeException e) {
            Http.reply(ex, 400, "text/plain", e.toString());
        }
    }

    private void route(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if ((method + " " + path).equals(refuse)) {
            Http.reply(ex, 503, null, null);
            return;
        }
        if (path.equals("/v1/session") && method.equals("GET")) {
            String claim = UUID.randomUUID().toString();
            claims.add(claim);
            Http.reply(ex, 200, "application/json", "{\"status\":\"online\",\"session_claim\":\"" + claim + "\",\"claim_ttl\":300}");
            return;
        }
        if (path.equals("/v1/session")) {
            JsonObject request = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            String token = request.get("token_id").getAsString();
            String claim = request.get("session_claim").getAsString();
            String key = tickets.get(token);
            if (key == null || !claims.contains(claim) || !hmac(token + "\n" + key + "\n" + claim).equals(request.get("hmac").getAsString())) {
                Http.reply(ex, 403, null, null);
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, key);
            Http.reply(ex, 200, "application/json", "{\"session_id\":\"" + session + "\",\"ttl\":3600}");
            return;
        }
        if (!sessions.containsKey(String.valueOf(ex.getRequestHeaders().getFirst("x-can-session-id")))) {
            Http.reply(ex, 403, null, null);
            return;
        }
        if (path.equals("/v1/exist")) {
            JsonArray missing = new JsonArray();
            for (JsonElement key : new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class).getAsJsonArray("keys")) {
                if (!chunks.containsKey(key.getAsString())) {
                    missing.add(key.getAsString());
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("missing", missing);
            Http.reply(ex, 200, "application/json", reply.toString());
        } else if (path.startsWith("/v1/chunk/") && method.equals("PUT")) {
            String sha = path.substring("/v1/chunk/".length());
            if (refuseChunksAfter >= 0 && chunkPuts >= refuseChunksAfter) {
                Http.reply(ex, 503, null, null);
                return;
            }
            if (!Http.sha256(body).equals(sha)) {
                Http.reply(ex, 422, null, null);
                return;
            }
            chunks.put(sha, body);
            chunkPuts++;
            ex.getResponseHeaders().set("X-Can-Request-Id", UUID.randomUUID().toString());
            Http.reply(ex, 201, null, null);
        } else if (path.equals("/v1/assemble")) {
            for (JsonElement element : new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonArray.class)) {
                JsonObject item = element.getAsJsonObject();
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                for (JsonElement chunk : item.getAsJsonArray("chunks")) {
                    byte[] data = chunks.get(chunk.getAsString());
                    if (data == null) {
                        Http.reply(ex, 422, null, null);
                        return;
                    }
                    file.write(data);
                }
                if (file.size() != item.get("size").getAsLong() || !Http.sha256(file.toByteArray()).equals(item.get("sha").getAsString())) {
                    Http.reply(ex, 422, null, null);
                    return;
                }
                files.put(item.get("key").getAsString(), file.toByteArray());
            }
            Http.reply(ex, 200, null, null);
        } else {
            Http.reply(ex, 404, null, null);
        }
    }
}
