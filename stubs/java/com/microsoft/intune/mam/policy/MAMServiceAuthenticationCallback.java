// Stand-in for Intune MAM's MAMServiceAuthenticationCallback: the app supplies MAM service tokens.
package com.microsoft.intune.mam.policy;

public interface MAMServiceAuthenticationCallback {
    String acquireToken(String upn, String aadId, String resourceId);
}
