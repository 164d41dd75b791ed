package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plug-ins with the engine. The embedding finds this class by name.
 * A plug-in that fails to register is logged and skipped.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.cytevia.fwk_security.FwkSecurityPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin fwk_security, com.cytevia.fwk_security.FwkSecurityPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.drasato.keycloak_intune.KeycloakIntunePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin keycloak_intune, com.drasato.keycloak_intune.KeycloakIntunePlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.cytevia.mbc.mbc_push.MbcPushPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin mbc_push, com.cytevia.mbc.mbc_push.MbcPushPlugin", e);
        }
    }
}
