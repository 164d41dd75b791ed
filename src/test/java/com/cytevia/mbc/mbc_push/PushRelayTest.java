/*
 * Checks how push events from each provider reach Dart as onNotification messages: JPush
 * broadcasts, Xiaomi arrived and clicked callbacks, and FCM service deliveries. It also checks
 * that FCM new-token callbacks end up stored as "deviceToken". heard() drains the main looper,
 * turns each message Dart received into one line, and clears the list, so each assertion sees only
 * the events of its own step. Broadcasts the relay sends are checked to target this app's package.
 */
package com.cytevia.mbc.mbc_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.cytevia.mbc.mbc_push.receiver.MBCJPushMsgReceiver;
import com.cytevia.mbc.mbc_push.service.MBCFCMService;
import com.drasato.keycloak_intune.util.SpUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zenvenia.connectedcargo.FCMReceiverManager;
import com.zenvenia.connectedcargo.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;

import java.util.List;
import java.util.Map;

import host.Host;
import io.flutter.embedding.engine.dart.DartSide;

@RunWith(RobolectricTestRunner.class)
public class PushRelayTest extends PushAppSetup {

    /** What Dart heard since the last look, as "type payload title message" lines. */
    private String heard() {
        // Delivers the broadcasts and posts queued by the calls above before the messages are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder b = new StringBuilder();
        for (DartSide.Message m : dart.getMessages()) {
            Map<?, ?> a = (Map<?, ?>) m.arguments;
            // A missing key prints "null" and an empty payload prints nothing, which is why lines
            // read "clickAction  T M" or "p3 null null".
            b.append(m.method).append(' ').append(a.get("type")).append(' ').append(a.get("payload"))
                    .append(' ').append(a.get("title")).append(' ').append(a.get("message")).append('\n');
        }
        dart.clearMessages();
        return b.toString();
    }

    /**
     * Sends a JPush-style broadcast with fixed title "T" and message "M"; when present, the extra
     * is the JSON that carries the payload.
     */
    private void jpush(String action, String extra) {
        Intent i = new Intent(action).putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "T")
                .putExtra("cn.jpush.android.ALERT", "M");
        if (extra != null) i.putExtra("cn.jpush.android.EXTRA", extra);
        app.sendBroadcast(i);
    }

    @Test
    public void bothFcmServicesDispatchANewTokenThatIsStored() {
        // Both FCM service classes must route onNewToken into the same store; idling lets the
        // dispatched token arrive before it is read.
        Robolectric.setupService(MBCFCMService.class).onNewToken("fcm1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fcm1", SpUtils.get(app, "deviceToken", ""));
        Robolectric.setupService(FCMReceiverManager.class).onNewToken("fcm2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fcm2", SpUtils.get(app, "deviceToken", ""));
        // Every broadcast recorded so far must have been limited to this app's package.
        for (Intent i : shadowOf(app).getBroadcastIntents()) assertEquals(app.getPackageName(), i.getPackage());
    }

    @Test
    public void jpushReceivedAndOpenedReachDartAndOpenedBringsTheAppForward() {
        jpush("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"payload\":\"p1\"}");
        jpush("cn.jpush.android.intent.NOTIFICATION_OPENED", "{\"payload\":\"p2\"}");
        // Received maps to recvMessage and opened maps to clickAction, and both keep the title and
        // message.
        assertEquals("onNotification recvMessage p1 T M\nonNotification clickAction p2 T M\n", heard());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Opening launches MainActivity as a new task in single-top mode, which reuses an instance
        // already on top instead of stacking another.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, launch.getFlags());
    }

    @Test
    public void jpushPayloadIsEmptyForAMissingOrBadExtraAndAnUnknownActionIsIgnored() {
        jpush("cn.jpush.android.intent.NOTIFICATION_RECEIVED", null);
        jpush("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "not json");
        jpush("cn.jpush.android.intent.NOTIFICATION_OPENED", "{\"other\":1}");
        // Sent straight to the receiver class with an action it does not handle; it adds no line
        // to the output below.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.OTHER").setClass(app, MBCJPushMsgReceiver.class));
        // A missing extra, text that is not JSON, and JSON without "payload" all give an empty
        // payload, so three lines are heard.
        assertEquals("onNotification recvMessage  T M\nonNotification recvMessage  T M\nonNotification clickAction  T M\n", heard());
    }

    @Test
    public void xiaomiArrivedAndClickedReachDartAsRecvAndAsCreateOrClickAction() {
        MiPushMessage msg = new MiPushMessage("T", "M", "p1");
        PushMessageReceiver.sendArrived(app, msg);
        PushMessageReceiver.sendClicked(app, msg); // no app task
        // With no app task, a click is reported as create rather than clickAction.
        assertEquals("onNotification recvMessage p1 T M\nonNotification create p1 T M\n", heard());
        // Once an app task exists, a click becomes clickAction, and a null payload is relayed as
        // empty.
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(List.of(ShadowAppTask.newInstance()));
        PushMessageReceiver.sendClicked(app, new MiPushMessage("T", "M", null));
        assertEquals("onNotification clickAction  T M\n", heard());
    }

    @Test
    public void fcmMessagesReachDartAndTheSystemNotificationsClickReopensTheApp() throws Exception {
        Robolectric.setupService(MBCFCMService.class).onMessageReceived(new RemoteMessage("s", Map.of("payload", "p1"), "T", "M"));
        Robolectric.setupService(FCMReceiverManager.class).onMessageReceived(new RemoteMessage("s", Map.of("payload", "p2"), "T2", "M2"));
        // Android makes a service instance for each delivery
        Robolectric.setupService(FCMReceiverManager.class).onMessageReceived(new RemoteMessage("s", Map.of("payload", "p3"), "T3", "M3"));
        // Each delivery reaches Dart in delivery order, with its own payload, title and message.
        assertEquals("onNotification recvMessage p1 T M\nonNotification recvMessage p2 T2 M2\nonNotification recvMessage p3 T3 M3\n", heard());
        for (Intent i : shadowOf(app).getBroadcastIntents()) assertEquals(app.getPackageName(), i.getPackage());

        // The notification at index 0 carries the last delivery's title, T3.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("T3", shadowOf(n).getContentTitle());
        // Sending the content intent does what a tap on the notification does.
        n.contentIntent.send();
        heard(); // Robolectric also hands this explicit broadcast to the dynamic relay; Android would not
        Intent reopen = shadowOf(app).getNextStartedActivity(); // MBCNotificationReceiver's launch intent
        // Delivering the reopen intent to the running activity gives clickAction with payload p3;
        // title and message are not carried, so they print null.
        controller.newIntent(reopen);
        assertEquals("onNotification clickAction p3 null null\n", heard());

        controller.pause().stop().destroy(); // a cold start takes the same intent as create
        controller = Host.startApp(reopen);
        dart = Host.dart(controller.get());
        // Starting a fresh activity from the same intent reports create, and no further launch is
        // requested.
        assertEquals("onNotification create p3 null null\n", heard());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
