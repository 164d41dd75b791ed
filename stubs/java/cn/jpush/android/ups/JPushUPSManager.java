// Stand-in for JPush's JPushUPSManager: turning push on always succeeds.
package cn.jpush.android.ups;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class JPushUPSManager {

    public static void turnOnPush(Context context, UPSTurnCallBack callBack) {
        if (callBack != null) {
            callBack.onResult(new TokenResult(0, JPushInterface.getRegistrationID(context)));
        }
    }
}
