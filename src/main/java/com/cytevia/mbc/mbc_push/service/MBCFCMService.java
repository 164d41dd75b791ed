/*
 * Handles Firebase Cloud Messaging callbacks. A new token is rebroadcast inside the app as
 * token.dispatcher. A message with a notification part is rebroadcast as a recv broadcast carrying
 * its title, its body and the payload data entry. Deleted-message notices go to the superclass
 * only.
 */
package com.cytevia.mbc.mbc_push.service;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MBCFCMService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("mbc push - FCM Service","sending token to server. token:" + token);
        Intent intent = new Intent("com.cytevia.mbc.token.dispatcher");
        intent.setPackage(getPackageName());
        intent.putExtra("deviceToken", token);
        sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("mbc push - FCM msg", "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        String payload = "";
        if (remoteMessage.getData().size() > 0) {
            Log.d("mbc push - FCM msg", "Message data payload: " + remoteMessage.getData());
            payload = remoteMessage.getData().get("payload");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("mbc push - FCM msg", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d("mbc push - FCM msg", "Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Intent intent = new Intent("com.cytevia.mbc.notification.recv");
            intent.setPackage(getPackageName());
            intent.putExtra("type", "recvMessage");
            intent.putExtra("payload", payload);
            intent.putExtra("title", remoteMessage.getNotification().getTitle());
            intent.putExtra("message", remoteMessage.getNotification().getBody());
            getApplicationContext().sendBroadcast(intent);
        }
    }

    @Override
    public void onDeletedMessages() {
        // No broadcast is sent here, so listeners are not told that messages were dropped.
        super.onDeletedMessages();
    }

}
