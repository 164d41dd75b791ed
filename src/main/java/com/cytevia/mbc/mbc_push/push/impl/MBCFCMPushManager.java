/*
 * Firebase Cloud Messaging adapter. init copies the stored channel name into formerChannelName,
 * marks the channel as FCM, turns on auto-init and requests a token, storing it under deviceToken
 * before reporting success. getDeviceToken requests the token again and reports it through the
 * callback, refreshing the stored copy when it differs. Both methods return at once; the Task
 * listeners, added without an executor, run later on the main thread.
 */
package com.cytevia.mbc.mbc_push.push.impl;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cytevia.mbc.mbc_push.core.IGetTokenManager;
import com.cytevia.mbc.mbc_push.core.IManagerInitResult;
import com.cytevia.mbc.mbc_push.core.IPushManager;
import com.drasato.keycloak_intune.util.SpUtils;

public class MBCFCMPushManager implements IPushManager {

    @Override
    public void init(final Context context, boolean debuggable, final IManagerInitResult result) {
        //------ set the former channel
        SpUtils.put(context, "formerChannelName", SpUtils.get(context, "channelName", ""));

        // Must follow the former-channel copy above; in the other order "FCM" would be saved as
        // its own former channel.
        SpUtils.put(context, "channelName", "FCM");

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);  //设置自动初始化Firebase

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token fetch fails init as a whole, although the stored channel
                        // name has already been switched to FCM above.
                        if (!task.isSuccessful()) {
                            Log.w("mbc push - Google GMS", "getInstanceId failed", task.getException());
                            result.onManagerInitError();
                            return;
                        }

                        // Get new token
                        String token = task.getResult();

                        // Stored so that getDeviceToken can compare later tokens against it.
                        SpUtils.put(context,"deviceToken",token);

                        result.onManagerInitSuccess();
                    }
                });
    }

    @Override
    public void getDeviceToken(final Context context, final IGetTokenManager manager) {
        // On failure both listeners fire; only the failure listener calls onGetTokenError.
        FirebaseMessaging.getInstance().getToken()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        manager.onGetTokenError(e);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // Task.getResult throws on a failed task, so this guard must stay ahead of
                        // it.
                        if (!task.isSuccessful()) {
                            Log.w("mbc push - Google GMS", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new token
                        String newToken = task.getResult();
                        String oldToken = (String)SpUtils.get(context, "deviceToken", "");
                        // The comparison ignores case: stored "abc" and new "ABC" keep and report
                        // "abc", while an empty or different stored value is overwritten by the
                        // new token, which is reported.
                        if (oldToken == null || oldToken.equals("") || !oldToken.equalsIgnoreCase(newToken))
                            SpUtils.put(context, "deviceToken", newToken);
                        else
                            newToken = oldToken;

                        manager.onGetTokenSuccess(newToken);
                    }
                });
    }

    @Override
    public String getDeviceChannel() {
        return "FCM";
    }
}
