/*
 * Encrypts a string with AES in CBC mode without cipher padding. The text is first padded with
 * trailing spaces to whole 16-byte blocks, and the ciphertext is returned as hex through HexUtils.
 */
package com.zennora.analytics;

import com.elbebex.sdk.upgrade.HexUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {
    private static String padToBlock(String content) {
        // 末尾填充空格, 补齐到 16 的整数倍
        int blockSize = 16;
        int lastBlockSize = content.getBytes().length % blockSize;
        // A length already on a block boundary still gets a full extra block: 32 bytes gives
        // remainder 0 and 16 spaces, while 20 bytes gives 4 and 12 spaces.
        int padSize = blockSize - lastBlockSize;
        for (int i = 0; i < padSize; i++) {
            content += ' ';
        }
        return content;
    }

    public static String encryptAes(String content, String key, String iv) {
        if (content == null || content.length() == 0) {
            return "";
        }
        if (key == null || key.length() == 0 ||
                iv == null || iv.length() == 0) {
            // With an empty key or IV, or after any exception below, the input comes back
            // unchanged.
            return content;
        }

        IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, zeroIv);
            return HexUtils.bytesToHex(cipher.doFinal(padToBlock(content).getBytes()));
        } catch (Exception e) {
            Logs.error(e);
        }
        return content;
    }
}
