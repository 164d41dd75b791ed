/*
 * Xiaomi push adapter. init turns push on, moves the stored channel name into formerChannelName,
 * stores XIAOMI, reads the app ID and key from the manifest meta-data and registers with MiPush,
 * reporting success right after the register call. getDeviceToken reads the MiPush registration ID
 * and reconciles it with the stored deviceToken, reporting through the callback.
 */
package com.cytevia.mbc.mbc_push.push.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cytevia.mbc.mbc_push.core.IGetTokenManager;
import com.cytevia.mbc.mbc_push.core.IManagerInitResult;
import com.cytevia.mbc.mbc_push.core.IPushManager;
import com.drasato.keycloak_intune.util.SpUtils;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * 小米推送
 */

public class MBCMiPushManager implements IPushManager {

    @Override
    public void init(Context context, boolean debuggable, IManagerInitResult result) {
        MiPushClient.turnOnPush(context,new MiPushClient.UPSTurnCallBack(){
            @Override
            public void onResult(MiPushClient.CodeResult codeResult) {}
        });

        //------ set the former channel
        SpUtils.put(context, "formerChannelName", SpUtils.get(context, "channelName", ""));

        // Must run after the former-channel copy so the earlier channel name is kept.
        SpUtils.put(context, "channelName", "XIAOMI");

        // The manifest must carry meta-data with mbc_mipush_appid and mbc_mipush_appkey; only
        // NameNotFoundException is turned into onManagerInitError.
        try {
            //根据包名获取元数据方法。因为我们需要获取 appid 和 appkey
            ApplicationInfo appInfo =context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            //获取 小米push 的 appID
            String appId = appInfo.metaData.getString("mbc_mipush_appid");
            //获取 小米push 的 appKey
            String appKey = appInfo.metaData.getString("mbc_mipush_appkey");
            //注册推送
            MiPushClient.registerPush(context, appId, appKey);
            // Reported as soon as registerPush returns, without waiting for a registration result.
            result.onManagerInitSuccess();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MBC push", "Not find MI appID and appKey");
            result.onManagerInitError();
        }
    }

    @Override
    public void getDeviceToken(Context context, IGetTokenManager manager) {
        try {
            String newToken = MiPushClient.getRegId(context);
            String oldToken = (String)SpUtils.get(context, "deviceToken", "");
            // A case-insensitive match keeps the stored ID; anything else overwrites it, and a
            // null ID is stored as "" while null is still reported.
            if (oldToken == null || oldToken.equals("") || !oldToken.equalsIgnoreCase(newToken))
                SpUtils.put(context, "deviceToken", newToken != null ? newToken:"");
            else
                newToken = oldToken;

            manager.onGetTokenSuccess(newToken);
            
        } catch (Exception e) {
            // Any exception from MiPush or the store goes to onGetTokenError instead of
            // propagating.
            manager.onGetTokenError(e);
        }
    }

    @Override
    public String getDeviceChannel() {
        return "XIAOMI";
    }
}
