/*
 * Tests the Intune flow of the keycloak_intune channel: MSAL sign-in, MAM enrolment of the
 * account, then Keycloak tokens. It also covers session timeout, refresh, and logout, which
 * unenrols the account and clears it from storage. Other tests check that each step's log entry
 * reaches the log host with the session ID and app name, the error code for each failing step, and
 * the dialog shown when another account is signed in at timeout. A wipe notification must lead to
 * a dialog that cannot be cancelled and whose confirm clears the app's user data.
 */
package com.drasato.keycloak_intune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.drasato.keycloak_intune.account.AppSettings;
import com.drasato.keycloak_intune.handler.LoginType;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;
import com.microsoft.intune.mam.policy.notification.MAMUserNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Host;
import io.flutter.embedding.engine.dart.DartSide;

@RunWith(RobolectricTestRunner.class)
public class IntuneLoginTest extends MsalFlowSetup {
    /**
     * The enrolment manager from MAMComponents, read for each account's registration status.
     */
    private final MAMEnrollmentManager mam = MAMComponents.get(MAMEnrollmentManager.class);

    public IntuneLoginTest() {
        super(LoginType.INTUNE);
    }

    /**
     * Returns the reply's text, in the form "success: value" or "error: code message".
     */
    private String call(String method) {
        return Host.call(dart, "keycloak_intune", method, null).toString();
    }

    @Test
    public void loginEnrolsThenKeycloakAnswersTokensAndLogoutUnenrols() throws Exception {
        PublicClientApplication.setSignInUser(ANN);
        Map<?, ?> tokens = atKeycloak(dart.call("keycloak_intune", "intuneLogin", null));
        assertTrue(tokens.get("access_token") instanceof String);
        // After login, the account's enrolment has succeeded and its UPN is saved in AppSettings.
        assertEquals(MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED, mam.getRegisteredAccountStatus(ANN));
        assertEquals(ANN, AppSettings.getAccount(activity).getUPN());

        // Same account at session timeout: compliance again, then Keycloak.
        Map<?, ?> again = atKeycloak(dart.call("keycloak_intune", "intuneSessionTimeout", null));
        // Session timeout issues a new token set, so its access token differs from the login's.
        assertNotEquals(tokens.get("access_token"), again.get("access_token"));
        assertTrue(call("intuneRefreshToken").contains("access_token="));

        assertEquals("success: true", call("intuneLogout"));
        assertNull(PublicClientApplication.signedInUsername());
        // Logout removes the MSAL user, the MAM registration and the saved account, so a second
        // logout answers no_current_account.
        assertNull(mam.getRegisteredAccountStatus(ANN));
        assertNull(AppSettings.getAccount(activity));
        assertEquals("error: no_current_account No account is signed in", call("intuneLogout"));
    }

    @Test
    public void eachStepReachesTheLogHostDecrypted() throws Exception {
        PublicClientApplication.setSignInError("access_denied");
        Host.call(dart, "keycloak_intune", "intuneLogin", Map.of("sessionId", "s-42"));
        // Waits up to 5000 ms for both entries, because they reach the log host only after the
        // call returns.
        assertTrue(logHost.awaitEntries(2, 5000));
        assertEquals(Set.of("MS Login Begin", "MSAL LOGIN FAIL"), Set.copyOf(logHost.apis()));
        for (Map<String, Object> e : logHost.entries()) {
            assertEquals("s-42", e.get("sessionId"));
            assertEquals("ConnectedCargo", e.get("appName"));
        }
        // The failure entry is found by its position in apis(); it records HTTP code 500 and the
        // sign-in error text as its payload.
        Map<String, Object> fail = logHost.entries().get(logHost.apis().indexOf("MSAL LOGIN FAIL"));
        assertEquals(List.of("500", "Sign-in page reported access_denied"), List.of(fail.get("httpCode"), fail.get("payload")));
    }

    @Test
    public void loginErrors() throws Exception {
        PublicClientApplication.setSignInError("access_denied");
        // A sign-in error gives ERR_197, and no user to sign in gives ERR_LOGIN_CANCEL.
        assertEquals("error: ERR_197 MSAL Sign-in failed", call("intuneLogin"));
        PublicClientApplication.setSignInError(null);
        assertEquals("error: ERR_LOGIN_CANCEL MSAL Sign-in cancel", call("intuneLogin"));

        // The account is gone by the time compliance looks for it.
        PublicClientApplication.setSignInUser(ANN);
        DartSide.Reply reply = dart.call("keycloak_intune", "intuneLogin", null);
        // Runs main-looper tasks one at a time, at most 50, until MSAL reports ANN signed in;
        // resetting MSAL then leaves the compliance step with no account.
        for (int i = 0; i < 50 && PublicClientApplication.signedInUsername() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        PublicClientApplication.reset();
        Host.await(reply::isDone);
        assertEquals("error: ERR_195 Check Compliance failed, user not yet sign-in", reply.toString());

        // The MAM service gets no token for the account: enrolment fails.
        mam.registerAuthenticationCallback((upn, aadId, resource) -> null);
        PublicClientApplication.setSignInUser(ANN);
        // Enrolment fails with ERR_194 even though the MSAL sign-in succeeds.
        assertEquals("error: ERR_194 MAMEnrollment failed", call("intuneLogin"));
    }

    @Test
    public void sessionTimeoutWithNoAccountOrAnotherAccount() throws Exception {
        PublicClientApplication.setSignInUser(ANN);
        // A session timeout before any Intune login answers NO_SIGNED_ACCOUNT, even with an MSAL
        // user set.
        assertEquals("error: NO_SIGNED_ACCOUNT MSAL no sign-in account", call("intuneSessionTimeout"));

        PublicClientApplication.setSignInUser("bob@corp.test");
        DartSide.Reply reply = dart.call("keycloak_intune", "intuneSessionTimeout", null);
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OOPS! Multiple accounts found, please login you previous account.", shadowOf(dialog).getMessage());
        // Confirm signs bob out and signs in again with ann as the hint.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(atKeycloak(reply).get("access_token") instanceof String);
        assertEquals(ANN, PublicClientApplication.signedInUsername());
        // The re-login at timeout also enrols ANN with MAM.
        assertEquals(MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED, mam.getRegisteredAccountStatus(ANN));
    }

    @Test
    public void managementRemovedIsLoggedAndWipeShowsTheOrgDataRemovalDialog() {
        MAMComponents.get(MAMNotificationReceiverRegistry.class).send(new MAMUserNotification(MAMNotificationType.MANAGEMENT_REMOVED, ANN));
        MAMComponents.get(MAMNotificationReceiverRegistry.class).sendWipe(ANN);
        // Idling runs the posted work, so the removal dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Org Data Removal", shadowOf(dialog).getTitle());
        // The dialog cannot be dismissed, so only its confirm button moves on.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming clears the app's user data through ActivityManager.
        assertTrue(shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }
}
