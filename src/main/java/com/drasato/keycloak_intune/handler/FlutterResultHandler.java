/*
 * Holds one pending Flutter method-channel reply that the login handlers share, and answers it at
 * most once, on the UI thread. setResult stores the reply before an operation starts. The first
 * later returnSuccessEvent or returnErrorEvent that finds the reply answers it, and any further
 * calls are ignored until setResult runs again.
 */
package com.drasato.keycloak_intune.handler;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;

public class FlutterResultHandler {

    private static final FlutterResultHandler instance = new FlutterResultHandler();
    private MethodChannel.Result result;

    public static FlutterResultHandler getInstance() {
        return instance;
    }

    private String TAG = this.getClass().getName();
    private boolean isReturnedResult;

    /**
     * Always returns true. Any reply stored earlier and not yet answered is replaced, and clearing
     * the flag lets a new answer go out.
     */
    public synchronized boolean setResult(MethodChannel.Result result, String methodName) {
        isReturnedResult = false;
        this.result = result;
        return true;
    }

    public synchronized void returnSuccessEvent(Activity activity, Object event) {
        if (isReturnedResult) {
            return;
        } else if (result == null) {
            return;
        } else {
            // With a null activity nothing is sent, and the reply stays pending for a later call.
            if (activity != null) {
                // The reply is copied to a local because the field is cleared before the UI-thread
                // lambda runs.
                MethodChannel.Result pending = result;
                isReturnedResult = true;
                result = null;
                activity.runOnUiThread(() -> pending.success(event));
            }
        }
    }

    public synchronized void returnErrorEvent(Activity activity, String exception, String message) {
        if (isReturnedResult) {
            return;
        } else if (result == null) {
            return;
        } else {
            if (activity != null) {
                MethodChannel.Result pending = result;
                isReturnedResult = true;
                result = null;
                activity.runOnUiThread(() -> pending.error(exception, message, null));
            }
        }

    }
}
