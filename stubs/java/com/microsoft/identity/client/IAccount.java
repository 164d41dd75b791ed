// Stand-in for MSAL's IAccount: the signed-in account's identity.
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();

    String getId();

    String getTenantId();

    String getAuthority();
}
