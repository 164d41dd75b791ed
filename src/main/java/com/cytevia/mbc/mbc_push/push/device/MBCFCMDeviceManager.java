/*
 * Device manager for the FCM channel. It reports support only when Google Play services are
 * available, and initPush creates an MBCFCMPushManager to which the token and channel getters
 * delegate.
 */
package com.cytevia.mbc.mbc_push.push.device;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cytevia.mbc.mbc_push.core.DeviceManager;
import com.cytevia.mbc.mbc_push.core.IGetTokenManager;
import com.cytevia.mbc.mbc_push.core.IManagerInitResult;
import com.cytevia.mbc.mbc_push.core.IPushManager;
import com.cytevia.mbc.mbc_push.push.impl.MBCFCMPushManager;

public class MBCFCMDeviceManager extends DeviceManager {

    private IPushManager pushManager;

    @Override
    public boolean isSupportDeviceChannel(Context context) {
        // Any result other than SUCCESS, such as SERVICE_MISSING or
        // SERVICE_VERSION_UPDATE_REQUIRED, counts as unsupported; states the user could fix by
        // updating are not told apart.
        int ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return ret == ConnectionResult.SUCCESS;
    }

    @Override
    public void initPush(Context context, IManagerInitResult result) {
        pushManager = new MBCFCMPushManager();
        // debuggable is fixed to false, and each call replaces any earlier push manager.
        pushManager.init(context, false, result);
    }

    @Override
    public void getDeviceToken(Context context, IGetTokenManager manager) {
        // Before initPush has run, neither token callback is ever invoked.
        if(pushManager != null) pushManager.getDeviceToken(context, manager);
    }

    @Override
    public String getDeviceChannel() {
        // Returns an empty string until initPush has run.
        if(pushManager == null)
        return "";
        else
            return pushManager.getDeviceChannel();
    }
}
