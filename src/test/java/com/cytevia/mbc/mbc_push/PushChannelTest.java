/*
 * Exercises the mbc_push method channel from the Dart side. It checks which channel initPush
 * picks: JPush by default, FCM once the Play services package is installed, and JPush again on a
 * Xiaomi build without it. It also checks how registration tokens are stored under "deviceToken"
 * and answered, drives the Xiaomi manager directly, and runs the backend calls against a local
 * HTTP server. Build.MANUFACTURER and the server are shared state, so restore puts the
 * manufacturer back and stops the server after every test.
 */
package com.cytevia.mbc.mbc_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.cytevia.mbc.mbc_push.core.IGetTokenManager;
import com.cytevia.mbc.mbc_push.core.IManagerInitResult;
import com.cytevia.mbc.mbc_push.push.impl.MBCMiPushManager;
import com.drasato.keycloak_intune.util.SpUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import host.Host;
import io.flutter.embedding.engine.dart.DartSide;
import standin.push.PushBackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushChannelTest extends PushAppSetup {
    /**
     * Built for every test but started only by the backend tests; restore stops it either way.
     */
    private final PushBackendStandIn backend = new PushBackendStandIn();
    /**
     * Read at construction, before any test sets "Xiaomi", so restore can put the real value back.
     */
    private final String manufacturer = Build.MANUFACTURER;

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        backend.stop();
    }

    private Object call(String method, Map<String, Object> args) {
        // getValue unwraps a success reply; tests that expect errors read toString or getErrorCode
        // instead.
        return Host.call(dart, "mbc_push", method, args).getValue();
    }

    private Object stored(String key) {
        // SpUtils returns "" as the default, so an unset key compares equal to the empty string.
        return SpUtils.get(app, key, "");
    }

    @Test
    public void initPushOnAPlainDeviceRunsJPushWhoseRegistrationIsStoredAndAnswered() {
        // Before initPush nothing is stored, so the channel answers the empty default.
        assertEquals("", call("getDeviceChannel", null));
        assertEquals(Map.of("channelName", "JPUSH", "formerChannelName", ""), call("initPush", null));
        assertEquals("JPUSH", call("getDeviceChannel", null));
        String regId = JPushInterface.getRegistrationID(app);
        assertEquals(regId, stored("deviceToken")); // onRegister -> token dispatcher -> MBCReceiver
        // Overwriting the stored token with another value shows that getDeviceToken answers the
        // live registration ID and writes it back.
        SpUtils.put(app, "deviceToken", "old");
        assertEquals(regId, call("getDeviceToken", null));
        assertEquals(regId, stored("deviceToken"));
        // A stored token that differs only in case is kept.
        SpUtils.put(app, "deviceToken", regId.toUpperCase());
        assertEquals(regId.toUpperCase(), call("getDeviceToken", null));
    }

    @Test
    public void initPushTakesFcmWithPlayServicesAndTheXiaomiManagerOnXiaomiKeepingTheFormerChannel() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // the first token needs the network
        // With no active network, initPush fails and getDeviceToken answers FCM's
        // SERVICE_NOT_AVAILABLE; idling the looper then drains the pending callbacks before the
        // network returns.
        assertEquals("error: initPushError push init failed", Host.call(dart, "mbc_push", "initPush", null).toString());
        assertEquals("error: getDeviceTokenError SERVICE_NOT_AVAILABLE", Host.call(dart, "mbc_push", "getDeviceToken", null).toString());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(online);
        // The retry reports FCM as the former channel as well, so the failed attempt above had
        // already recorded FCM.
        assertEquals(Map.of("channelName", "FCM", "formerChannelName", "FCM"), call("initPush", null));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, stored("deviceToken"));
        assertEquals(token, call("getDeviceToken", null));
        assertEquals("FCM", call("getDeviceChannel", null));

        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        // With Play services removed and the maker set to Xiaomi, initPush answers JPUSH and still
        // reports FCM as the former channel.
        assertEquals(Map.of("channelName", "JPUSH", "formerChannelName", "FCM"), call("initPush", null));
        assertEquals("JPUSH", call("getDeviceChannel", null));
        assertEquals(JPushInterface.getRegistrationID(app), call("getDeviceToken", null));
    }

    @Test
    public void miPushManagerStoresXiaomiRegistersWithTheMetaDataAndAnswersTheRegId() {
        // Slot 0 receives the init result and slot 1 the token from the later callback; an array
        // lets the anonymous callbacks write into it.
        String[] got = new String[2];
        new MBCMiPushManager().init(app, false, new IManagerInitResult() {
            public void onManagerInitSuccess() { got[0] = "ok"; }
            public void onManagerInitError() { got[0] = "error"; }
        });
        String regId = MiPushClient.getRegId(app); // null had the meta-data not been read
        // Idling lets the posted registration result reach the receiver before the stored token is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(regId, stored("deviceToken")); // register result -> MBCReceiver
        assertEquals("ok", got[0]);
        assertEquals("XIAOMI", stored("channelName"));
        new MBCMiPushManager().getDeviceToken(app, new IGetTokenManager() {
            public void onGetTokenSuccess(String token) { got[1] = token; }
            public void onGetTokenError(Exception e) { got[1] = "error"; }
        });
        assertEquals(regId, got[1]);
    }

    /**
     * Copies the common device arguments into a HashMap, because a Map.of map would throw on put.
     * It then overlays key/value pairs given in turn, so device("channel", "FCM") replaces JPUSH
     * with FCM. An odd number of extras throws on more[i + 1].
     */
    private static Map<String, Object> device(Object... more) {
        Map<String, Object> m = new HashMap<>(Map.of("appId", "app1", "deviceUuid", "u1", "channel", "JPUSH", "deviceToken", "t2", "oldDeviceToken", "t1"));
        for (int i = 0; i < more.length; i += 2) m.put((String) more[i], more[i + 1]);
        return m;
    }

    @Test
    public void theBackendCallsAnswerWithTheBackendsReply() throws Exception {
        backend.start();
        // setHost answers true and sends the later backend calls to the local server.
        assertEquals(true, call("setHost", Map.of("host", backend.baseUrl(), "isIgnoreSsl", false)));
        assertEquals("{\"code\":200,\"message\":\"success\",\"data\":{\"appID\":\"app1\",\"deviceToken\":\"t2\",\"deviceUUID\":\"u1\",\"channel\":\"JPUSH\",\"permission\":null,\"topics\":[\"a\",\"b\"]}}",
                call("subscribeNotification", device("topicString", List.of("a", "b"), "action", "subscribe")));
        // Adds "c" and removes "a" from the subscription to a and b, so the next query answers b
        // and c.
        call("subscribeAllInOne", device("subscribeList", List.of("c"), "unSubscribeList", List.of("a")));
        assertEquals("{\"code\":200,\"message\":\"success\",\"data\":[\"b\",\"c\"]}",
                call("getSubscribedTopic", device()));
        // The effect of updateChannel is read from the server's own record for app1 and token t2.
        call("updateChannel", device("channel", "FCM", "permission", "denied"));
        assertEquals("FCM", backend.channel("app1", "t2"));
        assertEquals("denied", backend.permission("app1", "t2"));
    }

    @Test
    public void aRefusedCallAnswersItsHttpStatusAndABackendDownAnError() throws Exception {
        backend.start();
        call("setHost", Map.of("host", backend.baseUrl(), "isIgnoreSsl", false));
        // An unknown action makes the server refuse the call with 400; the reply carries that
        // status as its error code and the server's message in its details.
        DartSide.Reply refused = Host.call(dart, "mbc_push", "subscribeNotification", device("topicString", List.of("a"), "action", "nope"));
        assertEquals("400", refused.getErrorCode());
        assertTrue(refused.getErrorDetails().toString().contains("Unknown action: nope"));
        backend.stop();
        // With the server stopped, the request fails before any HTTP status arrives, and the
        // channel reports the error code "onFailure".
        assertEquals("onFailure", Host.call(dart, "mbc_push", "getSubscribedTopic", device()).getErrorCode());
    }
}
