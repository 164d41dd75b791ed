// Stands in for the Keycloak server (realm "cargo") that the keycloak_intune plug-in signs in
// against: the OpenID Connect auth, token and logout endpoints and the "/auth" speed probe,
// served in memory on 127.0.0.1 for runs and tests.
package standin.keycloak;

import com.google.gson.JsonObject;
import com.microsoft.identity.client.PublicClientApplication;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.LoopbackServer;

/**
 * A small OpenID Connect provider for one realm. Users are added with {@link #addUser}; sessions,
 * codes and refresh tokens live in memory until {@link #stop()}.
 */
public final class KeycloakStandIn extends LoopbackServer {

    public static final String REALM = "cargo";
    public static final String REALM_PATH = "/auth/realms/" + REALM;
    public static final String OIDC_PATH = REALM_PATH + "/protocol/openid-connect/";
    public static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long CODE_LIFETIME_MILLIS = 60_000L;
    private static final String[] CARRIED_PARAMS = {"response_type", "client_id", "redirect_uri",
            "scope", "state", "nonce", "code_challenge", "code_challenge_method"};

    private record User(String id, String username, String password, String email) {
    }

    private record AuthCode(String clientId, String redirectUri, String username, String challenge,
                            String scope, String nonce, long expiresAt) {
    }

    private record RefreshToken(String sessionId, String clientId, long expiresAt) {
    }

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final User user;
        final String clientId;
        final String scope;
        final String nonce;
        final long authTime = System.currentTimeMillis() / 1000;
        /**
         * Sessions here end only when logout clears this flag; Keycloak also ends them after its
         * idle and maximum session timeouts.
         */
        volatile boolean active = true;

        Session(User user, String clientId, String scope, String nonce) {
            this.user = user;
            this.clientId = clientId;
            this.scope = scope;
            this.nonce = nonce;
        }
    }

    /** An OAuth error answer: HTTP status, error code and description. */
    private static final class OAuthError extends Exception {
        final int status;
        final String error;

        OAuthError(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, AuthCode> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, RefreshToken> refreshTokens = new ConcurrentHashMap<>();
    /**
     * A fresh random HMAC key for each instance, and no route here serves it; Keycloak signs with
     * the realm's RSA key, RS256, by default, and publishes that key.
     */
    private final byte[] signingKey = randomBytes(32);
    private volatile int accessLifetimeSeconds = 300;
    private volatile int refreshLifetimeSeconds = 1800;

    public KeycloakStandIn() {
        super("keycloak-stand-in");
    }

    /** Adds (or replaces) a realm user. Sign-in accepts the username or the email, any case. */
    public KeycloakStandIn addUser(String username, String password, String email) {
        // The id is a name-based UUID of the lowercased username, so a user keeps the same id
        // across runs and re-adds; Keycloak gives each new user a random UUID.
        String id = UUID.nameUUIDFromBytes(username.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();
        users.put(username.toLowerCase(Locale.ROOT), new User(id, username, password, email));
        return this;
    }

    /** Lifetime of refresh tokens issued from now on; 0 makes them inactive at once. */
    public void setRefreshLifetimeSeconds(int seconds) {
        refreshLifetimeSeconds = seconds;
    }

    /** The token issuer: baseUrl() + "/auth/realms/cargo". */
    public String issuer() {
        return baseUrl() + REALM_PATH;
    }

    /** baseUrl() + "/auth/realms/cargo/protocol/openid-connect/" (the config's base_uri). */
    public String openIdConnectUrl() {
        return baseUrl() + OIDC_PATH;
    }

    public String authorizationEndpoint() {
        return openIdConnectUrl() + "auth";
    }

    public String tokenEndpoint() {
        return openIdConnectUrl() + "token";
    }

    /** Number of sessions of this user (username, any case) that have not ended. */
    public int activeSessionCount(String username) {
        int n = 0;
        for (Session s : sessions.values()) {
            if (s.active && s.user.username().equalsIgnoreCase(username)) {
                n++;
            }
        }
        return n;
    }

    // ---- HTTP ----

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/auth") || path.equals("/auth/")) {
                send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Welcome</h1></body></html>");
            } else if (path.equals(OIDC_PATH + "auth")) {
                if (!method.equals("GET") && !method.equals("POST")) {
                    send(ex, 405, "text/plain", "Method not allowed");
                    return;
                }
                Map<String, List<String>> params = parseForm(ex.getRequestURI().getRawQuery());
                if (method.equals("POST")) {
                    params.putAll(parseForm(readBody(ex)));
                }
                authorize(ex, method.equals("POST"), params);
            } else if (path.equals(OIDC_PATH + "token") || path.equals(OIDC_PATH + "logout")) {
                if (!method.equals("POST")) {
                    send(ex, 405, "text/plain", "Method not allowed");
                    return;
                }
                Map<String, List<String>> form = parseForm(readBody(ex));
                try {
                    if (path.endsWith("token")) {
                        sendJson(ex, 200, token(form));
                    } else {
                        logout(form);
                        ex.sendResponseHeaders(204, -1);
                    }
                } catch (OAuthError e) {
                    JsonObject err = new JsonObject();
                    err.addProperty("error", e.error);
                    err.addProperty("error_description", e.getMessage());
                    sendJson(ex, e.status, err);
                }
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "stand-in error: " + e);
        }
    }

    // ---- authorization endpoint ----

    private void authorize(HttpExchange ex, boolean post, Map<String, List<String>> p) throws IOException {
        String clientId = first(p, "client_id");
        String redirectUri = first(p, "redirect_uri");
        String state = first(p, "state");
        // Any client_id and redirect_uri are accepted as given; Keycloak rejects a client it does
        // not know and a redirect URI outside the client's registered ones.
        if (isEmpty(clientId)) {
            send(ex, 400, "text/html; charset=utf-8", page("Invalid parameter: client_id", null));
            return;
        }
        if (isEmpty(redirectUri)) {
            send(ex, 400, "text/html; charset=utf-8", page("Invalid parameter: redirect_uri", null));
            return;
        }
        if (!"code".equals(first(p, "response_type"))) {
            redirect(ex, redirectUri, "error", "unsupported_response_type", "state", state);
            return;
        }
        String challenge = first(p, "code_challenge");
        // Only S256 passes here; Keycloak also accepts the plain method.
        if (!isEmpty(challenge) && !"S256".equals(first(p, "code_challenge_method"))) {
            redirect(ex, redirectUri, "error", "invalid_request",
                    "error_description", "Invalid parameter: code_challenge_method", "state", state);
            return;
        }
        String error = null;
        String shownName = first(p, "login_hint");
        if (post) {
            String name = first(p, "username");
            User user = findUser(name);
            if (user != null && user.password().equals(first(p, "password"))) {
                String code = randomToken();
                codes.put(code, new AuthCode(clientId, redirectUri, user.username(), isEmpty(challenge) ? null : challenge,
                        first(p, "scope"), first(p, "nonce"), System.currentTimeMillis() + CODE_LIFETIME_MILLIS));
                redirect(ex, redirectUri, "code", code, "state", state);
                return;
            }
            error = "Invalid username or password.";
            shownName = name;
        }
        // A GET always shows the form, since there is no sign-in cookie; Keycloak skips the form
        // while its browser session is live.
        send(ex, 200, "text/html; charset=utf-8", page(error, loginForm(p, shownName)));
    }

    private static String loginForm(Map<String, List<String>> p, String username) {
        StringBuilder sb = new StringBuilder();
        // The form posts back to the auth endpoint and carries the request's parameters in hidden
        // fields; Keycloak's form posts to its login-actions path with a session code instead.
        sb.append("<form id=\"kc-form-login\" method=\"post\" action=\"").append(OIDC_PATH).append("auth\">\n");
        for (String name : CARRIED_PARAMS) {
            String value = first(p, name);
            if (value != null) {
                sb.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                        .append(html(value)).append("\">\n");
            }
        }
        sb.append("<label for=\"username\">Username or email</label>\n")
                .append("<input id=\"username\" name=\"username\" type=\"text\" value=\"")
                .append(html(username == null ? "" : username)).append("\">\n")
                .append("<label for=\"password\">Password</label>\n")
                .append("<input id=\"password\" name=\"password\" type=\"password\" value=\"\">\n")
                .append("<input id=\"kc-login\" name=\"login\" type=\"submit\" value=\"Sign In\">\n")
                .append("</form>\n");
        return sb.toString();
    }

    private static String page(String error, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in to " + REALM
                + "</title></head><body>\n<h1>Sign in to your account</h1>\n"
                + (error == null ? "" : "<p id=\"input-error\">" + html(error) + "</p>\n")
                + (body == null ? "" : body) + "</body></html>\n";
    }

    private User findUser(String name) {
        if (name == null) {
            return null;
        }
        User u = users.get(name.toLowerCase(Locale.ROOT));
        if (u != null) {
            return u;
        }
        for (User candidate : users.values()) {
            if (candidate.email() != null && candidate.email().equalsIgnoreCase(name)) {
                return candidate;
            }
        }
        return null;
    }

    // ---- token endpoint ----

    private synchronized JsonObject token(Map<String, List<String>> f) throws OAuthError {
        String grantType = first(f, "grant_type");
        if (isEmpty(grantType)) {
            throw new OAuthError(400, "invalid_request", "Missing form parameter: grant_type");
        }
        String clientId = clientId(f);
        switch (grantType) {
            case "authorization_code":
                return codeGrant(f, clientId);
            case "refresh_token": {
                String token = first(f, "refresh_token");
                if (token == null) { // as Keycloak: an empty token is no token of the realm, "Invalid refresh token"
                    throw new OAuthError(400, "invalid_request", "No refresh token");
                }
                Session s = checkRefreshToken(token, clientId);
                // A used refresh token is always dropped, so each one refreshes only once;
                // Keycloak keeps it valid by default unless the realm turns on refresh token
                // revocation.
                refreshTokens.remove(token);
                return issue(s, null);
            }
            case TOKEN_EXCHANGE:
                return exchange(f, clientId);
            default:
                throw new OAuthError(400, "unsupported_grant_type", "Unsupported grant_type");
        }
    }

    private JsonObject codeGrant(Map<String, List<String>> f, String clientId) throws OAuthError {
        String code = first(f, "code");
        if (isEmpty(code)) {
            throw new OAuthError(400, "invalid_request", "Missing parameter: code");
        }
        AuthCode c = codes.remove(code);
        if (c == null || c.expiresAt() < System.currentTimeMillis() || !c.clientId().equals(clientId)) {
            throw invalidGrant("Code not valid");
        }
        if (!c.redirectUri().equals(first(f, "redirect_uri"))) {
            throw invalidGrant("Incorrect redirect_uri");
        }
        if (c.challenge() != null) {
            String verifier = first(f, "code_verifier");
            if (isEmpty(verifier)) {
                throw invalidGrant("PKCE verification failed: Code verifier not specified");
            }
            if (!c.challenge().equals(s256(verifier))) {
                throw invalidGrant("PKCE verification failed: Invalid code verifier");
            }
        }
        User user = users.get(c.username().toLowerCase(Locale.ROOT));
        if (user == null) {
            throw invalidGrant("User not found");
        }
        Session s = new Session(user, clientId, c.scope() == null ? "openid" : c.scope(), c.nonce());
        sessions.put(s.id, s);
        return issue(s, null);
    }

    private JsonObject exchange(Map<String, List<String>> f, String clientId) throws OAuthError {
        String subject = first(f, "subject_token");
        if (isEmpty(subject)) {
            throw new OAuthError(400, "invalid_request", "Missing parameter: subject_token");
        }
        String username;
        try {
            // The subject token is resolved through PublicClientApplication, and subject_issuer
            // and subject_token_type are ignored; Keycloak takes an outside token only through an
            // identity provider named by subject_issuer.
            username = PublicClientApplication.userOfAccessToken(subject);
        } catch (RuntimeException e) {
            username = null;
        }
        if (username == null) {
            throw invalidGrant("Invalid token");
        }
        User user = findUser(username);
        if (user == null) {
            throw invalidGrant("User not found");
        }
        String scope = first(f, "scope");
        Session s = new Session(user, clientId, isEmpty(scope) ? "openid email profile" : scope, null);
        sessions.put(s.id, s);
        return issue(s, "urn:ietf:params:oauth:token-type:access_token");
    }

    /** Checks a refresh token as both refresh and logout do, and answers its live session. */
    private Session checkRefreshToken(String token, String clientId) throws OAuthError {
        RefreshToken rt = refreshTokens.get(token);
        if (rt == null) {
            throw invalidGrant("Invalid refresh token");
        }
        if (!rt.clientId().equals(clientId)) {
            throw invalidGrant("Invalid refresh token. Token client and authorized client don't match");
        }
        if (rt.expiresAt() <= System.currentTimeMillis()) {
            throw invalidGrant("Token is not active");
        }
        Session s = sessions.get(rt.sessionId());
        if (s == null || !s.active) {
            throw invalidGrant("Session not active");
        }
        return s;
    }

    private JsonObject issue(Session s, String issuedTokenType) {
        long nowMillis = System.currentTimeMillis();
        long now = nowMillis / 1000;
        int accessLife = accessLifetimeSeconds;
        int refreshLife = refreshLifetimeSeconds;
        // Refresh tokens are random opaque strings looked up in memory, not the signed JWTs that
        // Keycloak issues.
        String refresh = randomToken();
        refreshTokens.put(refresh, new RefreshToken(s.id, s.clientId, nowMillis + refreshLife * 1000L));

        JsonObject access = claims(s, now, now + accessLife, "Bearer");
        access.addProperty("aud", "account");
        access.addProperty("scope", s.scope);
        JsonObject id = claims(s, now, now + accessLife, "ID");
        id.addProperty("aud", s.clientId);
        id.addProperty("auth_time", s.authTime);
        if (s.nonce != null) {
            id.addProperty("nonce", s.nonce);
        }

        JsonObject json = new JsonObject();
        json.addProperty("access_token", jwt(access));
        json.addProperty("expires_in", accessLife);
        json.addProperty("refresh_expires_in", refreshLife);
        json.addProperty("refresh_token", refresh);
        json.addProperty("token_type", "Bearer");
        json.addProperty("id_token", jwt(id));
        json.addProperty("not-before-policy", 0);
        json.addProperty("session_state", s.id);
        json.addProperty("scope", s.scope);
        if (issuedTokenType != null) {
            json.addProperty("issued_token_type", issuedTokenType);
        }
        return json;
    }

    private JsonObject claims(Session s, long iat, long exp, String typ) {
        JsonObject c = new JsonObject();
        c.addProperty("exp", exp);
        c.addProperty("iat", iat);
        c.addProperty("jti", UUID.randomUUID().toString());
        c.addProperty("iss", issuer());
        c.addProperty("sub", s.user.id());
        c.addProperty("typ", typ);
        c.addProperty("azp", s.clientId);
        c.addProperty("session_state", s.id);
        c.addProperty("sid", s.id);
        // Always true here, since users have no verification flag; Keycloak reports each user's
        // own flag.
        c.addProperty("email_verified", true);
        c.addProperty("preferred_username", s.user.username().toLowerCase(Locale.ROOT));
        if (s.user.email() != null) {
            c.addProperty("email", s.user.email());
        }
        return c;
    }

    // ---- logout endpoint ----

    private synchronized void logout(Map<String, List<String>> f) throws OAuthError {
        String clientId = clientId(f);
        String token = first(f, "refresh_token");
        if (token == null) { // as Keycloak: an empty token is no token of the realm, "Invalid refresh token"
            throw new OAuthError(400, "invalid_request", "No refresh token");
        }
        checkRefreshToken(token, clientId).active = false;
    }

    // ---- helpers ----

    private static String clientId(Map<String, List<String>> f) throws OAuthError {
        String clientId = first(f, "client_id");
        if (isEmpty(clientId)) {
            throw new OAuthError(401, "invalid_client", "Missing parameter: client_id");
        }
        return clientId;
    }

    private static OAuthError invalidGrant(String description) {
        return new OAuthError(400, "invalid_grant", description);
    }

    private String jwt(JsonObject payload) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            byte[] sig = mac.doFinal((header + "." + body).getBytes(StandardCharsets.US_ASCII));
            return header + "." + body + "." + b64.encodeToString(sig);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** BASE64URL(SHA-256(ASCII(verifier))), no padding: the S256 code challenge. */
    static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String randomToken() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String first(Map<String, List<String>> m, String key) {
        List<String> v = m.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void redirect(HttpExchange ex, String redirectUri, String... kv) throws IOException {
        StringBuilder location = new StringBuilder(redirectUri);
        char sep = redirectUri.contains("?") ? '&' : '?';
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                location.append(sep).append(kv[i]).append('=')
                        .append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
                sep = '&';
            }
        }
        ex.getResponseHeaders().set("Location", location.toString());
        ex.sendResponseHeaders(302, -1);
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(ex, status, "application/json", json.toString());
    }
}
