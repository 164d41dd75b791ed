// Stand-in for JPush's JPushInterface: init gives this install a registration ID, made once at
// random and kept, and tells the app through the SDK's broadcasts.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_REG_ID = "registration_id";

    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_REG_ID, regId).commit();
        }
        String pkg = context.getPackageName();

        // Read by JPushMessageReceiver, which calls onRegister.
        Intent message = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE");
        message.setPackage(pkg);
        message.addCategory(pkg);
        message.putExtra("cn.jpush.android.REGISTRATION_ID", regId);
        context.sendBroadcast(message);

        Intent registration = new Intent("cn.jpush.android.intent.REGISTRATION");
        registration.setPackage(pkg);
        registration.addCategory(pkg);
        registration.putExtra("cn.jpush.android.REGISTRATION_ID", regId);
        context.sendBroadcast(registration);
    }

    /** "" until init has run for this install. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
