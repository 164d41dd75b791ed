/*
 * Runs the AAD login flow. A successful MSAL sign-in is followed by a Keycloak sign-in, and the
 * class also returns silent AAD access tokens and posts form-encoded token exchange requests. init
 * reads the env-specific MSAL and Keycloak raw configs, sets the shared MSAL authority and creates
 * the MSAL client; unlike the Intune flow, it registers no enrollment callback. Outcomes reach
 * Flutter through the shared FlutterResultHandler, which answers only the first outcome for each
 * pending call. On a session timeout with a different account, a sign-out-and-retry dialog runs.
 */
package com.drasato.keycloak_intune.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import com.drasato.keycloak_intune.Constant;
import com.drasato.keycloak_intune.intune.EnrollUtil;
import com.drasato.keycloak_intune.keycloak.KeycloakConfigBean;
import com.drasato.keycloak_intune.keycloak.KeycloakInitCallBack;
import com.drasato.keycloak_intune.keycloak.KeycloakUtil;
import com.drasato.keycloak_intune.msal.MSALSigninCallback;
import com.drasato.keycloak_intune.msal.MSALSignoutCallback;
import com.drasato.keycloak_intune.msal.MSALUtil;
import com.drasato.keycloak_intune.util.GsonUtil;
import com.drasato.keycloak_intune.util.NetworkLogUtil;
import com.drasato.keycloak_intune.util.ResourceUtil;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class KeycloakAADLoginHandler implements LoginInterface {

    public static KeycloakAADLoginHandler getInstance() {
        return instance;
    }

    private static final KeycloakAADLoginHandler instance = new KeycloakAADLoginHandler();
    private String TAG = this.getClass().getName();
    /**
     * Set only by getAADToken and read later in the same call.
     */
    private IAuthenticationResult authenticationResult;

    @Override
    public void init(Activity activity, String env) {

        // For example, env "dev" looks up the raw resources msal_config_dev and
        // keycloak_config_dev.
        int msalId = ResourceUtil.getResourceID(activity, "raw", "msal_config_" + env);
        int keycloakId = ResourceUtil.getResourceID(activity, "raw", "keycloak_config_" + env);

        // The tenant comes from the first configured authority only.
        String tenant = MSALUtil.getInstance().readConfiguration(activity, msalId)
                .getAuthorities().get(0).getAudience().getTenant_id();
        // getAADToken uses this value as the authority for its silent token request.
        Constant.kMSALAuthority = "https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/authorize";
        MSALUtil.getInstance().initMSALClient(activity, msalId);

        initKeycloak(activity, keycloakId);
    }

    private void initKeycloak(Activity activity, int keycloakId) {
        // A failed init is only logged. On success, a host speed test runs only when
        // auto_switch_cn is set in the config.
        KeycloakUtil.getInstance().init(activity, LoginType.INTUNE, keycloakId, new KeycloakInitCallBack() {
            @Override
            public void onInitSuccess(KeycloakConfigBean keycloakConfigBean) {
                Log.i(TAG, "onInitSuccess: ");
                if (keycloakConfigBean.isAuto_switch_cn()) {
                    KeycloakUtil.getInstance().testHostSpeed(activity);
                }
            }

            @Override
            public void onInitFail() {
                Log.i(TAG, "onKeycloakInitFail: ");
            }
        });
    }

    @Override
    public void login(Activity activity) {
        long startTime = System.currentTimeMillis();
        NetworkLogUtil.recordNetworkLog(activity, "MS Login Begin", startTime, "_undefined", startTime, "200", "");
        MSALUtil.getInstance().signin(activity, new MSALSigninCallback() {
            @Override
            public void onSuccess(String username) {
                long endTime = System.currentTimeMillis();
                NetworkLogUtil.recordNetworkLog(activity, "MSAL LOGIN SUCCESS", endTime, username, endTime, "200", "");
                // Keycloak sign-in uses the loaded KeycloakUtil.keycloakConfig with null as its
                // last argument, where the plain Keycloak flow passes a stored email instead.
                KeycloakUtil.getInstance().signin(activity, KeycloakUtil.keycloakConfig, null);
            }

            @Override
            public void onError(MsalException e) {
                long endTime = System.currentTimeMillis();
                NetworkLogUtil.recordNetworkLog(activity, "MSAL LOGIN FAIL", endTime, "_undefined", endTime, "500", e.getMessage());
                // Every MSAL failure reaches Flutter as ERR_197, and the MSAL message is kept only
                // in the network log.
                FlutterResultHandler.getInstance().returnErrorEvent(activity, "ERR_197", "MSAL Sign-in failed");
            }

            @Override
            public void onCancel() {
                FlutterResultHandler.getInstance().returnErrorEvent(activity, "ERR_LOGIN_CANCEL", "MSAL Sign-in cancel");
            }
        });
    }

    /**
     * Gets an access token for the given scopes from the cached account, with no UI. It needs
     * EnrollUtil.mSingleAccountApp to exist and uses the authority set by init. The
     * acquireTokenSilent overload used here returns the result directly and can throw
     * InterruptedException, so the calling thread blocks until MSAL answers.
     */
    public void getAADToken(Activity activity, String[] scopes) {

        // Without the MSAL app, an error goes to Flutter and nothing else runs.
        if (EnrollUtil.mSingleAccountApp == null) {
            FlutterResultHandler.getInstance().returnErrorEvent(activity, "", "");
            return;
        }

        // Drop any result of an earlier call so a failure here does not also report a stale token
        authenticationResult = null;
        try {
            authenticationResult = EnrollUtil.mSingleAccountApp.acquireTokenSilent(scopes, Constant.kMSALAuthority);
        } catch (MsalException e) {
            e.printStackTrace();
            // Error codes are compared ignoring case. For example, DEVICE_NETWORK_NOT_AVAILABLE or
            // SERVICE_NOT_AVAILABLE gives SERVICE_UNAVAILABLE, and any other MSAL code gives 401.
            if ("DEVICE_NETWORK_NOT_AVAILABLE".equalsIgnoreCase(e.getErrorCode()) || "SERVICE_NOT_AVAILABLE".equalsIgnoreCase(e.getErrorCode())) {
                FlutterResultHandler.getInstance().returnErrorEvent(activity, "SERVICE_UNAVAILABLE", e.getMessage());
            } else {
                FlutterResultHandler.getInstance().returnErrorEvent(activity, "401", e.getMessage());
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported the same way as an auth failure, as 401.
            FlutterResultHandler.getInstance().returnErrorEvent(activity, "401", e.getMessage());

            e.printStackTrace();
        }


        // Holds a value only when acquireTokenSilent returned without throwing, because the field
        // was cleared before the call.
        if (authenticationResult != null) {
            String token = authenticationResult.getAccessToken();
            Log.i(TAG, "getAADToken: acquireTokenSilent succeeded");
            FlutterResultHandler.getInstance().returnSuccessEvent(activity, token);
        }


    }

    @Override
    public void logout(Activity activity) {
        MSALUtil.getInstance().signout(activity, new MSALSignoutCallback() {
            @Override
            public void onSuccess(String username) {
                // Keycloak sign-out runs only after MSAL sign-out succeeds, and no reply is sent
                // from here.
                KeycloakUtil.getInstance().signout(activity, true);
            }

            @Override
            public void onError(MsalException e) {
                e.printStackTrace();
                FlutterResultHandler.getInstance().returnErrorEvent(activity, e.getErrorCode(), e.getMessage());
            }
        });
    }

    @Override
    public void sessionTimeout(Activity activity) {
        // Runs sign-in again and then checks that the account MSAL reports as current is the one
        // that signed in.
        MSALUtil.getInstance().signin(activity, new MSALSigninCallback() {
            @Override
            public void onSuccess(String username) {
                String currUsername = MSALUtil.getInstance().getCurrUsername();
                if (currUsername == null) {
                    // 没有登录账号
                    FlutterResultHandler.getInstance().returnErrorEvent(activity, "NO_SIGNED_ACCOUNT", "MSAL no sign-in account");
                } else if (currUsername.equals(username)) {
                    // 登录账号和当前账号一致，继续Keycloak登录
                    KeycloakUtil.getInstance().signin(activity, KeycloakUtil.keycloakConfig, null);
                } else {
                    // A different account answered, so the dialog flow retries with the earlier
                    // account, currUsername.
                    sessionTimeOutRemoveNotCorrectUserAndShownLoginPage(currUsername, activity);
                }
            }

            @Override
            public void onError(MsalException e) {
                FlutterResultHandler.getInstance().returnErrorEvent(activity, e.getErrorCode(), e.getMessage());
            }

            @Override
            public void onCancel() {
                FlutterResultHandler.getInstance().returnErrorEvent(activity, "ERR_LOGIN_CANCEL", "MSAL Sign-in cancel");
            }
        });
    }

    @Override
    public void refreshToken(Activity activity) {
        KeycloakUtil.getInstance().refreshToken(activity);
    }

    /**
     * Posts params as a form body to tokenUrl. A 200 answer sends the parsed JSON map to Flutter.
     * enqueue makes the call asynchronous, so the method returns before any answer arrives, and
     * the callbacks run on an OkHttp worker thread, which is why FlutterResultHandler switches to
     * the UI thread.
     */
    @Override
    public void tokenExchange(Activity activity, String tokenUrl, Map params) {
        // A new client is built on every call, with 5-second read, write and connect timeouts.
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        StringBuffer stringBuffer = new StringBuffer();
        // Pairs are URL-encoded and joined as key=value& in the map's iteration order, leaving a
        // trailing "&". For example, {a=1, b=2} gives "a=1&b=2&".
        params.forEach(new BiConsumer() {
            @Override
            public void accept(Object key, Object value) {
                // Keys and values pass through String.valueOf and are then percent-encoded. For
                // example, key "a b" with value 1 gives "a%20b=1&", and a null value becomes the
                // text "null".
                stringBuffer.append(Uri.encode(String.valueOf(key)) + "=" + Uri.encode(String.valueOf(value)) + "&");
            }
        });
        Log.i(TAG, "tokenExchange: ");
        RequestBody body = RequestBody.create(
                MediaType.parse("application/x-www-form-urlencoded"), stringBuffer.toString());
        Request request = new Request.Builder()
                .url(tokenUrl)
                .post(body).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures and timeouts reach Flutter as SERVICE_UNAVAILABLE.
                FlutterResultHandler.getInstance().returnErrorEvent(activity, "SERVICE_UNAVAILABLE", "SERVICE_UNAVAILABLE");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and parsed before the status is checked, so error bodies are
                // parsed too. The non-200 branch guards against a null map.
                Map map = GsonUtil.GsonToMaps(response.body().string());

                if (response.code() == 200) {
                    FlutterResultHandler.getInstance().returnSuccessEvent(activity, map);
                } else {
                    // Only an error field equal to invalid_grant, ignoring case, gives 401. For
                    // example, status 400 with {"error":"invalid_grant"} gives 401, while status
                    // 500 with no error field gives SERVICE_UNAVAILABLE.
                    if (map != null && map.get("error") != null &&
                            "invalid_grant".equalsIgnoreCase((String) map.get("error"))) {
                        FlutterResultHandler.getInstance().returnErrorEvent(activity, "401", "401");
                    } else {
                        FlutterResultHandler.getInstance().returnErrorEvent(activity, "SERVICE_UNAVAILABLE", "SERVICE_UNAVAILABLE");
                    }
                }
            }


        });
    }


    /**
     * Shows a dialog with only a Confirm button. Confirm signs out of MSAL, then signs in with
     * oldUsername. If another account answers again, the method calls itself and shows the dialog
     * again, so the loop ends only on a matching account, a cancel or an error.
     */
    public void sessionTimeOutRemoveNotCorrectUserAndShownLoginPage(String oldUsername, Activity activity) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage("OOPS! Multiple accounts found, please login you previous account.").setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // sign-out;
                MSALUtil.getInstance().signout(activity, new MSALSignoutCallback() {
                    @Override
                    public void onSuccess(String username) {
                        // sign-in
                        MSALUtil.getInstance().signinWithUsername(activity, oldUsername, new MSALSigninCallback() {
                            @Override
                            public void onSuccess(String newUsername) {
                                // message 上一次登录用户和本次登录用户一致
                                if (oldUsername.equals(newUsername)) {
                                    // When the earlier account is back, the flow continues with
                                    // Keycloak sign-in, as a normal login does.
                                    KeycloakUtil.getInstance().signin(activity, KeycloakUtil.keycloakConfig, null);
                                } else {
                                    // Passes the same oldUsername along, so every retry asks for
                                    // the original account.
                                    sessionTimeOutRemoveNotCorrectUserAndShownLoginPage(oldUsername, activity);
                                }
                            }

                            @Override
                            public void onCancel() {
                                FlutterResultHandler.getInstance().returnErrorEvent(activity, "ERR_LOGIN_CANCEL", "MSAL Sign-in cancel");
                            }

                            @Override
                            public void onError(MsalException e) {
                                FlutterResultHandler.getInstance().returnErrorEvent(activity, e.getErrorCode(), e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onError(MsalException e) {
                        // If sign-out fails, the error goes to Flutter and no sign-in is tried.
                        FlutterResultHandler.getInstance().returnErrorEvent(activity, e.getErrorCode(), e.getMessage());
                    }
                });
            }
        }).create().show();
    }
}
