package com.drasato.keycloak_intune.msal;

/**
 * One entry of the "authorities" list in the MSAL configuration JSON. Field names keep the
 * snake_case keys of that JSON.
 */
public class AuthoritiesBean {

    private String type;
    private AudienceBean audience;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AudienceBean getAudience() {
        return audience;
    }

    public void setAudience(AudienceBean audience) {
        this.audience = audience;
    }

    public static class AudienceBean {

        private String type;
        private String tenant_id;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTenant_id() {
            return tenant_id;
        }

        public void setTenant_id(String tenant_id) {
            this.tenant_id = tenant_id;
        }
    }
}
