package com.drasato.keycloak_intune.util;

import java.security.GeneralSecurityException;

/**
 * This build holds no private key, so the encrypted client secret is never decrypted and the app
 * runs as a public client.
 */
public class RSAUtils {

    public static byte[] decryptByPrivateKey(byte[] encryptedData) throws GeneralSecurityException {
        throw new GeneralSecurityException("No private key is held by this build");
    }
}
