/*
 * Runs Keycloak sign-in for the plugin. init loads a JSON config from a raw resource, decrypts its
 * client secret and keeps the result in the static keycloakConfig, which the refresh and logout
 * paths read afterwards. testHostSpeed sends one probe, and its answer makes switchHosts either
 * keep the config or rewrite every endpoint in it to a ".cn" host, so init must have stored the
 * config before that callback fires. signin hands an OpenID authorization request to a webview
 * activity, while refreshToken and signout call the token and logout endpoints through Retrofit
 * and report back through FlutterResultHandler. The refresh token is kept in Hawk storage,
 * replaced after each successful refresh and deleted on logout.
 */
package com.drasato.keycloak_intune.keycloak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.drasato.keycloak_intune.Constant;
import com.drasato.keycloak_intune.WebviewOAuthActivity;
import com.drasato.keycloak_intune.handler.FlutterResultHandler;
import com.drasato.keycloak_intune.handler.LoginType;
import com.drasato.keycloak_intune.network.FirebaseService;
import com.drasato.keycloak_intune.network.KeycloakService;
import com.drasato.keycloak_intune.network.KeycloakTestService;
import com.drasato.keycloak_intune.util.Base64;
import com.drasato.keycloak_intune.util.GsonUtil;
import com.drasato.keycloak_intune.util.RSAUtils;
import com.drasato.keycloak_intune.util.RetrofitUtil;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationServiceConfiguration;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callers go through getInstance, but most state here is static, so the config, login type and
 * host choice are shared no matter which instance is used.
 */
public class KeycloakUtil {

    public KeycloakUtil() {

    }

    /**
     * Eagerly created single instance, which also owns the one isSwitched latch.
     */
    private static final KeycloakUtil instance = new KeycloakUtil();

    public static KeycloakUtil getInstance() {
        return instance;
    }

    /**
     * Replaced with a fresh AuthState, holding only the authorization and token endpoints, on
     * every signin call.
     */
    public static AuthState keycloakAuthState;
    public static KeycloakConfigBean keycloakConfig;
    public static LoginType loginType;
    /**
     * Stays UNKNOWN until switchHosts runs for the first time, then becomes COM or CN for the rest
     * of the process.
     */
    public static String keycloakType = Constant.UNKNOWN;
    /**
     * Request code for startActivityForResult in signin, so the webview's result arrives at the
     * calling activity under this code.
     */
    private final int kKeycloakWebviewIntent = 8888;
    public static Boolean isEnableLogs;
    /**
     * Latch that makes only the first switchHosts call take effect.
     */
    private boolean isSwitched = false;

    /**
     * Reads the whole raw resource as text and maps it onto KeycloakConfigBean with Gson; a
     * resource id that does not exist surfaces as Resources.NotFoundException, which is not caught
     * here.
     */
    public KeycloakConfigBean readConfiguration(Context context, int keycloakSource) {
        InputStream is = null;

        byte[] configData;
        try {
            is = context.getResources().openRawResource(keycloakSource);
            // The buffer is sized from available() and filled by a single read call.
            configData = new byte[is.available()];
            is.read(configData);
        } catch (IOException ex) {
            // IO failures are rethrown unchecked, so init's callback is not called on this path.
            throw new IllegalArgumentException("Unable to open provided configuration file.", ex);
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // Decoded with the platform default charset.
        String configStr = new String(configData);
        KeycloakConfigBean keycloakConfigBean = GsonUtil.gson2Bean(configStr, KeycloakConfigBean.class);
        Log.i("KeycloakUtil", "readConfiguration: " + keycloakConfigBean);
        return keycloakConfigBean;

    }

    /**
     * Parses the config, decrypts its client secret and, when a callback is supplied, stores the
     * config as the shared keycloakConfig used by refresh, logout and host switching.
     */
    public void init(Context context, LoginType loginType, int keycloakSource, KeycloakInitCallBack callBack) {
        KeycloakUtil.loginType = loginType;
        KeycloakConfigBean keycloakConfigBean = getInstance().readConfiguration(context, keycloakSource);
        if (keycloakConfigBean != null) {
            //decrypt client secret base64 format.
            byte[] clientSecret = new byte[0];
            try {
                // The stored secret is Base64 text that is decoded and then RSA-decrypted with the
                // private key; if either step throws, the stack trace is printed and init goes on
                // with the zero-length array.
                clientSecret = RSAUtils.decryptByPrivateKey(Base64.decode(keycloakConfigBean.getClient_secret()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            keycloakConfigBean.setClient_secret(new String(clientSecret));
        } else if (callBack != null) {
            callBack.onInitFail();
            return;
        }
        // The config is stored in keycloakConfig and isEnableLogs is set only when a callback is
        // given; with a null callback init leaves both untouched. A config that does not parse
        // calls onInitFail instead.
        if (callBack != null) {
            // Logging is switched on only when logHostUrl is non-null and non-empty.
            if (keycloakConfigBean.getLogHostUrl() != null && !keycloakConfigBean.getLogHostUrl().isEmpty()) {
                isEnableLogs = true;
            } else {
                isEnableLogs = false;
            }
            KeycloakUtil.keycloakConfig = keycloakConfigBean;
            callBack.onInitSuccess(keycloakConfigBean);
        }
    }

    /**
     * Only the Firebase probe runs, and its callback decides the host once through switchHosts.
     */
    public void testHostSpeed(Context context) {
        testFirebaseSpeed(context);
    }

    /**
     * Any HTTP response, including an error status, counts as reachable and selects CN; a
     * transport failure only logs.
     */
    private void testCnSpeed(Context context) {
        retrofit2.Call<ResponseBody> call = RetrofitUtil.getInstance().getKeycloakTestCnRetrofit().create(KeycloakTestService.class).callHome();
        Log.i("Network Speed Test", "-=-=-=-=-=-=-=-=-=-=-Start testCnSpeed-=-=-=-=-=-=-=-=-=-=-");
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("Network Speed Test", "testCnSpeed onResponse: " + response.code());
                switchHosts(Constant.CN, context);
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                Log.d("Network Speed Test", "testCnSpeed onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Mirror of testCnSpeed: any HTTP response selects COM and a transport failure only logs.
     */
    private void testComSpeed(Context context) {
        retrofit2.Call<ResponseBody> call = RetrofitUtil.getInstance().getKeycloakTestComRetrofit().create(KeycloakTestService.class).callHome();
        Log.i("Network Speed Test", "-=-=-=-=-=-=-=-=-=-=-Start testComSpeed-=-=-=-=-=-=-=-=-=-=-");
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("Network Speed Test", "testComSpeed onResponse: " + response.code());
                switchHosts(Constant.COM, context);
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                Log.d("Network Speed Test", "testComSpeed onFailure: " + t.getMessage());
            }
        });
    }

    private void testFirebaseSpeed(Context context) {
        retrofit2.Call<ResponseBody> call = RetrofitUtil.getInstance().getFirebaseRetrofit().create(FirebaseService.class).callFirebase();
        Log.i("Network Speed Test", "-=-=-=-=-=-=-=-=-=-=-Start testComSpeed-=-=-=-=-=-=-=-=-=-=-");
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("Network Speed Test", "testComSpeed onResponse: " + response.code());
                // Getting any HTTP response, whatever its status code, means the probe succeeded,
                // so COM is kept.
                switchHosts(Constant.COM, context);
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                Log.d("Network Speed Test", "testComSpeed onFailure: " + t.getMessage());
                // A transport failure such as a timeout or DNS error selects the CN host.
                switchHosts(Constant.CN, context);
            }
        });
    }

    /**
     * Synchronized so that concurrent Retrofit callbacks cannot both pass the isSwitched check;
     * after the first call, later ones do nothing.
     */
    private synchronized void switchHosts(String host, Context context) {
        if (!isSwitched) {
            if (Constant.COM.equals(host)) {
                keycloakType = Constant.COM;
                Log.i("Network Speed Test", "Auto switch to Com");
            } else {
                Log.i("Network Speed Test", "Auto switch to CN");
                keycloakType = Constant.CN;

                // Point every endpoint at the ".cn" variant of the base host.
                String oldHost = Uri.parse(keycloakConfig.getBase_uri()).getHost();
                // Every occurrence of the old host is replaced, so with base host h an endpoint on
                // h/token becomes h.cn/token; the endpoint getters must not return null here.
                keycloakConfig.setAuthorization_endpoint_uri(keycloakConfig.getAuthorization_endpoint_uri().replace(oldHost, oldHost + ".cn"));
                keycloakConfig.setToken_endpoint_uri(keycloakConfig.getToken_endpoint_uri().replace(oldHost, oldHost + ".cn"));
                keycloakConfig.setRegistration_endpoint_uri(keycloakConfig.getRegistration_endpoint_uri().replace(oldHost, oldHost + ".cn"));
                keycloakConfig.setUser_info_endpoint_uri(keycloakConfig.getUser_info_endpoint_uri().replace(oldHost, oldHost + ".cn"));
                // Rewritten last because oldHost was read from base_uri; since the latch blocks a
                // second pass, h.cn can never become h.cn.cn.
                keycloakConfig.setBase_uri(keycloakConfig.getBase_uri().replace(oldHost, oldHost + ".cn"));
            }
            isSwitched = true;
        }

    }

    /**
     * Starts an authorization-code flow in WebviewOAuthActivity; nothing is returned here, and the
     * outcome comes back to the activity as an activity result.
     */
    public void signin(Activity activity, KeycloakConfigBean keycloakConfigBean, String email) {
        AuthorizationServiceConfiguration authorizationServiceConfiguration = new AuthorizationServiceConfiguration(Uri.parse(keycloakConfigBean.getAuthorization_endpoint_uri()), Uri.parse(keycloakConfigBean.getToken_endpoint_uri()));
        keycloakAuthState = new AuthState(authorizationServiceConfiguration);
        // For example, with enable_offline_token true the scope is "openid email profile
        // offline_access".
        StringBuilder scope = new StringBuilder("openid " + "email profile");
        if (keycloakConfigBean.isEnable_offline_token()) {
            scope.append(" offline_access");
        }
        // 构建认证请求信息
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(authorizationServiceConfiguration
                , keycloakConfigBean.getClient_id(),
                "code",
                Uri.parse(keycloakConfigBean.getRedirect_uri()))
                .setScope(scope.toString());
        AuthorizationRequest authorizationRequest = builder.build();
        String authorizationRequestUri = authorizationRequest.toUri().toString();
        String returnedUri = keycloakConfigBean.getRedirect_uri();
        // The request is passed both as serialized JSON and as its full URI, together with the
        // redirect URI the webview is told to watch for.
        String authorizationRequestJson = authorizationRequest.jsonSerializeString();
        //To deal with the webview
        Intent intent = WebviewOAuthActivity.getWebviewOAuthIntent(activity.getApplicationContext(), authorizationRequestJson, authorizationRequestUri, returnedUri);

        // The email extra is optional and is only added when non-null.
        if (email != null) {
            intent.putExtra(Constant.SP_EMAIL, email);
        }

        activity.startActivityForResult(intent, kKeycloakWebviewIntent);
    }

    /**
     * With needReturnValue the server session is ended first, and local cleanup plus the success
     * event follow once the call completes; without it only the local token and cookies are
     * cleared and no result is reported.
     */
    public void signout(Activity activity, boolean needReturnValue) {
        if (needReturnValue) {
            callLogoutService(activity, needReturnValue);
        } else {
            doLogoutAction(activity, needReturnValue);
        }
    }


    /**
     * Exchanges the stored refresh token for new tokens and answers Flutter with either a token
     * map or an error code.
     */
    public void refreshToken(Activity activity) {
        //To get refresh token and call service to get access token.
        callRefreshTokenEndPoint(new CallTokenEndPointCallBack() {
            @Override
            public void onSuccess(KeycloakTokenBean keycloakTokenBean) {
                // The refresh token from the response replaces the stored one, so the next refresh
                // sends the newest value.
                Hawk.put(Constant.SP_REFRESH_TOKEN, keycloakTokenBean.getRefresh_token());
                Log.d("IntuneApp", "keycloak access token received");
                HashMap<String, Object> tokenInfo = genTokenInfoData(keycloakTokenBean);
                Log.d("IntuneApp", "tokenInfo :" + tokenInfo.keySet());
                FlutterResultHandler.getInstance().returnSuccessEvent(activity, tokenInfo);
            }

            @Override
            public void onFail(String error) {
                // A null error message is reported as SERVICE_UNAVAILABLE with no message.
                if (error != null) {
                    Log.d("IntuneApp", "failed to get keycloak token = " + error);
                    // For example, an error body containing "Invalid refresh token" is reported as
                    // code "401", while an unmatched body such as a gateway error page becomes
                    // SERVICE_UNAVAILABLE.
                    if (error.contains("Token is not active") || error.contains("Invalid refresh token") || error.contains("Session not active")) {
                        FlutterResultHandler.getInstance().returnErrorEvent(activity, "401", error);
                    } else {
                        FlutterResultHandler.getInstance().returnErrorEvent(activity, "SERVICE_UNAVAILABLE", error);
                    }
                } else {
                    FlutterResultHandler.getInstance().returnErrorEvent(activity, "SERVICE_UNAVAILABLE", null);
                }

            }
        });
    }

    /**
     * Copies the seven token fields into the map handed to Flutter; absent bean fields go in as
     * null values under their keys.
     */
    public HashMap<String, Object> genTokenInfoData(KeycloakTokenBean keycloakTokenBean) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("access_token", keycloakTokenBean.getAccess_token());
        result.put("refresh_token", keycloakTokenBean.getRefresh_token());
        result.put("expires_in", keycloakTokenBean.getExpires_in());
        result.put("refresh_expires_in", keycloakTokenBean.getRefresh_expires_in());
        result.put("id_token", keycloakTokenBean.getId_token());
        result.put("scope", keycloakTokenBean.getScope());
        result.put("token_type", keycloakTokenBean.getToken_type());

        return result;
    }

    private void doLogoutAction(Activity activity, boolean needReturnValue) {
        // The stored refresh token is deleted, and the result returned, on every SDK level.
        Hawk.delete(Constant.SP_REFRESH_TOKEN);
        //remove cookies only for api level greater than android.os.Build.VERSION_CODES.LOLLIPOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clears all WebView cookies for the app without waiting for completion, as the
            // callback is null.
            CookieManager.getInstance().removeAllCookies(null);
        }
        if (needReturnValue) {
            FlutterResultHandler.getInstance().returnSuccessEvent(activity, true);
        }
    }

    /**
     * Posts a refresh_token grant with the shared client id and secret, and therefore needs init
     * to have stored keycloakConfig.
     */
    private void callRefreshTokenEndPoint(CallTokenEndPointCallBack callBack) {
        // When no token has been stored, the default value is sent as the refresh token anyway.
        String refreshToken = Hawk.get(Constant.SP_REFRESH_TOKEN, "");

        Call<KeycloakTokenBean> keycloakTokenBeanCall = RetrofitUtil.getInstance().getKeycloakRetrofit().create(KeycloakService.class)
                .refreshToken(keycloakConfig.getClient_id(), keycloakConfig.getClient_secret(), "refresh_token", refreshToken);

        keycloakTokenBeanCall.enqueue(new retrofit2.Callback<KeycloakTokenBean>() {
            @Override
            public void onResponse(retrofit2.Call<KeycloakTokenBean> call, Response<KeycloakTokenBean> response) {
                // Only status 200 counts as success; every other status, including other 2xx
                // codes, goes to onFail.
                if (response.code() == 200) {
                    KeycloakTokenBean result = response.body();
                    callBack.onSuccess(result);
                    Log.i("KeycloakUtil", "onResponse: ");
                } else {
                    try {
                        // The raw error body text is passed on, and refreshToken matches phrases
                        // inside it.
                        callBack.onFail(response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                        callBack.onFail(e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<KeycloakTokenBean> call, Throwable t) {
                Log.i("KeycloakUtil", "onResponse: call" + call);
                callBack.onFail(t.getMessage());
            }
        });

    }

    /**
     * Posts a logout for the stored refresh token and then always runs the local cleanup.
     */
    private void callLogoutService(Activity activity, boolean needReturnValue) {
        String refreshToken = Hawk.get(Constant.SP_REFRESH_TOKEN, "");
        Call<ResponseBody> responseBodyCall = RetrofitUtil.getInstance().getKeycloakRetrofit().create(KeycloakService.class)
                .logout(keycloakConfig.getClient_id(), keycloakConfig.getClient_secret(), refreshToken);

        responseBodyCall.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                // The response status is not checked, so local logout and the success event happen
                // even when the server rejects the request.
                doLogoutAction(activity, needReturnValue);
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                doLogoutAction(activity, needReturnValue);
            }
        });
    }

}
