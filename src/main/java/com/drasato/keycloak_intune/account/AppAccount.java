/*
 * Holds the four identifiers of a signed-in account; only the UPN has a getter, and Gson reads and
 * writes the other fields by reflection.
 */
package com.drasato.keycloak_intune.account;

/**
 * The signed-in MSAL account, stored as JSON by AppSettings.
 */
public class AppAccount {

    private String upn;
    private String aadId;
    private String tenantId;
    private String authority;

    public AppAccount(String upn, String aadId, String tenantId, String authority) {
        this.upn = upn;
        this.aadId = aadId;
        this.tenantId = tenantId;
        this.authority = authority;
    }

    public String getUPN() {
        return upn;
    }
}
