package com.drasato.keycloak_intune.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts network logs with the key and IV shared with the log host.
 */
public class AESCBCUtil {

    private static final String KEY = "LogProtocolKey16";
    private static final String IV = "0102030405060708";

    /**
     * AES/CBC/PKCS5Padding over the UTF-8 bytes, returned as standard Base64 on one line.
     */
    public static String encrypt(String content) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.US_ASCII)));
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
    }
}
