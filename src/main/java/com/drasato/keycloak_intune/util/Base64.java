package com.drasato.keycloak_intune.util;

public class Base64 {

    /**
     * Decodes standard Base64 (line breaks allowed).
     */
    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
