/*
 * Holds the MSAL client settings read from a raw configuration resource.
 * MSALUtil.readConfiguration fills it by handing the resource text to GsonUtil.gson2Bean. The
 * field names keep the resource's snake_case keys, and the accessors keep those names as they are.
 */
package com.drasato.keycloak_intune.msal;

import java.util.List;

public class MSALConfigBean {

    private String client_id;
    private String authorization_user_agent;
    /**
     * Stays false when the parsed text does not set it, because that is the default for a
     * primitive boolean.
     */
    private boolean broker_redirect_uri_registered;
    private String account_mode;
    private String redirect_uri;
    /**
     * Held as one plain String and not split into separate capabilities.
     */
    private String client_capabilities;
    /**
     * Stays null, not an empty list, when the parsed text has no authorities entry.
     */
    private List<AuthoritiesBean> authorities;

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getAuthorization_user_agent() {
        return authorization_user_agent;
    }

    public void setAuthorization_user_agent(String authorization_user_agent) {
        this.authorization_user_agent = authorization_user_agent;
    }

    public boolean isBroker_redirect_uri_registered() {
        return broker_redirect_uri_registered;
    }

    public void setBroker_redirect_uri_registered(boolean broker_redirect_uri_registered) {
        this.broker_redirect_uri_registered = broker_redirect_uri_registered;
    }

    public String getAccount_mode() {
        return account_mode;
    }

    public void setAccount_mode(String account_mode) {
        this.account_mode = account_mode;
    }

    public String getRedirect_uri() {
        return redirect_uri;
    }

    public void setRedirect_uri(String redirect_uri) {
        this.redirect_uri = redirect_uri;
    }

    public String getClient_capabilities() {
        return client_capabilities;
    }

    public void setClient_capabilities(String client_capabilities) {
        this.client_capabilities = client_capabilities;
    }

    public List<AuthoritiesBean> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(List<AuthoritiesBean> authorities) {
        this.authorities = authorities;
    }

}
