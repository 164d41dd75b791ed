package com.drasato.keycloak_intune.msal;

import com.microsoft.identity.client.exception.MsalException;

/**
 * Reports how an MSALUtil sign-out ended, passing back the saved account's UPN.
 */
public interface MSALSignoutCallback {
    void onSuccess(String username);

    void onError(MsalException exception);
}
