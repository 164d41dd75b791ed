/*
 * Device manager the factory returns for the "XIAOMI" channel. It reports support when the
 * com.xiaomi.xmsf package is installed. initPush sets up an MBCJPushManager, and the token and
 * channel getters delegate to it, so getDeviceChannel returns "JPUSH" once init has run.
 */
package com.cytevia.mbc.mbc_push.push.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cytevia.mbc.mbc_push.core.DeviceManager;
import com.cytevia.mbc.mbc_push.core.IGetTokenManager;
import com.cytevia.mbc.mbc_push.core.IManagerInitResult;
import com.cytevia.mbc.mbc_push.core.IPushManager;
import com.cytevia.mbc.mbc_push.push.impl.MBCJPushManager;

public class MBCMiDeviceManager extends DeviceManager {
    private IPushManager pushManager;

    @Override
    public boolean isSupportDeviceChannel(Context context) {
        boolean miPushAvailable = false;
        final PackageManager packageManager = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; catching
            // Throwable turns that, or any other failure, into false.
            final PackageInfo xmsfInfo = packageManager.getPackageInfo("com.xiaomi.xmsf", PackageManager.GET_SERVICES);
            miPushAvailable = (xmsfInfo != null);
        } catch (Throwable e) {
            miPushAvailable = false;
        }

        return miPushAvailable;
    }

    @Override
    public void initPush(Context context, IManagerInitResult result) {
        initJPush(context, result);
    }

    @Override
    public void getDeviceToken(Context context, IGetTokenManager manager) {
        // Calls neither callback before initPush has run.
        if (pushManager != null) pushManager.getDeviceToken(context, manager);
    }

    @Override
    public String getDeviceChannel() {
        // Empty until initPush has set the push manager.
        if (pushManager == null)
            return "";
        else
            return pushManager.getDeviceChannel();
    }

    private void initJPush(Context context, IManagerInitResult result) {
        pushManager = new MBCJPushManager();
        // debuggable is fixed to false, and each call replaces the previous push manager.
        pushManager.init(context, false, result);
    }
}
