/*
 * Sends subscription calls to a push-notification backend over OkHttp. Each method builds a fresh
 * client, appends a fixed path to the shared static host and enqueues the request, so the caller's
 * Callback runs on an OkHttp background thread, not on the calling thread. Because host is static,
 * setHost changes the target for all later calls from every instance. Three endpoints take
 * form-encoded POST bodies, while getSubscribedTopic sends a GET with query parameters.
 */
package com.cytevia.mbc.mbc_push.network;

import android.os.Build;


import java.util.List;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class NotificationService {

    private static String host = "http://push-notification.example";
    private static boolean isIgnoreSsl = false;

    /**
     * Requests already built keep their old URL; only calls made after this see the new host.
     */
    public static void setHost(String host, boolean isIgnoreSsl) {
        NotificationService.host = host;
        NotificationService.isIgnoreSsl = isIgnoreSsl;
    }

    /**
     * Builds a new client with default settings on every call, so no connection pool or
     * configuration is shared between requests.
     */
    private static OkHttpClient initClient() {
        return new OkHttpClient.Builder().build();
    }

    public void subscribeNotification(String appId, List<String> topicString, String deviceUuid, String channel, String deviceToken, String oldDeviceToken, String action, Callback callback) {
        OkHttpClient client = initClient();
        String url = host + "/nj_prs_notification/api/subscribe/apiAdvance";

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // A null list sends no topic entries at all; each topic becomes a repeated key, so [a, b]
        // is sent as topicString[]=a and topicString[]=b.
        if (topicString != null) {
            for (String topicStr : topicString) {
                formBodyBuilder.add("topicString[]", topicStr);
            }
        }
        // FormBody.Builder rejects null values, so appId, channel, deviceToken, oldDeviceToken,
        // action and deviceUuid must all be non-null; pass an empty string when there is no old
        // token.
        formBodyBuilder.add("appID", appId);
        formBodyBuilder.add("channel", channel);
        formBodyBuilder.add("deviceToken", deviceToken);
        formBodyBuilder.add("oldDeviceToken", oldDeviceToken);
        formBodyBuilder.add("action", action);
        formBodyBuilder.add("deviceUUID", deviceUuid);
        // Manufacturer and model are joined by one space, e.g. MANUFACTURER "acme" and MODEL "X1"
        // give "acme X1".
        formBodyBuilder.add("deviceModel", Build.MANUFACTURER + " " + android.os.Build.MODEL);
        formBodyBuilder.add("notiChannelName", "Android");
        RequestBody formBody = formBodyBuilder
                .build();
        client.newCall(new Request.Builder().url(url).post(formBody).build()).enqueue(callback);
    }

    public void subscribeAllInOne(String appId, List<String> subscribeList, List<String> unSubscribeList, String deviceUuid, String channel, String deviceToken, String oldDeviceToken, Callback callback) {
        OkHttpClient client = initClient();
        String url = host + "/nj_prs_notification/api/subscribe/allInOne";

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        // Null or empty lists add nothing, so one request can subscribe, unsubscribe, or do both,
        // with topics keyed subscribeList[] and unSubscribeList[].
        if (subscribeList != null && subscribeList.size() > 0) {
            for (String topicStr : subscribeList) {
                formBodyBuilder.add("subscribeList[]", topicStr);
            }
        }

        if (unSubscribeList != null && unSubscribeList.size() > 0) {
            for (String topicStr : unSubscribeList) {
                formBodyBuilder.add("unSubscribeList[]", topicStr);
            }
        }
        formBodyBuilder.add("appID", appId);
        formBodyBuilder.add("deviceUUID", deviceUuid);
        formBodyBuilder.add("channel", channel);
        formBodyBuilder.add("deviceToken", deviceToken);
        formBodyBuilder.add("oldDeviceToken", oldDeviceToken);
        formBodyBuilder.add("notiChannelName", "Android");

        RequestBody formBody = formBodyBuilder
                .build();
        client.newCall(new Request.Builder().url(url).post(formBody).build()).enqueue(callback);
    }

    public void getSubscribedTopic(String deviceToken, String appId, Callback callback) {
        OkHttpClient client = initClient();
        String url = host + "/nj_prs_notification/api/subscribe/subscribedTopic";
        Request getRequest = new Request.Builder().url(url).build();
        // The first Request only parses the URL string; adding the parameters through
        // HttpUrl.Builder percent-encodes appID and deviceToken before the real GET is built.
        HttpUrl.Builder urlBuilder = getRequest.url().newBuilder();
        urlBuilder.addQueryParameter("appID", appId);
        urlBuilder.addQueryParameter("deviceToken", deviceToken);
        Request request = new Request.Builder().url(urlBuilder.build()).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Posts the device's current channel and a permission string, which is passed through as
     * given; the same non-null rule for form values applies here.
     */
    public void updateChannel(String appId, String deviceUuid, String deviceToken, String channel, String permission, Callback callback) {
        OkHttpClient client = initClient();
        String url = host + "/nj_prs_notification/api/subscribe/updateChannel";

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("appID", appId);
        formBodyBuilder.add("deviceToken", deviceToken);
        formBodyBuilder.add("deviceUUID", deviceUuid);
        formBodyBuilder.add("channel", channel);
        formBodyBuilder.add("permission", permission);

        RequestBody formBody = formBodyBuilder
                .build();
        client.newCall(new Request.Builder().url(url).post(formBody).build()).enqueue(callback);
    }
}
