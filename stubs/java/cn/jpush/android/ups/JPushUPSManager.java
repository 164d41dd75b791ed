// Stand-in for JPush's JPushUPSManager: turning push on always succeeds.
package cn.jpush.android.ups;

import android.content.Context;

public class JPushUPSManager {

    public static void turnOnPush(Context context, UPSTurnCallBack callBack) {
        if (callBack != null) {
            callBack.onResult(new TokenResult());
        }
    }
}
