/*
 * Base class for tests of the INTUNE and AAD flows: a subclass picks the LoginType, and setUp
 * builds the same setting for each of them. setUp starts the Keycloak and log servers, clears the
 * static MSAL, Intune and MSALUtil state that an earlier test may have left, starts the app and
 * inits LoginManagement for the type. Only after that does it point the config at the servers.
 * atKeycloak lets a test finish the Keycloak step of a flow and read Dart's answer, and tearDown
 * destroys the app before it stops the servers.
 */
package com.drasato.keycloak_intune;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.drasato.keycloak_intune.handler.LoginManagement;
import com.drasato.keycloak_intune.handler.LoginType;
import com.drasato.keycloak_intune.msal.MSALUtil;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.zenvenia.connectedcargo.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import host.Host;
import io.flutter.embedding.engine.dart.DartSide;
import standin.keycloak.KeycloakStandIn;
import standin.loghost.LogHostStandIn;

/** The app started as one that uses the INTUNE or AAD flow: it inits that type itself, against the stand-ins. */
abstract class MsalFlowSetup {
    static final String ANN = "ann@corp.test";
    /**
     * ANN serves as both the username and the email of the one Keycloak user.
     */
    final KeycloakStandIn keycloak = new KeycloakStandIn().addUser(ANN, "pw", ANN);
    final LogHostStandIn logHost = new LogHostStandIn();
    private final LoginType type;
    ActivityController<MainActivity> app;
    Activity activity;
    DartSide dart;

    MsalFlowSetup(LoginType type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        keycloak.start();
        logHost.start();
        PublicClientApplication.reset();
        MAMComponents.reset();
        // Cleared by reflection because the object from getInstance can still hold a username from
        // an earlier test.
        ReflectionHelpers.setField(MSALUtil.getInstance(), "currUsername", null);
        app = Host.startApp(new Intent(Intent.ACTION_MAIN));
        activity = app.get();
        dart = Host.dart(activity);
        LoginManagement.getInstance(type).init(activity, "prod");
        Host.pointConfigAt(keycloak.baseUrl(), logHost.baseUrl(), keycloak.baseUrl());
        // Runs what has been posted to the main looper, which is how the MSAL stub delivers its
        // creation and sign-in results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the Keycloak page the flow opens, signs in there and answers Dart's reply. */
    Map<?, ?> atKeycloak(DartSide.Reply reply) throws Exception {
        // peekNextStartedActivity does not consume the intent, so launchStarted can still open the
        // page.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Host.signInAtPage(Host.launchStarted(activity), ANN, "pw");
        Host.await(reply::isDone);
        return (Map<?, ?>) reply.getValue();
    }

    @After
    public void tearDown() {
        // The app is destroyed first, while the servers it talks to are still up.
        app.pause().stop().destroy();
        keycloak.stop();
        logHost.stop();
    }
}
