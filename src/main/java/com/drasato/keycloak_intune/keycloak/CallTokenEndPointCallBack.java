/*
 * Reports a token endpoint call: the parsed token bean on success, the raw response body on
 * failure.
 */
package com.drasato.keycloak_intune.keycloak;

public interface CallTokenEndPointCallBack {
    void onSuccess(KeycloakTokenBean keycloakTokenBean);

    void onFail(String responseBody);
}
