/*
 * Maps a LoginType to its singleton handler; for example, AAD gives KeycloakAADLoginHandler. Each
 * call returns the same shared instance, and a null type makes the switch throw
 * NullPointerException.
 */
package com.drasato.keycloak_intune.handler;

public class LoginManagement {

    public static LoginInterface getInstance(LoginType type) {
        LoginInterface instance = null;
        switch (type) {
            case INTUNE:
                instance = IntuneLoginHandler.getInstance();
                break;
            case KEYCLOAK:
                instance = KeycloakLoginHandler.getInstance();
                break;
            case AAD:
                instance = KeycloakAADLoginHandler.getInstance();
                break;
        }
        return instance;
    }
}
