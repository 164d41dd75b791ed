package com.drasato.keycloak_intune.util;

import android.content.Context;

public class ResourceUtil {

    /**
     * Looks a resource up by type and name in the app's own package. Returns 0 when none exists.
     */
    public static int getResourceID(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
