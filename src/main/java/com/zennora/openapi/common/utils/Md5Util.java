/*
 * Three overloads digest a string's UTF-8 bytes, a byte array or a whole file with MessageDigest,
 * logging any caught failure through WkLog.
 */
package com.zennora.openapi.common.utils;

import com.elbebex.sdk.upgrade.HexUtils;
import com.zennora.openapi.common.log.WkLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers that return the digest as hex via HexUtils, or an empty string on a caught
 * failure.
 */
public class Md5Util {

    /**
     * hash string  use MD5
     */
    public static String md5(String value) {
        // Only the two checked exceptions are caught, so value must be non-null.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(value.getBytes("UTF-8"));
            byte[] m = md5.digest();

            return HexUtils.bytesToHex(m);
        } catch (NoSuchAlgorithmException e) {
            WkLog.e(e);
        } catch (UnsupportedEncodingException e) {
            WkLog.e(e);
        }

        return "";
    }

    public static String md5(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            byte[] m = md5.digest();

            return HexUtils.bytesToHex(m);
        } catch (NoSuchAlgorithmException e) {
            WkLog.e(e);
        }

        return "";
    }

    /**
     * Calculate md5 of the whole file f
     */
    public static String md5(File f) {
        FileInputStream in = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(f);

            int rlen;
            byte[] buf = new byte[2014];
            // The file is fed through the digest in chunks of up to 2014 bytes until read returns
            // -1, e.g. 5000 bytes typically arrive as 2014, 2014 and 972; a missing or unreadable
            // file lands in the catch.
            while ((rlen = in.read(buf)) > 0) {
                md5.update(buf, 0, rlen);
            }

            byte[] m = md5.digest();

            return HexUtils.bytesToHex(m);
        } catch (Exception ex) {
            WkLog.e(ex);
        } finally {
            // Closing in finally releases the stream on both the success and failure paths; a
            // close error is only logged and does not change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    WkLog.e(e);
                }
            }
        }

        return "";
    }
}
