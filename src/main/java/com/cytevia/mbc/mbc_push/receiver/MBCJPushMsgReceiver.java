/*
 * Turns JPush notification broadcasts into the app's own in-package broadcasts. onReceive routes
 * by action: a received notification goes to handlingNotificationReceive, an opened one goes to
 * handlingNotificationOpen, and a registration action is only logged. Both handlers read the same
 * title, alert and JSON payload extras and rebroadcast them under the recv or open action. The
 * open path also brings the launcher activity forward.
 */
package com.cytevia.mbc.mbc_push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MBCJPushMsgReceiver extends BroadcastReceiver {

    private static final List<String> IGNORED_EXTRAS_KEYS = Arrays.asList(
            "cn.jpush.android.TITLE",
            "cn.jpush.android.MESSAGE",
            "cn.jpush.android.APPKEY",
            "cn.jpush.android.NOTIFICATION_CONTENT_TITLE",
            "key_show_entity",
            "platform"
    );

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any action other than these three passes through every branch and is ignored.
        if (action.equals("cn.jpush.android.intent.REGISTRATION")) {
            intent.getStringExtra("cn.jpush.android.REGISTRATION_ID");
            Log.d("JPushPlugin", "on get registration");
        } else if (action.equals("cn.jpush.android.intent.NOTIFICATION_RECEIVED")) {
            handlingNotificationReceive(context, intent);
        } else if (action.equals("cn.jpush.android.intent.NOTIFICATION_OPENED")) {
            handlingNotificationOpen(context, intent);
        }
    }

    private void handlingNotificationOpen(Context context, Intent intent) {
        Log.d("mbc push", "handlingNotificationOpen " + intent.getAction());
        String title = intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        String message = intent.getStringExtra("cn.jpush.android.ALERT");
        // payload stays empty unless EXTRA holds JSON with a payload field. For example,
        // {"payload":"abc"} gives abc, while {"id":1} makes getString throw and the catch leaves
        // the empty string.
        String payload = "";
        try {
            if (intent.hasExtra("cn.jpush.android.EXTRA") && intent.getStringExtra("cn.jpush.android.EXTRA") != null) {
                payload = new JSONObject(intent.getStringExtra("cn.jpush.android.EXTRA")).getString("payload");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The click broadcast goes out before the activity is started, with type clickAction and
        // the same four extras as the receive path.
        Intent openIntent = new Intent("com.cytevia.mbc.notification.open");
        openIntent.setPackage(context.getPackageName());
        openIntent.putExtra("type", "clickAction");
        openIntent.putExtra("payload", payload);
        openIntent.putExtra("title", title);
        openIntent.putExtra("message", message);
        context.sendBroadcast(openIntent);

        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // then only the broadcast is sent.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent!=null){
            // bring the app's launcher activity to the front
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is required to start an activity from a receiver context. SINGLE_TOP reuses
            // the activity instead of stacking a copy when it is already on top.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    |Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launchIntent);
        }

    }

    private void handlingNotificationReceive(Context context, Intent intent) {
        Log.d("mbc push", "JPush handlingNotificationReceive " + intent.getAction());
        String title = intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        String message = intent.getStringExtra("cn.jpush.android.ALERT");
        String payload = "";
        try {
            if (intent.hasExtra("cn.jpush.android.EXTRA") && intent.getStringExtra("cn.jpush.android.EXTRA") != null) {
                payload = new JSONObject(intent.getStringExtra("cn.jpush.android.EXTRA")).getString("payload");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Mirrors the open path with the recv action and type recvMessage, but starts no activity.
        Intent recvIntent = new Intent("com.cytevia.mbc.notification.recv");
        recvIntent.setPackage(context.getPackageName());
        recvIntent.putExtra("type", "recvMessage");
        recvIntent.putExtra("payload", payload);
        recvIntent.putExtra("title", title);
        recvIntent.putExtra("message", message);
        context.sendBroadcast(recvIntent);
    }
}
