/*
 * Relays Xiaomi push callbacks to the app as in-package broadcasts. An arrived notification
 * becomes a recv broadcast, and a clicked one becomes an open broadcast whose type depends on
 * whether the app has a task. A successful registration becomes a token.dispatcher broadcast.
 * Pass-through messages and command results are only logged and handed to the superclass. Each
 * message broadcast carries the title from getTitle, the message from getDescription and the
 * payload from getContent, with null content turned into an empty string.
 */
package com.cytevia.mbc.mbc_push.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MBCMiMessageReceiver extends PushMessageReceiver {

    /**
     * Only logs and defers to the superclass, so no broadcast is sent for pass-through messages.
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        Log.d("mbc push", "XIAOMI onReceivePassThroughMessage");
        super.onReceivePassThroughMessage(context, miPushMessage);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        Log.d("mbc push", "XIAOMI onNotificationMessageArrived");
        super.onNotificationMessageArrived(context, miPushMessage);
        // Uses the same action, type value and extra keys as the JPush and FCM receive broadcasts.
        Intent intent = new Intent("com.cytevia.mbc.notification.recv");
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", "recvMessage");
        intent.putExtra("title", miPushMessage.getTitle());
        intent.putExtra("message", miPushMessage.getDescription());
        intent.putExtra("payload",miPushMessage.getContent()==null? "" :  miPushMessage.getContent());
        context.sendBroadcast(intent);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        Log.d("mbc push", "XIAOMI onNotificationMessageClicked");
        super.onNotificationMessageClicked(context, miPushMessage);
        Intent intent = new Intent("com.cytevia.mbc.notification.open");
        intent.setPackage(context.getPackageName());
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks exists only from API 21, so older devices get null here and fall to the last
        // branch.
        List<ActivityManager.AppTask> appTasks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? activityManager.getAppTasks() : null;
        if (appTasks != null) {
            Log.d("mbc push", "app tasks:" + appTasks.size());
            // A non-empty task list means the app already has a task, so the click is reported as
            // clickAction. An empty list sends type create with the same three extras instead.
            if (appTasks.size() > 0) {
                // app already has a task
                intent.putExtra("type", "clickAction");
                intent.putExtra("title", miPushMessage.getTitle());
                intent.putExtra("message", miPushMessage.getDescription());
                intent.putExtra("payload", miPushMessage.getContent() == null ? "" : miPushMessage.getContent());
                context.sendBroadcast(intent);
            } else {
                // app not started
                intent.putExtra("type", "create");
                intent.putExtra("title", miPushMessage.getTitle());
                intent.putExtra("message", miPushMessage.getDescription());
                intent.putExtra("payload", miPushMessage.getContent() == null ? "" : miPushMessage.getContent());
                context.sendBroadcast(intent);
            }
        } else {
            // task list not available before Lollipop
            intent.putExtra("type", "clickAction");
            intent.putExtra("title", miPushMessage.getTitle());
            intent.putExtra("message", miPushMessage.getDescription());
            intent.putExtra("payload", miPushMessage.getContent() == null ? "" : miPushMessage.getContent());
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Log.d("mbc push", "XIAOMI onCommandResult");
        super.onCommandResult(context, miPushCommandMessage);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Log.d("mbc push", "XIAOMI onReceivePassThroughMessage");
        super.onReceiveRegisterResult(context, miPushCommandMessage);
        // A result code of 0 with at least one argument counts as success, and the first argument
        // is the token. An empty first argument, or an empty argument list, sends nothing.
        if (miPushCommandMessage.getResultCode() == 0 && miPushCommandMessage.getCommandArguments().size() > 0) {
            // token
            if (!miPushCommandMessage.getCommandArguments().get(0).isEmpty()) {
                Intent intent = new Intent("com.cytevia.mbc.token.dispatcher");
                intent.setPackage(context.getPackageName());
                intent.putExtra("deviceToken", miPushCommandMessage.getCommandArguments().get(0));
                context.sendBroadcast(intent);
            }
        }
    }
}
