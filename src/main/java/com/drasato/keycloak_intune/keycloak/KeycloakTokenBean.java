/*
 * Carries the token endpoint's reply from Retrofit to callers. WebviewOAuthActivity keeps the
 * refresh token, reads the id token for the email, and passes the whole bean to KeycloakUtil for
 * Flutter.
 */
package com.drasato.keycloak_intune.keycloak;

/**
 * Gson model of the Keycloak token endpoint's JSON reply. Field names keep the snake_case keys of
 * that reply; the two lifetimes are in seconds.
 */
public class KeycloakTokenBean {

    private String access_token;
    /**
     * Like refresh_expires_in, it stays 0 when the reply omits the key, since an int cannot be
     * null.
     */
    private int expires_in;
    private int refresh_expires_in;
    private String refresh_token;
    private String token_type;
    /**
     * A JWT; WebviewOAuthActivity base64url-decodes its second segment to read the email claim.
     */
    private String id_token;
    private String scope;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }

    public int getRefresh_expires_in() {
        return refresh_expires_in;
    }

    public void setRefresh_expires_in(int refresh_expires_in) {
        this.refresh_expires_in = refresh_expires_in;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public String getId_token() {
        return id_token;
    }

    public void setId_token(String id_token) {
        this.id_token = id_token;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
