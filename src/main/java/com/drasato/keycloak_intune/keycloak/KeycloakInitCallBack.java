/*
 * Reports setup: the loaded config bean on success, and no details on failure.
 */
package com.drasato.keycloak_intune.keycloak;

public interface KeycloakInitCallBack {
    void onInitSuccess(KeycloakConfigBean keycloakConfigBean);

    void onInitFail();
}
