/*
 * Tests the Keycloak methods of the keycloak_intune channel, calling them the way Dart does, under
 * Robolectric. Each test starts the app, a Keycloak server holding one user, and points the app's
 * config at that server. The helpers chain together: open calls a method and keeps the sign-in
 * activity that call launched in web, signIn fills that page and waits for the pending reply, and
 * map checks the reply succeeded and returns its value. The tests check what the replies hold,
 * what ends up in Hawk, and how many sessions the server counts.
 */
package com.drasato.keycloak_intune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.orhanobut.hawk.Hawk;
import com.zenvenia.connectedcargo.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.Set;

import host.Host;
import io.flutter.embedding.engine.dart.DartSide;
import standin.keycloak.KeycloakStandIn;

@RunWith(RobolectricTestRunner.class)
public class KeycloakLoginTest {

    /**
     * The address registered for the test user: a login must store it under SP_EMAIL, and a
     * session timeout must send it as login_hint.
     */
    private static final String EMAIL = "ann@example.com";
    private ActivityController<MainActivity> app;
    private DartSide dart;
    private KeycloakStandIn kc;
    /**
     * Holds the sign-in activity launched by the latest open, so signIn and redirect only work
     * after an open.
     */
    private Activity web;

    @Before
    public void setUp() throws Exception {
        // The app must run before dart can be taken from its activity.
        app = Host.startApp(new Intent());
        dart = Host.dart(app.get());
        kc = new KeycloakStandIn().addUser("ann", "pw", EMAIL);
        kc.start();
        // The log-host slot stays null here, where MsalFlowSetup passes a log server.
        Host.pointConfigAt(kc.baseUrl(), null, kc.baseUrl() + "/");
    }

    @After
    public void tearDown() {
        kc.stop();
        app.pause().stop().destroy();
    }

    /** Calls method and opens the sign-in page the app started; the reply stays pending. */
    private DartSide.Reply open(String method) {
        DartSide.Reply reply = dart.call("keycloak_intune", method, null);
        // Taken after dart.call, because only that call starts the page; the reply is left pending
        // so the test can still act on the page first.
        web = Host.launchStarted(app.get());
        return reply;
    }

    /**
     * Enters the test user's credentials on the page in web, then blocks until the reply
     * completes, and returns that same reply so it can be passed on to map.
     */
    private DartSide.Reply signIn(DartSide.Reply reply) throws Exception {
        Host.signInAtPage(web, "ann", "pw");
        Host.await(reply::isDone);
        return reply;
    }

    /**
     * For methods that open no page, such as refresh and logout; the tests read these replies
     * straight away.
     */
    private DartSide.Reply call(String method) {
        return Host.call(dart, "keycloak_intune", method, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(DartSide.Reply reply) {
        // Using the reply's text as the message puts the error code and body into a failed
        // assertion.
        assertTrue(reply.toString(), reply.isSuccess());
        return (Map<String, Object>) reply.getValue();
    }

    private void redirect(String query) {
        WebView view = Host.webView(web);
        // Hands the redirect straight to the page's WebViewClient, as if the server had sent it,
        // so a test can supply queries the server never would, such as an error or a code it never
        // issued.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "com.zenvenia.connectedcargo://oauth2redirect?" + query);
    }

    @Test
    public void loginAnswersTheTokenMapAndSavesRefreshTokenAndEmail() throws Exception {
        Map<String, Object> tokens = map(signIn(open("keycloakLogin")));

        // Exactly these seven keys, no more and no fewer.
        assertEquals(Set.of("access_token", "refresh_token", "expires_in", "refresh_expires_in", "id_token", "scope", "token_type"), tokens.keySet());
        assertEquals("Bearer", tokens.get("token_type"));
        // 1800 seconds, i.e. a 30-minute refresh lifetime as the server sets it.
        assertEquals(1800, tokens.get("refresh_expires_in"));
        assertEquals(tokens.get("refresh_token"), Hawk.get(Constant.SP_REFRESH_TOKEN));
        assertEquals(EMAIL, Hawk.get(Constant.SP_EMAIL));
        assertTrue(web.isFinishing());
    }

    @Test
    public void refreshRotatesTheTokenAndLogoutEndsTheSession() throws Exception {
        Object first = map(signIn(open("keycloakLogin"))).get("refresh_token");

        // The refresh must issue a different token and overwrite the saved one, while the server
        // still counts a single session for the user.
        Object second = map(call("keycloakRefreshToken")).get("refresh_token");
        assertNotEquals(first, second);
        assertEquals(second, Hawk.get(Constant.SP_REFRESH_TOKEN));
        assertEquals(1, kc.activeSessionCount("ann"));

        // Logout removes the saved token and ends the server session, so the next refresh is
        // answered with 401.
        assertEquals("success: true", call("keycloakLogout").toString());
        assertFalse(Hawk.contains(Constant.SP_REFRESH_TOKEN));
        assertEquals(0, kc.activeSessionCount("ann"));
        assertEquals("401", call("keycloakRefreshToken").getErrorCode());
    }

    @Test
    public void refreshWithAnUnknownOrExpiredTokenAnswers401() throws Exception {
        Hawk.put(Constant.SP_REFRESH_TOKEN, "unknown");
        // The error text is the HTTP status followed by the server's JSON body, passed on
        // unchanged.
        assertEquals("error: 401 {\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}",
                call("keycloakRefreshToken").toString());

        // A zero lifetime makes each new refresh token expired the moment it is issued, so even a
        // fresh sign-in's token gets 401.
        kc.setRefreshLifetimeSeconds(0);
        signIn(open("keycloakLogin"));
        assertEquals("401", call("keycloakRefreshToken").getErrorCode());
    }

    @Test
    public void withTheServerDownRefreshAnswersServiceUnavailableAndLogoutStillTrue() {
        Hawk.put(Constant.SP_REFRESH_TOKEN, "some-token");
        // With the server stopped, refresh answers ERR_191 rather than an HTTP status, and logout
        // still answers true and clears the local token.
        kc.stop();

        assertEquals(Constant.ERR_191, call("keycloakRefreshToken").getErrorCode());
        assertEquals("success: true", call("keycloakLogout").toString());
        assertFalse(Hawk.contains(Constant.SP_REFRESH_TOKEN));
    }

    @Test
    public void anErrorRedirectOrARefusedCodeAnswersErr199AndBackAnswersErr193() {
        DartSide.Reply reply = open("keycloakLogin");
        // An error redirect gives ERR_199 and closes the page; each open below starts a new page
        // and replaces web.
        redirect("error=access_denied&state=s");
        Host.await(reply::isDone);
        assertEquals("error: ERR_199 Keycloak Sign-in failed", reply.toString());
        assertTrue(web.isFinishing());

        reply = open("keycloakLogin");
        // A code the server never issued is refused at the token exchange and also gives ERR_199.
        redirect("code=not-issued&state=s");
        Host.await(reply::isDone);
        assertEquals(Constant.ERR_199, reply.getErrorCode());

        reply = open("keycloakLogin");
        web.onBackPressed();
        Host.await(reply::isDone);
        assertEquals("error: ERR_LOGIN_CANCEL keycloak cancel", reply.toString());
    }

    @Test
    public void sessionTimeoutClearsTheTokenAndSignsInAgainWithTheSavedEmailAsHint() throws Exception {
        signIn(open("keycloakLogin"));

        DartSide.Reply reply = open("keycloakSessionTimeout");
        // The token is already gone before any sign-in, and the page loaded is the authorization
        // endpoint with the saved email as its hint.
        assertFalse(Hawk.contains(Constant.SP_REFRESH_TOKEN));
        Uri page = Uri.parse(shadowOf(Host.webView(web)).getLastLoadedUrl());
        assertEquals(EMAIL, page.getQueryParameter("login_hint"));
        assertTrue(page.toString().startsWith(kc.authorizationEndpoint()));

        // Signing in on that page completes the pending timeout reply with a new token map.
        assertTrue(map(signIn(reply)).containsKey("access_token"));
        assertEquals(EMAIL, Hawk.get(Constant.SP_EMAIL));
    }
}
