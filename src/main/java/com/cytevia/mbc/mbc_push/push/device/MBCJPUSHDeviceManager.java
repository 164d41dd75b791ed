/*
 * Device manager for the JPush channel, and the factory's fallback for every channel other than
 * "XIAOMI"; it claims support on any device and delegates token and channel lookups to the
 * MBCJPushManager created by initPush.
 */
package com.cytevia.mbc.mbc_push.push.device;

import android.content.Context;

import com.cytevia.mbc.mbc_push.core.DeviceManager;
import com.cytevia.mbc.mbc_push.core.IGetTokenManager;
import com.cytevia.mbc.mbc_push.core.IManagerInitResult;
import com.cytevia.mbc.mbc_push.core.IPushManager;
import com.cytevia.mbc.mbc_push.push.impl.MBCJPushManager;

public class MBCJPUSHDeviceManager extends DeviceManager {
    private IPushManager pushManager;

    @Override
    public void initPush(Context context, IManagerInitResult result) {
        pushManager = new MBCJPushManager();
        pushManager.init(context, false, result);
    }

    @Override
    public void getDeviceToken(Context context, IGetTokenManager manager) {
        // Does nothing and calls neither callback if initPush has not run yet.
        if (pushManager != null) pushManager.getDeviceToken(context, manager);
    }

    @Override
    public String getDeviceChannel() {
        if (pushManager == null)
            return "";
        else
            return pushManager.getDeviceChannel();
    }

    @Override
    public boolean isSupportDeviceChannel(Context context) {
        // Unconditionally true; no device services are checked.
        return true;
    }
}
