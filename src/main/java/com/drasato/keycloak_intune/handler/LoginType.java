/*
 * Names the login flows that LoginManagement maps to handlers.
 */
package com.drasato.keycloak_intune.handler;

public enum  LoginType {
    INTUNE,
    KEYCLOAK,
    AAD,
}
