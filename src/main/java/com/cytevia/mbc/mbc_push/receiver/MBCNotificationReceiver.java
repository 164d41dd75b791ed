package com.cytevia.mbc.mbc_push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Target of the system notification's click: reopens the app's launcher activity with the clicked
 * intent's extras, so MainActivity hands them to Dart (create or clickAction).
 */
public class MBCNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("mbc push", "notification clicked");
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Null when the package has no launcher activity; then nothing is opened.
        if (launchIntent == null) return;
        if (intent.getExtras() != null) launchIntent.putExtras(intent.getExtras());
        // NEW_TASK is needed to start an activity from a receiver context; SINGLE_TOP routes the
        // click to onNewIntent when the activity is already on top.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launchIntent);
    }
}
