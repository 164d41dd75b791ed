/*
 * Drives the AAD flows of the keycloak_intune channel against the MSAL client and the Keycloak
 * server from MsalFlowSetup, with ANN signed in before each test. Login and session timeout run
 * MSAL first and Keycloak second. Other tests cover MSAL errors, another account signed in at
 * timeout, AAD tokens and their exchange at the token endpoint, logout from both sides, and the
 * speed probe that chooses between the COM and CN hosts. KeycloakUtil keeps its configuration and
 * type in static fields, so the probe test resets them directly.
 */
package com.drasato.keycloak_intune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.drasato.keycloak_intune.handler.LoginType;
import com.drasato.keycloak_intune.intune.EnrollUtil;
import com.drasato.keycloak_intune.keycloak.KeycloakConfigBean;
import com.drasato.keycloak_intune.keycloak.KeycloakUtil;
import com.drasato.keycloak_intune.util.RetrofitUtil;
import com.microsoft.identity.client.PublicClientApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import host.Host;
import io.flutter.embedding.engine.dart.DartSide;
import okhttp3.OkHttpClient;
import standin.keycloak.KeycloakStandIn;

@RunWith(RobolectricTestRunner.class)
public class AADLoginTest extends MsalFlowSetup {
    public AADLoginTest() {
        super(LoginType.AAD);
    }

    @Before
    public void signInUser() {
        PublicClientApplication.setSignInUser(ANN);
    }

    private DartSide.Reply call(String method, Object args) {
        return Host.call(dart, "keycloak_intune", method, args);
    }

    /**
     * Unlike call, this hands back the reply without waiting, for flows whose Keycloak step
     * atKeycloak completes before the reply is read.
     */
    private DartSide.Reply start(String method) {
        return dart.call("keycloak_intune", method, null);
    }

    /**
     * Builds the token-exchange arguments: the endpoint URL plus form parameters for the exchange
     * grant with the given subject token.
     */
    private Map<String, Object> exchange(Object subjectToken) {
        return Map.of("url", keycloak.tokenEndpoint(), "param", Map.of("client_id", "connected-cargo-app",
                "grant_type", KeycloakStandIn.TOKEN_EXCHANGE, "subject_token", subjectToken, "scope", "openid read+write"));
    }

    @Test
    public void loginAndSessionTimeoutSignInToKeycloakAfterMsal() throws Exception {
        assertTrue(atKeycloak(start("keycloakLoginWithAADToken")).get("access_token") instanceof String);
        assertEquals(ANN, PublicClientApplication.signedInUsername());
        // A session timeout with the same user yields a refresh token, and the refresh call's text
        // includes a new access_token.
        assertTrue(atKeycloak(start("keycloakSessionTimeoutWithAAD")).get("refresh_token") instanceof String);
        assertTrue(call("keycloakRefreshTokenWithAAD", null).toString().contains("access_token="));
    }

    @Test
    public void msalErrorsAndAnotherAccountAtSessionTimeout() throws Exception {
        PublicClientApplication.setSignInError("access_denied");
        // An MSAL sign-in error is reported as ERR_197; clearing it lets the same test sign in
        // normally afterwards.
        assertEquals("error: ERR_197 MSAL Sign-in failed", call("keycloakLoginWithAADToken", null).toString());
        PublicClientApplication.setSignInError(null);
        atKeycloak(start("keycloakLoginWithAADToken"));

        PublicClientApplication.setSignInUser("bob@corp.test");
        DartSide.Reply reply = start("keycloakSessionTimeoutWithAAD");
        // Another user signed in at timeout makes the plugin show a confirm dialog, so the test
        // waits until that dialog exists before clicking.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirm signs bob out and signs in again with ann as the hint, then Keycloak.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(atKeycloak(reply).get("access_token") instanceof String);
        assertEquals(ANN, PublicClientApplication.signedInUsername());
        PublicClientApplication.setSignInUser(null);
        // With no user to sign in, MSAL cancels, which is reported as ERR_LOGIN_CANCEL.
        assertEquals("error: ERR_LOGIN_CANCEL MSAL Sign-in cancel", call("keycloakSessionTimeoutWithAAD", null).toString());
    }

    @Test
    public void getAADTokenAnswersTheSignedInAccountsToken() throws Exception {
        atKeycloak(start("keycloakLoginWithAADToken"));
        DartSide.Reply token = call("getAADToken", Map.of("scopes", List.of("api://cargo/.default")));
        // The MSAL client's record of whom it issued the token to must be ANN.
        assertEquals(ANN, PublicClientApplication.userOfAccessToken((String) token.getValue()));
    }

    @Test
    public void tokenExchangeAnswersTheServersTokens() throws Exception {
        atKeycloak(start("keycloakLoginWithAADToken"));
        // Empty scopes still yield a token, which becomes the subject of the exchange.
        Object aadToken = call("getAADToken", Map.of()).getValue();
        Map<?, ?> tokens = (Map<?, ?>) call("tokenExchange", exchange(aadToken)).getValue();
        assertEquals("urn:ietf:params:oauth:token-type:access_token", tokens.get("issued_token_type"));
        assertEquals("openid read+write", tokens.get("scope"));
        assertTrue(tokens.get("access_token") instanceof String);
    }

    @Test
    public void getAADTokenAndTokenExchangeErrors() {
        // Before any sign-in, getAADToken answers 401.
        assertEquals("error: 401 No account is signed in", call("getAADToken", Map.of()).toString());
        // The server refuses a subject token it never issued with 401.
        assertEquals("error: 401 401", call("tokenExchange", exchange("not-issued")).toString());
        // A request without the grant parameters and one sent to port 1 both come back as
        // SERVICE_UNAVAILABLE.
        assertEquals("error: SERVICE_UNAVAILABLE SERVICE_UNAVAILABLE", call("tokenExchange",
                Map.of("url", keycloak.tokenEndpoint(), "param", Map.of("client_id", "c"))).toString());
        assertEquals("error: SERVICE_UNAVAILABLE SERVICE_UNAVAILABLE", call("tokenExchange",
                Map.of("url", "http://127.0.0.1:1/token", "param", Map.of())).toString());
        // With the MSAL app cleared, getAADToken answers an error whose code and message are both
        // empty.
        EnrollUtil.mSingleAccountApp = null;
        assertEquals("error:  ", call("getAADToken", Map.of()).toString());
    }

    @Test
    public void logoutSignsOutOfMsalThenKeycloak() throws Exception {
        atKeycloak(start("keycloakLoginWithAADToken"));
        // Login opens exactly one Keycloak session for ANN, and logout must close it as well as
        // the MSAL sign-in.
        assertEquals(1, keycloak.activeSessionCount(ANN));
        assertEquals("success: true", call("keycloakLogoutWithAAD", null).toString());
        assertNull(PublicClientApplication.signedInUsername());
        assertEquals(0, keycloak.activeSessionCount(ANN));
        // The next call, made at once, gets its own answer, not a late one from the logout.
        assertTrue(atKeycloak(start("keycloakLoginWithAADToken")).get("access_token") instanceof String);
        call("keycloakLogoutWithAAD", null);
        // A second logout finds no MSAL account and answers no_current_account.
        assertEquals("error: no_current_account No account is signed in", call("keycloakLogoutWithAAD", null).toString());
    }

    @Test
    public void speedProbeAnswerSelectsComAndFailureRewritesEveryHostToCnOnce() throws Exception {
        // Resets the static state the probe reads: type UNKNOWN, the private isSwitched flag false
        // through reflection, and auto_switch_cn on so a switch is allowed.
        KeycloakUtil.keycloakType = Constant.UNKNOWN;
        Field switched = KeycloakUtil.class.getDeclaredField("isSwitched");
        switched.setAccessible(true);
        switched.set(KeycloakUtil.getInstance(), false);
        KeycloakUtil.keycloakConfig.setAuto_switch_cn(true);
        probe();
        // A probe the server answers selects COM and leaves the base URI at the server's OpenID
        // Connect URL.
        assertEquals(Constant.COM, KeycloakUtil.keycloakType);
        assertEquals(keycloak.openIdConnectUrl(), KeycloakUtil.keycloakConfig.getBase_uri());

        switched.set(KeycloakUtil.getInstance(), false);
        Host.pointConfigAt(keycloak.baseUrl(), null, "http://127.0.0.1:1/");
        probe();
        probe();
        assertEquals(Constant.CN, KeycloakUtil.keycloakType);
        KeycloakConfigBean c = KeycloakUtil.keycloakConfig;
        String cn = keycloak.baseUrl().replace("127.0.0.1", "127.0.0.1.cn") + "/auth/realms/cargo/";
        for (String uri : List.of(c.getBase_uri(), c.getAuthorization_endpoint_uri(), c.getToken_endpoint_uri(),
                c.getRegistration_endpoint_uri(), c.getUser_info_endpoint_uri())) {
            assertTrue(uri, uri.startsWith(cn));
        }
    }

    /** Runs the host speed test as init does with auto_switch_cn, until its answer is handled. */
    private void probe() {
        KeycloakUtil.getInstance().testHostSpeed(activity);
        // Waits until the client behind the Firebase Retrofit instance has no running call, then
        // idles the main looper so the response callback runs.
        OkHttpClient client = (OkHttpClient) RetrofitUtil.getInstance().getFirebaseRetrofit().callFactory();
        Host.await(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
