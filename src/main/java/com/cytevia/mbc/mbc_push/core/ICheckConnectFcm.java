/*
 * Callback pair reporting whether a connectivity ping succeeded or failed.
 */
package com.cytevia.mbc.mbc_push.core;

public interface ICheckConnectFcm {
    void onPingSuccess();

    void onPingFail();
}
