/*
 * Gson-mapped holder for extra token response fields: refresh expiry, not-before policy and
 * session state, each kept as a String.
 */
package com.drasato.keycloak_intune.keycloak;

import com.google.gson.annotations.SerializedName;

public class AdditionalParameter {
    private String refresh_expires_in;
    /**
     * The JSON key contains hyphens, which a Java field name cannot, so it is mapped explicitly;
     * the other fields rely on their names matching their JSON keys exactly.
     */
    @SerializedName("not-before-policy")
    private String notbeforepolicy;
    private String session_state;

    public String getRefresh_expires_in() {
        return refresh_expires_in;
    }

    public void setRefresh_expires_in(String refresh_expires_in) {
        this.refresh_expires_in = refresh_expires_in;
    }

    public String getNotbeforepolicy() {
        return notbeforepolicy;
    }

    public void setNotbeforepolicy(String notbeforepolicy) {
        this.notbeforepolicy = notbeforepolicy;
    }

    public String getSession_state() {
        return session_state;
    }

    public void setSession_state(String session_state) {
        this.session_state = session_state;
    }
}
