/*
 * Encrypts a string with AES in CBC mode without cipher padding and returns the ciphertext as hex.
 * The text is first padded with trailing spaces to a multiple of 16 bytes.
 */
package com.elbebex.sdk.upgrade;

import com.zennora.openapi.common.log.WkLog;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesUtils {
    /**
     * Always appends 1 to 16 spaces, counted on the encoded bytes: 20 bytes get 12 spaces, and 32
     * bytes get 16.
     */
    private static String padToBlockSize(String s) {
        int remainder = s.getBytes().length % 16;
        for (int i = 0; i < 16 - remainder; i++) {
            s = s + ' ';
        }
        return s;
    }

    /**
     * Returns "" for null or empty text. It returns the text unchanged when the key or iv is null
     * or empty, or when the cipher throws. An AES key must be 16, 24 or 32 bytes and a CBC iv 16
     * bytes, or init throws.
     */
    public static String encryptAes(String text, String key, String iv) {
        if (text == null || text.length() == 0) {
            return "";
        }
        if (key != null && key.length() != 0) {
            if (iv == null || iv.length() == 0) {
                return text;
            }
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            try {
                Cipher instance = Cipher.getInstance("AES/CBC/NoPadding");
                // Mode 1 is Cipher.ENCRYPT_MODE.
                instance.init(1, secretKeySpec, ivParameterSpec);
                return HexUtils.bytesToHex(instance.doFinal(padToBlockSize(text).getBytes()));
            } catch (Exception e) {
                WkLog.e(e);
                return text;
            }
        } else {
            return text;
        }
    }
}
