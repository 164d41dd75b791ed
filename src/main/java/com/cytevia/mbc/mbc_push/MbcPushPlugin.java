/*
 * Connects Dart to the device push channel and to the notification backend over the "mbc_push"
 * method channel. onAttachedToEngine creates the channel and makes this object its handler.
 * onMethodCall chooses a device manager on initPush and answers token and channel queries from it.
 * It passes subscription calls to NotificationService, whose OkHttp replies replyCallback turns
 * into results. Broadcasts caught by the receivers from registerMBCReceiver, and clicks handed to
 * dispatcherClickNotificationEvt, go back to Dart as "onNotification" calls on the static channel.
 * registerMBCReceiver uses the static context, so setContext or onAttachedToEngine must set it
 * first.
 */
package com.cytevia.mbc.mbc_push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.cytevia.mbc.mbc_push.core.DeviceFactory;
import com.cytevia.mbc.mbc_push.core.DeviceManager;
import com.cytevia.mbc.mbc_push.core.IGetTokenManager;
import com.cytevia.mbc.mbc_push.core.IManagerInitResult;
import com.cytevia.mbc.mbc_push.network.NotificationService;
import com.cytevia.mbc.mbc_push.push.device.MBCFCMDeviceManager;
import com.cytevia.mbc.mbc_push.receiver.MBCReceiver;
import com.drasato.keycloak_intune.util.SpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The "mbc_push" channel. Static members let MainActivity and the FCM service reach the context,
 * the receivers and the channel without an instance.
 */
public class MbcPushPlugin implements FlutterPlugin, MethodCallHandler {
    /**
     * Null before an engine attaches and after it detaches; sendNotification reads it on each
     * event, so events in those gaps are dropped.
     */
    private static MethodChannel channel;
    /**
     * Every static member reads this one context; onAttachedToEngine fills it only when setContext
     * has not already done so.
     */
    private static Context context;
    /**
     * Both receivers are kept so unRegisterTokenReceiver can unregister the very instances that
     * were registered.
     */
    private static BroadcastReceiver tokenReceiver;
    private static BroadcastReceiver notificationReceiver;

    /**
     * Push-manager and OkHttp callbacks may arrive off the main thread, while Flutter's Result
     * must be answered on the platform thread, so every asynchronous reply is posted through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NotificationService notificationService = new NotificationService();
    /**
     * Null until the first initPush, and replaced on each later one; getDeviceToken and
     * getDeviceChannel read it.
     */
    private DeviceManager deviceManager;

    public static void setContext(Context context) {
        MbcPushPlugin.context = context;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Registers, not exported, the token receiver and the recv/open relay to Dart.
     */
    public static void registerMBCReceiver() {
        tokenReceiver = new MBCReceiver();
        ContextCompat.registerReceiver(context, tokenReceiver, new IntentFilter("com.cytevia.mbc.token.dispatcher"), ContextCompat.RECEIVER_NOT_EXPORTED);

        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dart gets the intent's "type" extra, not its action, so a recv broadcast and an
                // open broadcast differ only by that extra.
                sendNotification(intent.getStringExtra("type"), intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.cytevia.mbc.notification.recv");
        // One receiver serves both actions.
        filter.addAction("com.cytevia.mbc.notification.open");
        ContextCompat.registerReceiver(context, notificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static void unRegisterTokenReceiver() {
        // With no context the method returns early and leaves both fields set.
        if (context == null) return;
        if (tokenReceiver != null) context.unregisterReceiver(tokenReceiver);
        if (notificationReceiver != null) context.unregisterReceiver(notificationReceiver);
        // Clearing the fields makes a second call skip the unregister calls.
        tokenReceiver = null;
        notificationReceiver = null;
    }

    /**
     * Hands a clicked notification to Dart; an intent without a payload extra is an ordinary
     * launch and sends nothing.
     */
    public static void dispatcherClickNotificationEvt(Intent intent, String type) {
        if (intent != null && intent.hasExtra("payload")) sendNotification(type, intent);
    }

    /**
     * Builds a map with four keys, where an absent extra gives a null value; an intent with only
     * "payload" reaches Dart with null title and message.
     */
    private static void sendNotification(String type, Intent intent) {
        Log.d("mbc push", "onNotification type:" + type);
        // Nothing is queued, so an event that arrives while no engine is attached is lost after
        // the log line.
        if (channel == null) return;
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("payload", intent.getStringExtra("payload"));
        map.put("title", intent.getStringExtra("title"));
        map.put("message", intent.getStringExtra("message"));
        channel.invokeMethod("onNotification", map);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // MainActivity's setContext wins; this only covers an engine started without it.
        if (context == null) context = flutterPluginBinding.getApplicationContext();
        // Each attach replaces the static channel, so notifications go to the engine that attached
        // last.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "mbc_push");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        // After this, sendNotification returns early until an engine attaches again.
        channel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final Result result) {
        switch (call.method) {
            case "initPush":
                // The FCM manager is tried first; only when it reports no support does the factory
                // choose by manufacturer, upper-cased so that "samsung" and "Samsung" both become
                // "SAMSUNG".
                deviceManager = new MBCFCMDeviceManager();
                if (!deviceManager.isSupportDeviceChannel(context))
                    deviceManager = DeviceFactory.newInstance(Build.MANUFACTURER.toUpperCase());
                deviceManager.initPush(context, new IManagerInitResult() {
                    @Override
                    public void onManagerInitSuccess() {
                        final Map<String, Object> map = new HashMap<>();
                        // Both values come from SpUtils preferences and default to "" when the key
                        // is absent.
                        map.put("channelName", SpUtils.get(context, "channelName", ""));
                        map.put("formerChannelName", SpUtils.get(context, "formerChannelName", ""));
                        mainHandler.post(() -> result.success(map));
                    }

                    @Override
                    public void onManagerInitError() {
                        mainHandler.post(() -> result.error("initPushError", "push init failed", null));
                    }
                });
                break;

            case "getDeviceToken":
                // Before initPush the manager drops the request and no reply is sent.
                if (deviceManager != null) deviceManager.getDeviceToken(context, new IGetTokenManager() {
                    @Override
                    public void onGetTokenSuccess(String token) {
                        mainHandler.post(() -> result.success(token));
                    }

                    @Override
                    public void onGetTokenError(Exception e) {
                        // An error without an exception is reported with a null message.
                        mainHandler.post(() -> result.error("getDeviceTokenError", e == null ? null : e.getMessage(), null));
                    }
                });
                break;

            case "getDeviceChannel":
                // Before initPush, Dart gets "" rather than an error.
                result.success(deviceManager == null ? "" : deviceManager.getDeviceChannel());
                break;

            case "setHost":
                // Boolean.TRUE.equals turns a missing or null isIgnoreSsl into false; the reply is
                // true whatever host is given.
                NotificationService.setHost(call.<String>argument("host"), Boolean.TRUE.equals(call.argument("isIgnoreSsl")));
                result.success(true);
                break;

            case "subscribeNotification":
                // Absent argument keys arrive as null; the reply comes later from replyCallback,
                // off this call.
                notificationService.subscribeNotification(call.argument("appId"), call.argument("topicString"), call.argument("deviceUuid"), call.argument("channel"), call.argument("deviceToken"), call.argument("oldDeviceToken"), call.argument("action"), replyCallback(result));
                break;

            case "subscribeAllInOne":
                notificationService.subscribeAllInOne(call.argument("appId"), call.argument("subscribeList"), call.argument("unSubscribeList"), call.argument("deviceUuid"), call.argument("channel"), call.argument("deviceToken"), call.argument("oldDeviceToken"), replyCallback(result));
                break;

            case "getSubscribedTopic":
                notificationService.getSubscribedTopic(call.argument("deviceToken"), call.argument("appId"), replyCallback(result));
                break;

            case "updateChannel":
                notificationService.updateChannel(call.argument("appId"), call.argument("deviceUuid"), call.argument("deviceToken"), call.argument("channel"), call.argument("permission"), replyCallback(result));
                break;

            default:
                result.notImplemented();
        }
    }

    /**
     * Replies on the main thread with the backend's body on a 2xx code, else an error coded with
     * the HTTP status and carrying the body.
     */
    private Callback replyCallback(final Result result) {
        return new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(() -> result.error("onFailure", e.getMessage(), null));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Code, message and body are read on OkHttp's thread: string() reads the whole
                // body once and closes it, so it cannot run later inside the posted lambda.
                final int code = response.code();
                final String message = response.message();
                final String body = response.body().string();
                // isSuccessful covers 200 to 299. A 404, for example, becomes result.error("404",
                // status message, body).
                if (response.isSuccessful())
                    mainHandler.post(() -> result.success(body));
                else
                    mainHandler.post(() -> result.error(String.valueOf(code), message, body));
            }
        };
    }
}
