/*
 * Callback receiving either the device push token or the raised error.
 */
package com.cytevia.mbc.mbc_push.core;

public interface IGetTokenManager {
    void onGetTokenSuccess(String token);
    void onGetTokenError(Exception e);
}
