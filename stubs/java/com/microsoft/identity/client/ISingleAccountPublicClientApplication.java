// Stand-in for MSAL's ISingleAccountPublicClientApplication: sign-in, sign-out and tokens for one account.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Declares only these calls; MSAL's interface has more, such as acquireToken and a blocking
 * getCurrentAccount.
 */
public interface ISingleAccountPublicClientApplication extends IPublicClientApplication {

    void signIn(Activity activity, String loginHint, String[] scopes, Prompt prompt,
                AuthenticationCallback callback);

    void signInAgain(Activity activity, String[] scopes, Prompt prompt, AuthenticationCallback callback);

    void signOut(SignOutCallback callback);

    void getCurrentAccountAsync(CurrentAccountCallback callback);

    IAuthenticationResult acquireTokenSilent(String[] scopes, String authority)
            throws MsalException, InterruptedException;

    interface CurrentAccountCallback {
        void onAccountLoaded(IAccount activeAccount);

        void onAccountChanged(IAccount priorAccount, IAccount currentAccount);

        void onError(MsalException exception);
    }

    interface SignOutCallback {
        void onSignOut();

        void onError(MsalException exception);
    }
}
