// Stand-in for MSAL's IAuthenticationResult: an access token and the account it belongs to.
package com.microsoft.identity.client;

public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();
}
