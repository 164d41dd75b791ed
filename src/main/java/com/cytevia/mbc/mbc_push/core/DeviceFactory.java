/*
 * Maps a channel name to a DeviceManager: only the exact string "XIAOMI" gives MBCMiDeviceManager,
 * and any other value gets MBCJPUSHDeviceManager; a null channel throws NullPointerException.
 */
package com.cytevia.mbc.mbc_push.core;

import com.cytevia.mbc.mbc_push.push.device.MBCJPUSHDeviceManager;
import com.cytevia.mbc.mbc_push.push.device.MBCMiDeviceManager;

public class DeviceFactory {
    public static DeviceManager newInstance(String channel) {
        switch (channel){
            case "XIAOMI":
                return new MBCMiDeviceManager();

            default:
                return new MBCJPUSHDeviceManager();
        }
    }
}
