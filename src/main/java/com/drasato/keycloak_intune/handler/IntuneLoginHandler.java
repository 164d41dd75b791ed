/*
 * Runs the INTUNE login flow. Users sign in through MSAL, and a successful sign-in leads to an
 * Intune device compliance check instead of a Keycloak sign-in. init sets up what the other
 * methods rely on: it reads the env-specific raw config resources, sets the shared MSAL authority,
 * creates the MSAL client, registers the enrollment callback and initialises Keycloak. Errors and
 * cancels from the MSAL callbacks go to Flutter through the shared FlutterResultHandler. On a
 * session timeout, sign-in runs again, and if a different account answers, a dialog signs out and
 * asks for the earlier account.
 */
package com.drasato.keycloak_intune.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.drasato.keycloak_intune.Constant;
import com.drasato.keycloak_intune.intune.EnrollUtil;
import com.drasato.keycloak_intune.keycloak.KeycloakConfigBean;
import com.drasato.keycloak_intune.keycloak.KeycloakInitCallBack;
import com.drasato.keycloak_intune.keycloak.KeycloakUtil;
import com.drasato.keycloak_intune.msal.MSALSigninCallback;
import com.drasato.keycloak_intune.msal.MSALSignoutCallback;
import com.drasato.keycloak_intune.msal.MSALUtil;
import com.drasato.keycloak_intune.util.NetworkLogUtil;
import com.drasato.keycloak_intune.util.ResourceUtil;
import com.microsoft.identity.client.exception.MsalException;

import java.util.Map;

public class IntuneLoginHandler implements LoginInterface {

    public static IntuneLoginHandler getInstance() {
        return instance;
    }

    private static final IntuneLoginHandler instance = new IntuneLoginHandler();
    private String TAG = this.getClass().getName();


    @Override
    public void init(Activity activity, String env) {
        // Resource names are built from env. For example, env "dev" looks up the raw resources
        // msal_config_dev and keycloak_config_dev.
        int msalId = ResourceUtil.getResourceID(activity, "raw", "msal_config_" + env);
        int keycloakId = ResourceUtil.getResourceID(activity, "raw", "keycloak_config_" + env);

        // The tenant comes from the first authority in the MSAL config only.
        String tenant = MSALUtil.getInstance().readConfiguration(activity, msalId)
                .getAuthorities().get(0).getAudience().getTenant_id();
        Constant.kMSALAuthority = "https://login.microsoftonline.com/" + tenant + "/oauth2/v2.0/authorize";
        MSALUtil.getInstance().initMSALClient(activity, msalId);
        // Registers the enrollment callback before any login can start a compliance check.
        EnrollUtil.getInstance().initEnrollmentCallback(activity);

        initKeycloak(activity, keycloakId);
    }

    private void initKeycloak(Activity activity, int keycloakId) {
        // Init results arrive through callbacks. A failure is only logged, so no error reaches
        // Flutter from here.
        KeycloakUtil.getInstance().init(activity, LoginType.INTUNE, keycloakId, new KeycloakInitCallBack() {
            @Override
            public void onInitSuccess(KeycloakConfigBean keycloakConfigBean) {
                Log.i(TAG, "onInitSuccess: ");
                // When the loaded config has auto_switch_cn set, a host speed test starts once
                // init succeeds.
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
        // The same timestamp fills both time arguments. The username slot gets "_undefined"
        // because no account is known yet.
        long startTime =  System.currentTimeMillis();
        NetworkLogUtil.recordNetworkLog(activity, "MS Login Begin", startTime, "_undefined", startTime, "200", "");
        MSALUtil.getInstance().signin(activity, new MSALSigninCallback() {
            @Override
            public void onSuccess(String username) {
                long endTime =  System.currentTimeMillis();
                NetworkLogUtil.recordNetworkLog(activity, "MSAL LOGIN SUCCESS", endTime, username, endTime, "200", "");
                // No reply is sent here on MSAL success. Control passes to EnrollUtil.compliance.
                EnrollUtil.getInstance().compliance(activity);
            }

            @Override
            public void onError(MsalException e) {
                long endTime =  System.currentTimeMillis();
                NetworkLogUtil.recordNetworkLog(activity, "MSAL LOGIN FAIL", endTime, "_undefined", endTime, "500", e.getMessage());
                // Every MSAL error becomes the fixed code ERR_197 for Flutter, and the MSAL
                // message goes only to the network log.
                FlutterResultHandler.getInstance().returnErrorEvent(activity, "ERR_197", "MSAL Sign-in failed");
            }

            @Override
            public void onCancel() {
                // A cancel gets its own code, so Flutter can tell it apart from a failure.
                FlutterResultHandler.getInstance().returnErrorEvent(activity, "ERR_LOGIN_CANCEL", "MSAL Sign-in cancel");
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        MSALUtil.getInstance().signout(activity, new MSALSignoutCallback() {
            @Override
            public void onSuccess(String username) {
                // Unenrols the account named by the sign-out callback, then answers Flutter with
                // true.
                EnrollUtil.getInstance().unEnroll(username);
                FlutterResultHandler.getInstance().returnSuccessEvent(activity, true);
            }

            @Override
            public void onError(MsalException e) {
                e.printStackTrace();
                // MSAL's own error code and message are forwarded to Flutter unchanged.
                FlutterResultHandler.getInstance().returnErrorEvent(activity, e.getErrorCode(), e.getMessage());
            }
        });
    }

    @Override
    public void sessionTimeout(Activity activity) {
        // Runs sign-in again, then compares the account MSAL reports as current with the account
        // that just signed in.
        MSALUtil.getInstance().signin(activity, new MSALSigninCallback() {
            @Override
            public void onSuccess(String username) {
                String currUsername = MSALUtil.getInstance().getCurrUsername();
                if (currUsername == null) {
                    // 没有登录账号
                    FlutterResultHandler.getInstance().returnErrorEvent(activity, "NO_SIGNED_ACCOUNT", "MSAL no sign-in account");
                } else if (currUsername.equals(username)) {
                    // 登录账号和当前账号一致，异步check设备合规性
                    EnrollUtil.getInstance().compliance(activity);
                } else {
                    // A different account answered, so the dialog flow retries with the previous
                    // account name, currUsername.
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
                    // Sign-in with the expected username starts only after sign-out succeeds.
                    @Override
                    public void onSuccess(String username) {
                        // sign-in
                        MSALUtil.getInstance().signinWithUsername(activity, oldUsername, new MSALSigninCallback() {
                            @Override
                            public void onSuccess(String newUsername) {
                                // message 上一次登录用户和本次登录用户一致
                                if (oldUsername.equals(newUsername)) {
                                    EnrollUtil.getInstance().compliance(activity);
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

    @Override
    public void tokenExchange(Activity activity, String tokenUrl, Map params) {

    }
}
