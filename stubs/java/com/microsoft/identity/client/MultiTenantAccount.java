// Stand-in for MSAL's MultiTenantAccount: an account whose id is derived from its username.
package com.microsoft.identity.client;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class MultiTenantAccount implements IAccount {
    private final String username;
    private final String id;
    private final String tenantId;

    public MultiTenantAccount(String username, String tenantId) {
        this.username = username;
        // A name-based UUID of the lower-cased username, whereas MSAL takes the id from the
        // signed-in account's token.
        this.id = UUID.nameUUIDFromBytes(username.toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8)).toString();
        this.tenantId = tenantId;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public String getAuthority() {
        return "https://login.microsoftonline.com/" + tenantId;
    }

    @Override
    public String toString() {
        return "MultiTenantAccount{username=" + username + ", id=" + id + ", tenantId=" + tenantId + "}";
    }
}
