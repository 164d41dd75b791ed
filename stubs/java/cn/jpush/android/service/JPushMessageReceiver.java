// Stand-in for JPush's JPushMessageReceiver: turns the SDK's registration broadcast into
// onRegister.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only this action reaches a callback here; JPush's receiver also hands messages and
        // notifications to their own callbacks.
        if ("cn.jpush.android.intent.RECEIVE_MESSAGE".equals(intent.getAction())
                && intent.hasExtra("cn.jpush.android.REGISTRATION_ID")) {
            onRegister(context, intent.getStringExtra("cn.jpush.android.REGISTRATION_ID"));
        }
    }

    public void onRegister(Context context, String registrationId) {
    }
}
