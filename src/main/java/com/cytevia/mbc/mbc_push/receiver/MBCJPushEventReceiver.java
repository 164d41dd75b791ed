/*
 * Forwards each registration ID that JPush reports as a token.dispatcher broadcast. The ID travels
 * in the deviceToken extra, which is the key MBCReceiver stores.
 */
package com.cytevia.mbc.mbc_push.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.service.JPushMessageReceiver;

public class MBCJPushEventReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        super.onRegister(context, registrationId);
        Log.d("mbc push", "JPush service sending token to server. token:" + registrationId);
        // setPackage restricts delivery to receivers inside this app's own package.
        Intent intent = new Intent("com.cytevia.mbc.token.dispatcher");
        intent.setPackage(context.getPackageName());
        intent.putExtra("deviceToken", registrationId);
        Log.d("mbc push", "JPush service sending broadcast");
        context.sendBroadcast(intent);
    }

}
