// Stand-in for Xiaomi push's MiPushClient: registerPush gives this install a regId, made once at
// random and kept, and tells the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    private static final String PREFS = "mipush_stand_in";
    private static final String KEY_REG_ID = "reg_id";
    // Any non-zero code is a failure.
    private static final long ERROR_BAD_APP_INFO = 1;

    public interface UPSTurnCallBack {
        void onResult(CodeResult codeResult);
    }

    public static class CodeResult {

        private final long resultCode;

        CodeResult(long resultCode) {
            this.resultCode = resultCode;
        }

        public long getResultCode() {
            return resultCode;
        }
    }

    /**
     * This stub ignores context and reports result code 0 at once, without turning anything on;
     * the SDK asks the push service and reports its answer.
     */
    public static void turnOnPush(Context context, UPSTurnCallBack callBack) {
        if (callBack != null) {
            callBack.onResult(new CodeResult(0));
        }
    }

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushCommandMessage result;
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            result = new MiPushCommandMessage("register", ERROR_BAD_APP_INFO, Collections.<String>emptyList());
        } else {
            SharedPreferences prefs = prefs(context);
            String regId = prefs.getString(KEY_REG_ID, null);
            if (regId == null) {
                regId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_REG_ID, regId).commit();
            }
            result = new MiPushCommandMessage("register", 0, Collections.singletonList(regId));
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, result);
        context.sendBroadcast(intent);
    }

    /** null until registerPush has succeeded for this install. */
    public static String getRegId(Context context) {
        return prefs(context).getString(KEY_REG_ID, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
