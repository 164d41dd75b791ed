/*
 * Drives a single-account MSAL client. initMSALClient creates the client asynchronously and stores
 * it in the static EnrollUtil.mSingleAccountApp, and every sign-in and sign-out call reads it from
 * there. Those calls do nothing useful until creation has succeeded. signin first loads the
 * current account and then chooses signInAgain or signIn. Both paths, and signinWithUsername,
 * share one AuthenticationCallback. That callback saves an AppAccount through AppSettings and
 * passes the username on to the caller. signout clears the saved account, the WebView cookies and
 * currUsername. readConfiguration works on its own and only parses the config resource into an
 * MSALConfigBean.
 */
package com.drasato.keycloak_intune.msal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import com.drasato.keycloak_intune.Constant;
import com.drasato.keycloak_intune.account.AppAccount;
import com.drasato.keycloak_intune.account.AppSettings;
import com.drasato.keycloak_intune.handler.FlutterResultHandler;
import com.drasato.keycloak_intune.intune.EnrollUtil;
import com.drasato.keycloak_intune.util.GsonUtil;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.MultiTenantAccount;
import com.microsoft.identity.client.Prompt;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.io.IOException;
import java.io.InputStream;

public class MSALUtil {

    /**
     * Used only by readConfiguration's logging; every other log line uses the fixed tag
     * "IntuneApp".
     */
    private String TAG = getClass().getName();

    /**
     * Eager singleton, so currUsername is shared by every caller of getInstance.
     */
    private static final MSALUtil instance = new MSALUtil();

    public static MSALUtil getInstance() {
        return instance;
    }

    /**
     * Set when signin finds an existing account and reset to "" by signout; until then it may be
     * null.
     */
    private String currUsername;

    public String getCurrUsername() {

        return currUsername;
    }

    /**
     * Returns immediately. The client shows up in EnrollUtil.mSingleAccountApp only later, when
     * onCreated runs, so calls made before then see null.
     */
    public void initMSALClient(final Activity mContext, int msalConfigRawId) {

        PublicClientApplication.createSingleAccountPublicClientApplication(mContext,
                msalConfigRawId,
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        EnrollUtil.mSingleAccountApp = application;
                    }

                    @Override
                    public void onError(MsalException exception) {
                        // Creation errors go to FlutterResultHandler with code ERR_197; the
                        // exception itself is only logged.
                        FlutterResultHandler.getInstance()
                                .returnErrorEvent(mContext, "ERR_197", "MSAL Sign-in failed");
                        Log.d("IntuneApp", "createSingleAccountPublicClientApplication onError = " + exception.toString());
                    }
                });
    }

    /**
     * Has no null check on the client; signin calls it only after confirming the client exists.
     */
    public void getCurrAccountAsync(ISingleAccountPublicClientApplication.CurrentAccountCallback callBack) {

        EnrollUtil.mSingleAccountApp.getCurrentAccountAsync(callBack);
    }

    /**
     * The outcome always arrives through msalSigninCallback, either from the account lookup's
     * error or from the shared AuthenticationCallback.
     */
    public void signin(final Activity mContext, final MSALSigninCallback msalSigninCallback) {

        // With no client created yet, this fails at once with onError(null), so callers must
        // accept a null exception.
        if (EnrollUtil.mSingleAccountApp == null) {
            msalSigninCallback.onError(null);

            return;
        }

        ISingleAccountPublicClientApplication.CurrentAccountCallback getCurrAccountCallBack = new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(IAccount activeAccount) {
                // currUsername changes only when an account is found; with no account it keeps its
                // earlier value.
                if (activeAccount != null) {
                    currUsername = activeAccount.getUsername();
                }
                Log.d("IntuneApp", "onAccountLoaded = " + activeAccount);

                if (activeAccount instanceof MultiTenantAccount) {
                    MultiTenantAccount multiTenantAccount = (MultiTenantAccount) activeAccount;
                    Log.d("IntuneApp", "Account ID = " + multiTenantAccount.getId());
                    Log.d("IntuneApp", "Account Username = " + multiTenantAccount.getUsername());
                }

                // An account that is already signed in is re-authenticated with signInAgain.
                // signIn is used only when no account exists. Prompt.LOGIN makes the user enter
                // credentials in both cases.
                if (activeAccount != null) {

                    /**
                     * An account is already signed in, so prompt the user with MSAL UI to sign in again.
                     */
                    EnrollUtil.mSingleAccountApp.signInAgain(mContext, Constant.kMSALScopes, Prompt.LOGIN, getAuthInteractiveCallback(mContext, msalSigninCallback));
                } else {
                    // The null argument means no login hint is given, so the user types the
                    // username.
                    EnrollUtil.mSingleAccountApp.signIn(
                            mContext,
                            null,
                            Constant.kMSALScopes,
                            Prompt.LOGIN,
                            getAuthInteractiveCallback(mContext, msalSigninCallback)
                    );
                }
            }

            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
                Log.d("IntuneApp", "onAccountChanged = " + currentAccount);
            }

            @Override
            public void onError(MsalException exception) {
                Log.d("IntuneApp", "onError = " + exception.toString());
                // Passes null and drops the MSAL exception, which appears only in the log.
                msalSigninCallback.onError(null);
            }
        };

        getCurrAccountAsync(getCurrAccountCallBack);
    }

    /**
     * Skips the current-account lookup and passes username to signIn as the login hint. Its
     * null-client handling matches signin.
     */
    public void signinWithUsername(final Activity mContext, String username, final MSALSigninCallback msalSigninCallback) {
        if (EnrollUtil.mSingleAccountApp == null) {
            msalSigninCallback.onError(null);

            return;
        }
        EnrollUtil.mSingleAccountApp.signIn(
                mContext,
                username,
                Constant.kMSALScopes,
                Prompt.LOGIN,
                getAuthInteractiveCallback(mContext, msalSigninCallback)
        );
    }

    /**
     * Builds the callback shared by every interactive sign-in path, forwarding success, error and
     * cancel to msalSigninCallback.
     */
    private AuthenticationCallback getAuthInteractiveCallback(final Activity mContext, final MSALSigninCallback msalSigninCallback) {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                /* Successfully got a token */
                Log.d("IntuneApp", "MSAL Successfully authenticated");
                // The full result, including the token, is kept in the static
                // EnrollUtil.lastauthenticationResult for later use.
                EnrollUtil.lastauthenticationResult = authenticationResult;

                IAccount iAccount = authenticationResult.getAccount();
                String username = iAccount.getUsername();
                String localAccountid = iAccount.getId();
                String tenantId = iAccount.getTenantId();
                String authority = iAccount.getAuthority();

                AppAccount appAccount = new AppAccount(username, localAccountid, tenantId, authority);

                // The account is saved before onSuccess runs, so the caller can already read it
                // from AppSettings.
                AppSettings.saveAccount(mContext, appAccount);

                msalSigninCallback.onSuccess(authenticationResult.getAccount().getUsername());
            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                Log.d("IntuneApp", "MSAL Authentication failed: " + exception.toString());
                msalSigninCallback.onError(exception);
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                Log.d("IntuneApp", "MSAL User cancelled login.");
                msalSigninCallback.onCancel();
            }
        };
    }

    /**
     * Throws IllegalArgumentException if the resource cannot be opened or read. A failure while
     * closing the stream is ignored.
     */
    public MSALConfigBean readConfiguration(Context context, int msalConfigRawId) {
        InputStream configStream;
        final byte[] configBytes;
        try {
            configStream = context.getResources().openRawResource(msalConfigRawId);
        } catch (Exception e) {
            Log.d(TAG, "===========================MSAL Exception===========================");
            Log.d(TAG, "Please make sure the msal config correctly");
            Log.d(TAG, "===========================MSAL Exception===========================");
            throw new IllegalArgumentException("Unable to open provided configuration file.", e);
        }
        try {
            // The buffer is sized from available() and filled with a single read call.
            configBytes = new byte[configStream.available()];
            configStream.read(configBytes);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to open provided configuration file.", e);
        } finally {
            try {
                configStream.close();
            } catch (IOException e) {
                // swallow
            }
        }

        // The bytes are decoded with the platform default charset before parsing.
        MSALConfigBean msalConfigBean = GsonUtil.gson2Bean(new String(configBytes), MSALConfigBean.class);
        Log.i(TAG, "readConfiguration: " + msalConfigBean);

        return msalConfigBean;
    }

    /**
     * With a null client it returns without calling msalSignoutCallback at all; a null callback is
     * allowed.
     */
    public void signout(final Activity context, final MSALSignoutCallback msalSignoutCallback) {

        if (EnrollUtil.mSingleAccountApp == null) {
            return;
        }
        EnrollUtil.mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                // The UPN is read from the saved account before clearAccount removes it, so the
                // caller still receives it.
                String username = AppSettings.getAccount(context).getUPN();
                AppSettings.clearAccount(context);
                // Removes every WebView cookie; the null argument asks for no completion callback.
                CookieManager.getInstance().removeAllCookies(null);

                // Reset to an empty string rather than null.
                currUsername = "";
                if (msalSignoutCallback != null) {
                    msalSignoutCallback.onSuccess(username);
                }
            }

            @Override
            public void onError(MsalException exception) {

                if (msalSignoutCallback != null) {
                    msalSignoutCallback.onError(exception);
                }
            }
        });
    }

}
