/*
 * Callback telling whether push setup finished or failed.
 */
package com.cytevia.mbc.mbc_push.core;

public interface IManagerInitResult {
    void onManagerInitSuccess();
    void onManagerInitError();
}
