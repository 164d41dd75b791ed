/*
 * Mutable holder for the Keycloak client settings: two feature flags, the target for network log
 * reports, client credentials, an HTTPS flag, the server base URI, the scope, the redirect and
 * discovery URIs, and four endpoint URIs. It has only getters and setters with no checks, so
 * booleans start false and strings start null until they are set.
 */
package com.drasato.keycloak_intune.keycloak;

public class KeycloakConfigBean {

    /**
     * Both flags in this group are primitives, so they read false until set and are never null.
     */
    private boolean enable_offline_token;


    private boolean auto_switch_cn;

    //configuration for device network report
    private String ProjectName;
    /**
     * Paired with ProjectName for network log reports; unlike the other fields, both names start
     * with a capital letter.
     */
    private String LogHostUrl;

    //client
    private String client_id;
    private String client_secret;

    //system
    private boolean https_required;

    //servers
    private String base_uri;

    //configuration
    private String authorization_scope;
    private String redirect_uri;

    /**
     * Stored independently of the endpoint fields below; nothing in this bean derives the
     * endpoints from the discovery URI or from base_uri.
     */
    private String discovery_uri;


    //endpoints
    private String authorization_endpoint_uri;
    /**
     * Like every URI field here, this is a plain string with no format check.
     */
    private String token_endpoint_uri;
    private String registration_endpoint_uri;
    private String user_info_endpoint_uri;


    /**
     * Boolean accessors use the is prefix plus the underscored field name, so enable_offline_token
     * gives isEnable_offline_token.
     */
    public boolean isEnable_offline_token() {
        return enable_offline_token;
    }

    public void setEnable_offline_token(boolean enable_offline_token) {
        this.enable_offline_token = enable_offline_token;
    }

    public boolean isAuto_switch_cn() {
        return auto_switch_cn;
    }

    public void setAuto_switch_cn(boolean auto_switch_cn) {
        this.auto_switch_cn = auto_switch_cn;
    }

    public String getProjectName() {
        return ProjectName;
    }

    public void setProjectName(String projectName) {
        // The field starts with a capital letter, so the parameter projectName does not shadow it
        // and no this. is needed.
        ProjectName = projectName;
    }

    public String getLogHostUrl() {
        return LogHostUrl;
    }

    public void setLogHostUrl(String logHostUrl) {
        LogHostUrl = logHostUrl;
    }

    public String getBase_uri() {
        return base_uri;
    }

    public void setBase_uri(String base_uri) {
        this.base_uri = base_uri;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }

    public String getRedirect_uri() {
        return redirect_uri;
    }

    public void setRedirect_uri(String redirect_uri) {
        this.redirect_uri = redirect_uri;
    }

    public String getAuthorization_scope() {
        return authorization_scope;
    }

    public void setAuthorization_scope(String authorization_scope) {
        this.authorization_scope = authorization_scope;
    }

    public String getDiscovery_uri() {
        return discovery_uri;
    }

    public void setDiscovery_uri(String discovery_uri) {
        this.discovery_uri = discovery_uri;
    }

    public String getAuthorization_endpoint_uri() {
        return authorization_endpoint_uri;
    }

    public void setAuthorization_endpoint_uri(String authorization_endpoint_uri) {
        this.authorization_endpoint_uri = authorization_endpoint_uri;
    }

    public String getToken_endpoint_uri() {
        return token_endpoint_uri;
    }

    public void setToken_endpoint_uri(String token_endpoint_uri) {
        this.token_endpoint_uri = token_endpoint_uri;
    }

    public String getRegistration_endpoint_uri() {
        return registration_endpoint_uri;
    }

    public void setRegistration_endpoint_uri(String registration_endpoint_uri) {
        this.registration_endpoint_uri = registration_endpoint_uri;
    }

    public String getUser_info_endpoint_uri() {
        return user_info_endpoint_uri;
    }

    public void setUser_info_endpoint_uri(String user_info_endpoint_uri) {
        this.user_info_endpoint_uri = user_info_endpoint_uri;
    }

    /**
     * Only stores the flag; nothing in this bean checks whether the URIs use HTTPS.
     */
    public boolean isHttps_required() {
        return https_required;
    }

    public void setHttps_required(boolean https_required) {
        this.https_required = https_required;
    }
}
