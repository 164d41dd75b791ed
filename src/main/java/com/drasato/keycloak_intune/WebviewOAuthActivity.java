/*
 * Signs the user in through the Keycloak page in a WebView and turns the redirect into tokens.
 * getWebviewOAuthIntent packs the request JSON, the request URI and the redirect prefix. onCreate
 * loads the request URI, and every navigation passes through handleUrl. When a URL starts with
 * returnedUri, handleUrl takes the code and the PKCE verifier from the serialised request and
 * posts the token exchange with KeycloakUtil.keycloakConfig. Success stores the refresh token and
 * email in Hawk and reports token data; any failure reports ERR_199 and a back press reports
 * ERR_193, each then closing the activity.
 */
package com.drasato.keycloak_intune;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drasato.keycloak_intune.handler.FlutterResultHandler;
import com.drasato.keycloak_intune.keycloak.KeycloakConfigBean;
import com.drasato.keycloak_intune.keycloak.KeycloakTokenBean;
import com.drasato.keycloak_intune.keycloak.KeycloakUtil;
import com.drasato.keycloak_intune.network.KeycloakService;
import com.drasato.keycloak_intune.util.RetrofitUtil;
import com.orhanobut.hawk.Hawk;

import net.openid.appauth.AuthorizationRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs the Keycloak sign-in page in a WebView, catches the redirect to returnedUri and exchanges
 * its code for tokens. The outcome goes to Flutter through FlutterResultHandler.
 */
public class WebviewOAuthActivity extends Activity {

    /**
     * The three keys are shared by the intent builder and the reads in this activity, so they must
     * stay in step.
     */
    private static final String EXTRA_REQUEST_JSON = "authorizationRequestJson";
    private static final String EXTRA_REQUEST_URI = "authorizationRequestUri";
    private static final String EXTRA_RETURNED_URI = "returnedUri";
    private String TAG = getClass().getName();

    public static Intent getWebviewOAuthIntent(Context context, String authorizationRequestJson, String authorizationRequestUri, String returnedUri) {
        Intent intent = new Intent(context, WebviewOAuthActivity.class);
        intent.putExtra(EXTRA_REQUEST_JSON, authorizationRequestJson);
        intent.putExtra(EXTRA_REQUEST_URI, authorizationRequestUri);
        intent.putExtra(EXTRA_RETURNED_URI, returnedUri);
        // The Constant.SP_EMAIL extra is not set here; a caller that wants the login hint puts it
        // on the returned intent.
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Both overloads route to handleUrl, so the redirect is caught whether the WebView calls
        // the String form or the WebResourceRequest form.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }
        });
        setContentView(webView);

        Uri.Builder uri = Uri.parse(getIntent().getStringExtra(EXTRA_REQUEST_URI)).buildUpon();
        // The saved email pre-fills the sign-in form.
        String email = getIntent().getStringExtra(Constant.SP_EMAIL);
        if (email != null && !email.isEmpty()) {
            uri.appendQueryParameter("login_hint", email);
        }
        webView.loadUrl(uri.build().toString());
    }

    @Override
    public void onBackPressed() {
        // The error is sent before super.onBackPressed finishes the activity.
        FlutterResultHandler.getInstance().returnErrorEvent(this, Constant.ERR_193, Constant.ERR_193_MSG);
        super.onBackPressed();
    }

    /**
     * Returns false for any URL the WebView should load itself; the redirect to returnedUri is
     * taken over and answered here.
     */
    private boolean handleUrl(String url) {
        String returnedUri = getIntent().getStringExtra(EXTRA_RETURNED_URI);
        if (returnedUri == null || !url.startsWith(returnedUri)) {
            return false;
        }
        Uri redirect = Uri.parse(url);
        String code = redirect.getQueryParameter("code");
        // A returned error parameter or a missing code both end the flow; returning true keeps the
        // WebView from loading the redirect.
        if (redirect.getQueryParameter("error") != null || code == null) {
            Log.i(TAG, "handleUrl: sign-in failed: " + redirect.getQueryParameter("error"));
            finishWithError(Constant.ERR_199, Constant.ERR_199_MSG);
            return true;
        }
        String codeVerifier;
        try {
            // The verifier must come from the same request that built the sign-in URL, because
            // PKCE has the token endpoint check it against the challenge sent there.
            codeVerifier = AuthorizationRequest.jsonDeserialize(getIntent().getStringExtra(EXTRA_REQUEST_JSON)).codeVerifier;
        } catch (JSONException e) {
            e.printStackTrace();
            finishWithError(Constant.ERR_199, Constant.ERR_199_MSG);
            return true;
        }
        KeycloakConfigBean config = KeycloakUtil.keycloakConfig;
        // Under OAuth the redirect URI sent with an authorization_code grant must equal the one
        // used in the authorization request.
        Call<KeycloakTokenBean> call = RetrofitUtil.getInstance().getKeycloakRetrofit().create(KeycloakService.class)
                .token(config.getClient_id(), config.getClient_secret(), code, "authorization_code", config.getRedirect_uri(), codeVerifier);
        call.enqueue(new Callback<KeycloakTokenBean>() {
            @Override
            public void onResponse(Call<KeycloakTokenBean> call, Response<KeycloakTokenBean> response) {
                Log.i(TAG, "token onResponse: " + response.code());
                KeycloakTokenBean bean = response.body();
                // Only 200 with a parsed body counts as success; any other status, even another
                // 2xx, is an error.
                if (response.code() != 200 || bean == null) {
                    finishWithError(Constant.ERR_199, Constant.ERR_199_MSG);
                    return;
                }
                Hawk.put(Constant.SP_REFRESH_TOKEN, bean.getRefresh_token());
                // Stores "" when the id token has no readable email claim.
                Hawk.put(Constant.SP_EMAIL, getEmail(bean.getId_token()));
                FlutterResultHandler.getInstance().returnSuccessEvent(WebviewOAuthActivity.this, KeycloakUtil.getInstance().genTokenInfoData(bean));
                runOnUiThread(WebviewOAuthActivity.this::finish);
            }

            @Override
            public void onFailure(Call<KeycloakTokenBean> call, Throwable t) {
                Log.i(TAG, "token onFailure: " + t.getMessage());
                finishWithError(Constant.ERR_199, Constant.ERR_199_MSG);
            }
        });
        // Every path past the prefix check returns true, so the redirect URL itself is never
        // shown.
        return true;
    }

    /**
     * finish is posted to the UI thread, so this can be called from a network callback.
     */
    private void finishWithError(String code, String message) {
        FlutterResultHandler.getInstance().returnErrorEvent(this, code, message);
        runOnUiThread(this::finish);
    }

    /**
     * The email claim of the id token's payload (base64url JSON), "" when there is none.
     */
    private static String getEmail(String idToken) {
        try {
            // The payload is the second dot-separated part: for "h.p.s" only "p" is decoded. A
            // null token, or one without a second part, throws and yields "".
            String payload = new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            return new JSONObject(payload).optString("email");
        } catch (Exception e) {
            return "";
        }
    }
}
