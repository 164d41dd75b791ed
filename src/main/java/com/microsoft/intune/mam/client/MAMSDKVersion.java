/*
 * Records the SDK version as major 9, minor 0, patch 0.
 */
package com.microsoft.intune.mam.client;

public final class MAMSDKVersion {
    public static final int VER_PATCH = 0;
    public static final int VER_MAJOR = 9;
    public static final int VER_MINOR = 0;

    private MAMSDKVersion() {}
}
