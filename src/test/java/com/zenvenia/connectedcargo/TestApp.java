package com.zenvenia.connectedcargo;

import com.datatheorem.android.trustkit.TrustKit;

import java.lang.reflect.Field;

/** Test helper: TrustKit is a process-wide singleton that refuses a second initialisation. */
public final class TestApp {
    public static void resetTrustKit() {
        try {
            Field f = TrustKit.class.getDeclaredField("trustKitInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
