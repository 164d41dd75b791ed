/*
 * Starts MainActivity from an intent that carries a notification's payload, title and message,
 * then works through the Dart side. It checks that each of the three channels is registered: a
 * known method is answered, and an unknown one comes back as not implemented. It also checks that
 * the Keycloak config is loaded. Both the launch intent and a later new intent must reach Dart as
 * mbc_push onNotification calls, in that order.
 */
package com.zenvenia.connectedcargo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.drasato.keycloak_intune.keycloak.KeycloakUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.Host;
import io.flutter.embedding.engine.dart.DartSide;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersThePlugInsAndHandsTheClickedNotificationToDart() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("payload", "p1").putExtra("title", "T").putExtra("message", "M");
        ActivityController<MainActivity> controller = Host.startApp(launch);
        // The Dart side records every message the app sends, and it can also call into the
        // channels.
        DartSide dart = controller.get().getFlutterEngine().getDartSide();

        assertEquals("success: Android 15", dart.call("keycloak_intune", "getPlatformVersion", null).toString());
        assertTrue(dart.call("fwk_security", "nope", null).isNotImplemented());
        assertTrue(dart.call("mbc_push", "nope", null).isNotImplemented());
        assertTrue(dart.call("keycloak_intune", "nope", null).isNotImplemented());
        assertEquals("connected-cargo-app", KeycloakUtil.keycloakConfig.getClient_id());

        // This intent carries only a payload, so its title and message arrive as null, and its
        // type is clickAction rather than the create sent for the launch intent.
        controller.newIntent(new Intent().putExtra("payload", "p2"));
        // Idling delivers the new intent before the messages are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[mbc_push onNotification {payload=p1, type=create, title=T, message=M}, mbc_push onNotification {payload=p2, type=clickAction, title=null, message=null}]",
                dart.getMessages().toString());
        controller.pause().stop().destroy();
    }
}
