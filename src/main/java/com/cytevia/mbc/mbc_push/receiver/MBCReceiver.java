/*
 * Saves the deviceToken extra of each broadcast it receives under the key deviceToken with
 * SpUtils.put. A broadcast without that extra hands null to put.
 */
package com.cytevia.mbc.mbc_push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.drasato.keycloak_intune.util.SpUtils;

public class MBCReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String deviceToken = intent.getStringExtra("deviceToken");
        SpUtils.put(context,"deviceToken",deviceToken);
        Log.d("mbc push - Receiver","sending token to receiver. token:" + deviceToken);
    }
}
