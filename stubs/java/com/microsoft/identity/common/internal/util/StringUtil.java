// Stand-in for MSAL common's StringUtil: only the null-or-empty check the plug-in uses.
package com.microsoft.identity.common.internal.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
