/*
 * Supplies access tokens to the Intune MAM SDK. acquireToken requests a token silently from
 * EnrollUtil's shared MSAL client with the fixed scopes and authority from Constant, stores the
 * whole result in EnrollUtil.lastauthenticationResult and returns its access token. It returns
 * null when there is no client, when the call throws, or when no result comes back.
 */
package com.drasato.keycloak_intune.intune;

import android.util.Log;

import com.drasato.keycloak_intune.Constant;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.intune.mam.policy.MAMServiceAuthenticationCallback;

public class MAMAuthenticationCallback implements MAMServiceAuthenticationCallback {

    @Override
    public String acquireToken(String upn, String aadId, String resourceId) {
        String TAG = "IntuneApp";
        Log.d(TAG, "acquireToken upn = " + upn + "; aadId = " + aadId + "; resourceId = " + resourceId);
        // The upn, aadId and resourceId arguments are only logged; the token request does not use
        // them.
        if (EnrollUtil.mSingleAccountApp == null) {
            return null;
        }
        try {
            //acquire the token silently and keep the result in EnrollUtil
            EnrollUtil.lastauthenticationResult = EnrollUtil.mSingleAccountApp.acquireTokenSilent(Constant.kMSALScopes, Constant.kMSALAuthority);
        } catch (MsalException ex) {
            // On either exception lastauthenticationResult keeps its earlier value, because the
            // assignment never ran.
            ex.printStackTrace();
            return null;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            return null;
        }
        if (null != EnrollUtil.lastauthenticationResult)
            return EnrollUtil.lastauthenticationResult.getAccessToken();
        else
            return null;
    }
}
