// Stands in for the push-notification backend that mbc_push's NotificationService calls
// (/nj_prs_notification/api/subscribe/{apiAdvance,allInOne,subscribedTopic,updateChannel}):
// topic subscriptions, device channel and permission, kept in memory on 127.0.0.1.
package standin.push;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.LoopbackServer;

/** A small push backend: per app ID, the devices by device token, each with its topics. */
public final class PushBackendStandIn extends LoopbackServer {

    public static final String API_PATH = "/nj_prs_notification/api/subscribe/";

    private static final class Device {
        String deviceUUID;
        String channel;
        String permission;
        String deviceModel;
        String notiChannelName;
        final Set<String> topics = new LinkedHashSet<>();
    }

    /** A 400 answer naming what is wrong. */
    private static final class BadRequest extends Exception {
        BadRequest(String message) {
            super(message);
        }
    }

    /** appID -> deviceToken -> device; guarded by this. */
    private final Map<String, Map<String, Device>> apps = new LinkedHashMap<>();

    public PushBackendStandIn() {
        super("push-backend-stand-in");
    }

    /** Topics held for the app's device token, in subscription order; empty when none. */
    public synchronized List<String> topics(String appId, String deviceToken) {
        Device d = device(appId, deviceToken, false);
        return d == null ? List.of() : List.copyOf(d.topics);
    }

    /** The device's stored channel (from apiAdvance, allInOne or updateChannel), or null. */
    public synchronized String channel(String appId, String deviceToken) {
        Device d = device(appId, deviceToken, false);
        return d == null ? null : d.channel;
    }

    /** The device's stored permission (from updateChannel), or null. */
    public synchronized String permission(String appId, String deviceToken) {
        Device d = device(appId, deviceToken, false);
        return d == null ? null : d.permission;
    }

    /** The device UUID last sent for this app's device token, or null. */
    public synchronized String deviceUuid(String appId, String deviceToken) {
        Device d = device(appId, deviceToken, false);
        return d == null ? null : d.deviceUUID;
    }

    // ---- HTTP ----

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String op = path.startsWith(API_PATH) ? path.substring(API_PATH.length()) : "";
            String method = ex.getRequestMethod();
            boolean get = op.equals("subscribedTopic");
            if (!List.of("apiAdvance", "allInOne", "subscribedTopic", "updateChannel").contains(op)) {
                reply(ex, 404, "Not found: " + path, null);
                return;
            }
            if (!method.equals(get ? "GET" : "POST")) {
                reply(ex, 405, "Method not allowed: " + method, null);
                return;
            }
            Map<String, List<String>> p = parseForm(get ? ex.getRequestURI().getRawQuery() : readBody(ex));
            JsonElement data;
            synchronized (this) {
                switch (op) {
                    case "apiAdvance":
                        data = apiAdvance(p);
                        break;
                    case "allInOne":
                        data = allInOne(p);
                        break;
                    case "subscribedTopic":
                        data = subscribedTopic(p);
                        break;
                    default:
                        data = updateChannel(p);
                }
            }
            reply(ex, 200, "success", data);
        } catch (BadRequest e) {
            reply(ex, 400, e.getMessage(), null);
        } catch (RuntimeException e) {
            reply(ex, 500, "stand-in error: " + e, null);
        }
    }

    private JsonElement apiAdvance(Map<String, List<String>> p) throws BadRequest {
        String appId = require(p, "appID");
        String token = require(p, "deviceToken");
        String oldToken = require(p, "oldDeviceToken");
        String action = require(p, "action");
        String uuid = require(p, "deviceUUID");
        String channel = require(p, "channel");
        if (!action.equals("subscribe") && !action.equals("unsubscribe")) {
            throw new BadRequest("Unknown action: " + action);
        }
        Device d = moveAndGet(appId, oldToken, token);
        d.deviceUUID = uuid;
        d.channel = channel;
        d.deviceModel = optional(p, "deviceModel", d.deviceModel);
        d.notiChannelName = optional(p, "notiChannelName", d.notiChannelName);
        List<String> topics = p.getOrDefault("topicString[]", List.of());
        if (action.equals("subscribe")) {
            d.topics.addAll(topics);
        } else {
            topics.forEach(d.topics::remove);
        }
        return deviceJson(appId, token, d);
    }

    private JsonElement allInOne(Map<String, List<String>> p) throws BadRequest {
        String appId = require(p, "appID");
        String uuid = require(p, "deviceUUID");
        String channel = require(p, "channel");
        String token = require(p, "deviceToken");
        String oldToken = require(p, "oldDeviceToken");
        Device d = moveAndGet(appId, oldToken, token);
        d.deviceUUID = uuid;
        d.channel = channel;
        d.notiChannelName = optional(p, "notiChannelName", d.notiChannelName);
        d.topics.addAll(p.getOrDefault("subscribeList[]", List.of()));
        p.getOrDefault("unSubscribeList[]", List.of()).forEach(d.topics::remove);
        return deviceJson(appId, token, d);
    }

    private JsonElement subscribedTopic(Map<String, List<String>> p) throws BadRequest {
        String appId = require(p, "appID");
        String token = require(p, "deviceToken");
        JsonArray topics = new JsonArray();
        topics(appId, token).forEach(topics::add);
        return topics;
    }

    private JsonElement updateChannel(Map<String, List<String>> p) throws BadRequest {
        String appId = require(p, "appID");
        String token = require(p, "deviceToken");
        String uuid = require(p, "deviceUUID");
        String channel = require(p, "channel");
        String permission = require(p, "permission");
        Device d = device(appId, token, true);
        d.deviceUUID = uuid;
        d.channel = channel;
        d.permission = permission;
        return deviceJson(appId, token, d);
    }

    /** Moves the device held under oldToken (when set and different) to token, merging topics. */
    private Device moveAndGet(String appId, String oldToken, String token) {
        Device d = device(appId, token, true);
        if (!oldToken.isEmpty() && !oldToken.equals(token)) {
            Device old = apps.get(appId).remove(oldToken);
            if (old != null) {
                d.topics.addAll(old.topics);
                if (d.permission == null) {
                    d.permission = old.permission;
                }
            }
        }
        return d;
    }

    private Device device(String appId, String token, boolean create) {
        Map<String, Device> devices = create ? apps.computeIfAbsent(appId, k -> new LinkedHashMap<>()) : apps.get(appId);
        if (devices == null) {
            return null;
        }
        return create ? devices.computeIfAbsent(token, k -> new Device()) : devices.get(token);
    }

    private static JsonObject deviceJson(String appId, String token, Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("appID", appId);
        o.addProperty("deviceToken", token);
        o.addProperty("deviceUUID", d.deviceUUID);
        o.addProperty("channel", d.channel);
        o.addProperty("permission", d.permission);
        JsonArray topics = new JsonArray();
        d.topics.forEach(topics::add);
        o.add("topics", topics);
        return o;
    }

    // ---- helpers ----

    /** The field's first value; an empty string counts as present. */
    private static String require(Map<String, List<String>> p, String name) throws BadRequest {
        List<String> v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw new BadRequest("Missing required field: " + name);
        }
        return v.get(0);
    }

    private static String optional(Map<String, List<String>> p, String name, String fallback) {
        List<String> v = p.get(name);
        return v == null || v.isEmpty() ? fallback : v.get(0);
    }

    /** Answers {"code":status,"message":message,"data":data} with that HTTP status. */
    private static void reply(HttpExchange ex, int status, String message, JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", status);
        o.addProperty("message", message);
        o.add("data", data);
        send(ex, status, "application/json; charset=utf-8", o.toString());
    }
}
