// Stand-in for MSAL's PublicClientApplication: an in-memory single-account sign-in with no service.
// A run names the person at the sign-in page (setSignInUser) or a page error (setSignInError);
// issued access tokens are remembered so a token endpoint can find their user (userOfAccessToken).
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.microsoft.identity.client.exception.MsalException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All account and token state is static and kept in memory, so every instance shares it until
 * reset; MSAL keeps its account cache on disk.
 */
public class PublicClientApplication implements ISingleAccountPublicClientApplication {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> TOKEN_USERS = new ConcurrentHashMap<>();

    private static volatile IAccount signedIn;
    private static volatile String signInUser;
    private static volatile String signInError;

    private final String tenantId;

    private PublicClientApplication(String tenantId) {
        this.tenantId = tenantId;
    }

    // ---- controls for a run ----

    /** The person at the sign-in page: signIn with no hint and signInAgain sign this user in; null = nobody (cancel). */
    public static void setSignInUser(String username) {
        signInUser = username;
    }

    /** An error code the sign-in page reports (onError) until cleared with null. */
    public static void setSignInError(String errorCode) {
        signInError = errorCode;
    }

    /** The username an access token was issued to, or null for an unknown token. */
    public static String userOfAccessToken(String accessToken) {
        return accessToken == null ? null : TOKEN_USERS.get(accessToken);
    }

    /** The signed-in username, or null. */
    public static String signedInUsername() {
        IAccount account = signedIn;
        return account == null ? null : account.getUsername();
    }

    /** Forgets the signed-in account, the named user, the page error and all issued tokens. */
    public static void reset() {
        signedIn = null;
        signInUser = null;
        signInError = null;
        TOKEN_USERS.clear();
    }

    // ---- creation ----

    public static void createSingleAccountPublicClientApplication(
            Context context, int configFileResourceId,
            final IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        String tenant;
        try {
            JSONObject config = new JSONObject(readRaw(context, configFileResourceId));
            // Only account_mode and the first authority's tenant are read, whereas MSAL validates
            // the whole configuration, including client_id and redirect_uri.
            if (!"SINGLE".equalsIgnoreCase(config.optString("account_mode"))) {
                final MsalException e = new MsalException("invalid_configuration",
                        "account_mode in the configuration is not SINGLE");
                post(() -> listener.onError(e));
                return;
            }
            tenant = "common";
            JSONArray authorities = config.optJSONArray("authorities");
            if (authorities != null && authorities.length() > 0) {
                JSONObject audience = authorities.getJSONObject(0).optJSONObject("audience");
                if (audience != null && audience.has("tenant_id")) {
                    tenant = audience.getString("tenant_id");
                }
            }
        } catch (Exception ex) {
            final MsalException e = new MsalException("invalid_configuration",
                    "Unable to read the configuration: " + ex);
            post(() -> listener.onError(e));
            return;
        }
        final PublicClientApplication app = new PublicClientApplication(tenant);
        post(() -> listener.onCreated(app));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String readRaw(Context context, int id) throws Exception {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // ---- ISingleAccountPublicClientApplication ----

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, Prompt prompt,
                       AuthenticationCallback callback) {
        // A non-empty hint signs that user in with no page shown; MSAL only pre-fills the hint on
        // its sign-in page.
        String user = loginHint != null && !loginHint.isEmpty() ? loginHint : signInUser;
        interactive(user, callback);
    }

    @Override
    public void signInAgain(Activity activity, String[] scopes, Prompt prompt, AuthenticationCallback callback) {
        interactive(signInUser, callback);
    }

    private void interactive(final String user, final AuthenticationCallback callback) {
        final String error = signInError;
        post(() -> {
            if (error != null) {
                callback.onError(new MsalException(error, "Sign-in page reported " + error));
            } else if (user == null) {
                callback.onCancel();
            } else {
                IAccount account = new MultiTenantAccount(user, tenantId);
                // Replaces any account already signed in, whereas MSAL refuses signIn while an
                // account is signed in.
                signedIn = account;
                callback.onSuccess(issue(account));
            }
        });
    }

    @Override
    public void signOut(final SignOutCallback callback) {
        post(() -> {
            if (signedIn == null) {
                callback.onError(new MsalException("no_current_account", "No account is signed in"));
            } else {
                signedIn = null;
                callback.onSignOut();
            }
        });
    }

    @Override
    public void getCurrentAccountAsync(final CurrentAccountCallback callback) {
        // Never calls onAccountChanged, which MSAL calls when the cached account has changed.
        post(() -> callback.onAccountLoaded(signedIn));
    }

    @Override
    public IAuthenticationResult acquireTokenSilent(String[] scopes, String authority)
            throws MsalException, InterruptedException {
        IAccount account = signedIn;
        if (account == null) {
            throw new MsalException("no_current_account", "No account is signed in");
        }
        // Makes a new random, opaque token on every call, on any thread; MSAL serves cached tokens
        // and refuses this call on the main thread.
        return issue(account);
    }

    private static IAuthenticationResult issue(final IAccount account) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        final String token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        TOKEN_USERS.put(token, account.getUsername());
        return new IAuthenticationResult() {
            @Override
            public String getAccessToken() {
                return token;
            }

            @Override
            public IAccount getAccount() {
                return account;
            }
        };
    }
}
