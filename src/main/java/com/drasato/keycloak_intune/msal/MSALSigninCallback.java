/*
 * Reports how an MSALUtil sign-in ended: a username, an error, or a cancellation.
 */
package com.drasato.keycloak_intune.msal;

import com.microsoft.identity.client.exception.MsalException;

public interface MSALSigninCallback {
    void onSuccess(String username);

    /**
     * MSALUtil passes null here when no client exists or the account lookup fails.
     */
    void onError(MsalException exception);

    void onCancel();
}
