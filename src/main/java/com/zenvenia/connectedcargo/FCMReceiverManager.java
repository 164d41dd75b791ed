/*
 * Firebase messaging service that relays new device tokens and incoming notification messages to
 * the push plugin's receivers as package-scoped broadcasts, and posts a system notification for
 * each message that has a notification part. Tapping that notification fires an explicit broadcast
 * to MBCNotificationReceiver carrying the message's payload string. The notificationId counter
 * links each posted notification to its own PendingIntent.
 */
package com.zenvenia.connectedcargo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cytevia.mbc.mbc_push.MbcPushPlugin;
import com.cytevia.mbc.mbc_push.receiver.MBCNotificationReceiver;

public class FCMReceiverManager extends FirebaseMessagingService{

    /**
     * Incremented before each use, so the first notification gets id 1; it lives on this service
     * instance and starts again at 0 whenever a new instance is created.
     */
    int notificationId =  0;
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d("mbc push - FCM Service","sending token to server.");

        // setPackage limits delivery to receivers inside this app.
        Intent i = new Intent("com.cytevia.mbc.token.dispatcher");
        i.setPackage(getPackageName());
        i.putExtra("deviceToken",token);
        sendBroadcast(i);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("mbc push - FCM msg", "From: " + remoteMessage.getFrom());
        // Stays empty for messages without data; becomes null if data exists but has no payload
        // key.
        String payload = "";
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("mbc push - FCM msg", "Message data payload: " + remoteMessage.getData());
            payload = remoteMessage.getData().get("payload");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("mbc push - FCM msg", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d("mbc push - FCM msg", "Message Notification Title: " + remoteMessage.getNotification().getTitle());

            Intent i = new Intent("com.cytevia.mbc.notification.recv");
            i.setPackage(getPackageName());
            i.putExtra("type","recvMessage");
            i.putExtra("payload",payload);
            i.putExtra("title",remoteMessage.getNotification().getTitle());
            i.putExtra("message",remoteMessage.getNotification().getBody());
            getApplicationContext().sendBroadcast(i);

            sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody(), payload);
        }

    }

    private void sendNotification(String title, String messageBody, String payload) {
        // The id also serves as the PendingIntent request code, keeping each notification's intent
        // distinct so FLAG_UPDATE_CURRENT does not overwrite an earlier notification's payload.
        notificationId ++;
        Log.d("mbc push", "sendNotification");
        Log.d("mbc push", "notificationId: " + notificationId);
        Intent intent = new Intent("com.cytevia.mbc.notification.open");
        // setClass makes the broadcast explicit, aimed at MBCNotificationReceiver, using the
        // context held by MbcPushPlugin.
        intent.setClass(MbcPushPlugin.getContext(), MBCNotificationReceiver.class);
        intent.putExtra("type", "clickAction");
        intent.putExtra("payload", payload);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = null;
        // Android 12 (S) and later require an explicit mutability flag, hence FLAG_IMMUTABLE on
        // that branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent  = PendingIntent.getBroadcast(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent  = PendingIntent.getBroadcast(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The builder and the channel created below must share this id for the notification to
        // appear on Android 8 and later.
        String channelId = "fcm_default_channel";
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it unchanged, so running this for
            // every notification adds no duplicates.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A new id each time makes notifications stack instead of replacing one another.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
