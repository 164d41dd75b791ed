/*
 * Abstract per-channel device manager; the subclasses shown deliver a token or channel name only
 * after initPush has created their push manager.
 */
package com.cytevia.mbc.mbc_push.core;

import android.content.Context;

public abstract class DeviceManager {
    private IPushManager pushManager;

    public abstract void initPush(Context context, IManagerInitResult result);

    public abstract void getDeviceToken(Context context, IGetTokenManager manager);

    public abstract String getDeviceChannel();

    public abstract boolean isSupportDeviceChannel(Context context);
}
