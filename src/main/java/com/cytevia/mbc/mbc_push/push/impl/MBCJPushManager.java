/*
 * JPush adapter. init turns on JPush's unified push with an empty callback, moves the stored
 * channel name into formerChannelName, stores JPUSH, starts the JPush SDK and reports success
 * without waiting for registration. getDeviceToken reads the registration ID synchronously and
 * reconciles it with the stored deviceToken before calling back.
 */
package com.cytevia.mbc.mbc_push.push.impl;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.ups.JPushUPSManager;
import cn.jpush.android.ups.TokenResult;
import cn.jpush.android.ups.UPSTurnCallBack;

import com.cytevia.mbc.mbc_push.core.IGetTokenManager;
import com.cytevia.mbc.mbc_push.core.IManagerInitResult;
import com.cytevia.mbc.mbc_push.core.IPushManager;
import com.drasato.keycloak_intune.util.SpUtils;

/**
 * 极光推送
 */

public class MBCJPushManager implements IPushManager {

    @Override
    public void init(Context context, boolean debuggable, IManagerInitResult result) {
        JPushUPSManager.turnOnPush(context,new UPSTurnCallBack(){
            @Override
            public void onResult(TokenResult tokenResult) {}
        });

        //------ set the former channel
        SpUtils.put(context, "formerChannelName", SpUtils.get(context, "channelName", ""));

        // Written after the former-channel copy, so formerChannelName keeps the earlier value.
        SpUtils.put(context, "channelName", "JPUSH");

        JPushInterface.setDebugMode(debuggable);

        JPushInterface.init(context);

        // Reported right after the SDK init call returns, without waiting for a registration ID.
        result.onManagerInitSuccess();
    }

    @Override
    public void getDeviceToken(Context context, IGetTokenManager manager) {
        try {
            String newToken = JPushInterface.getRegistrationID(context);
            String oldToken = (String)SpUtils.get(context, "deviceToken", "");
            // A null ID is stored as "" but still passed as null to onGetTokenSuccess; an ID equal
            // to the stored one ignoring case keeps the stored spelling, e.g. stored "abc" and new
            // "ABC" report "abc".
            if (oldToken == null || oldToken.equals("") || !oldToken.equalsIgnoreCase(newToken))
                SpUtils.put(context, "deviceToken", newToken != null ? newToken:"");
            else
                newToken = oldToken;

            manager.onGetTokenSuccess(newToken);
        } catch (Exception e) {
            // Any exception from the SDK or the store goes to onGetTokenError instead of
            // propagating.
            manager.onGetTokenError(e);
        }
    }

    @Override
    public String getDeviceChannel() {
        return "JPUSH";
    }
}
