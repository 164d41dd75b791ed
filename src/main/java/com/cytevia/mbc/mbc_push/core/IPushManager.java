/*
 * Provider adapter: init sets the provider up and reports through a callback, and getDeviceToken
 * delivers the token the same way.
 */
package com.cytevia.mbc.mbc_push.core;

import android.content.Context;

public interface IPushManager {
    void init(Context context, boolean debuggable, IManagerInitResult result);

    void getDeviceToken(Context context, IGetTokenManager iGetTokenManager);

    String getDeviceChannel();
}
