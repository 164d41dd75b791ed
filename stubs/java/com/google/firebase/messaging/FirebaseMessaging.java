// Stand-in for Firebase Messaging's FirebaseMessaging: hands out this install's token, made once
// at random while the device is online and kept in a private preferences file.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private boolean autoInitEnabled;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing reads this flag, unlike Firebase, where enabling it lets a token be made
     * automatically.
     */
    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    /**
     * Answers a Task that is already finished, holding a random token made here; Firebase's Task
     * completes later, with a token from its service.
     */
    public Task<String> getToken() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return new Task<>(null, new IllegalStateException("no application"));
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
            }
            token = UUID.randomUUID().toString().replace("-", "") + ":APA91b"
                    + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return new Task<>(token, null);
    }
}
