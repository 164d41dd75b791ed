// Stands in for the network-log host that keycloak_intune's NetworkLogUtil posts to
// (<LogHostUrl>newApiLog, body {"logs": Base64 of AES/CBC/PKCS5Padding-encrypted JSON list}):
// decrypts and keeps the entries in memory on 127.0.0.1.
package standin.loghost;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.LoopbackServer;

/** Receives encrypted log batches at any path ending in "/newApiLog" and keeps their entries. */
public final class LogHostStandIn extends LoopbackServer {

    /** The log protocol's shared key and IV (16 ASCII bytes each). */
    public static final String KEY = "LogProtocolKey16";
    public static final String IV = "0102030405060708";
    public static final String BASE_PATH = "/api/";

    private final List<Map<String, Object>> entries = new ArrayList<>();

    public LogHostStandIn() {
        super("log-host-stand-in");
    }

    /** "http://127.0.0.1:PORT/api/", with the trailing slash: the config's LogHostUrl. */
    @Override
    public String baseUrl() {
        return super.baseUrl() + BASE_PATH;
    }

    /** Every entry received so far, in arrival order (each a field-name to value map). */
    public synchronized List<Map<String, Object>> entries() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /** The "api" field of each entry received so far, in arrival order. */
    public synchronized List<String> apis() {
        List<String> apis = new ArrayList<>();
        for (Map<String, Object> e : entries) {
            apis.add(e.get("api") == null ? null : String.valueOf(e.get("api")));
        }
        return apis;
    }

    /** Waits until at least count entries have arrived; answers whether they did in time. */
    public synchronized boolean awaitEntries(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (entries.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Reads the app's log protocol: Base64 (line breaks tolerated) of AES/CBC/PKCS5Padding over UTF-8 text. */
    public static String decrypt(String base64) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().endsWith("/newApiLog")) {
            reply(ex, 404, "Not found");
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 405, "Method not allowed");
            return;
        }
        String body = readBody(ex);
        List<Map<String, Object>> received;
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            JsonElement logs = json.get("logs");
            if (logs == null || logs.isJsonNull()) {
                throw new IllegalArgumentException("missing field: logs");
            }
            received = new Gson().fromJson(decrypt(logs.getAsString()),
                    new TypeToken<List<Map<String, Object>>>() { }.getType());
            if (received == null) {
                throw new IllegalArgumentException("empty log list");
            }
        } catch (Exception e) {
            reply(ex, 400, "Bad log batch: " + e.getMessage());
            return;
        }
        synchronized (this) {
            entries.addAll(received);
            notifyAll();
        }
        reply(ex, 200, "success");
    }

    private static void reply(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", status);
        o.addProperty("message", message);
        send(ex, status, "application/json; charset=utf-8", o.toString());
    }
}
