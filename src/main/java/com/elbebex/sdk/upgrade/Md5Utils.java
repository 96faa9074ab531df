/*
 * Computes MD5 digests as 32-character uppercase hex strings via HexUtils.bytesToHex, for a
 * string, for a file's contents, or as a parameter signature. signParams builds its input by
 * joining parameter values in sorted key order and appending a key, then hashes the result with
 * the private md5 helper. The two digest methods log failures and return an empty string instead
 * of throwing.
 */
package com.elbebex.sdk.upgrade;

import com.zennora.openapi.common.log.WkLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

public final class Md5Utils {

    /**
     * Function: 利用MD5加密
     *
     * @param str 加密数据
     * @return md5签名字符串
     */
    private static String md5(String str) {
        // An empty string marks a failure, while a successful digest has 32 hex characters.
        String md5sign = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Using UTF-8 bytes keeps the hash the same whatever the platform's default charset
            // is.
            md.update(str.getBytes("UTF-8"));
            String result = HexUtils.bytesToHex(md.digest());
            md5sign = result;
        } catch (NoSuchAlgorithmException e) {
            WkLog.e(e);
        } catch (UnsupportedEncodingException e) {
            WkLog.e(e);
        }
        return md5sign;
    }

    /**
     * Function: 利用md5 计算文件的MD5散列值
     *
     * @param file 需要计算的文件
     * @return md5散列字符串
     */
    public static String fileMd5(File file) {
        MessageDigest md = null;
        String result = "";
        FileInputStream fis = null;
        try {
            md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);

            byte[] dataBytes = new byte[2014];

            int nread = 0;
            // Feeds only the nread bytes actually filled in each chunk and stops at end of file.
            // An empty file gives the MD5 of no data.
            while ((nread = fis.read(dataBytes)) > 0) {
                md.update(dataBytes, 0, nread);
            }

            result = HexUtils.bytesToHex(md.digest());
        } catch (Exception e) {
            // A missing or unreadable file is logged and gives an empty string.
            WkLog.e(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    WkLog.e(e);
                }
            }
        }

        return result;
    }

    /**
     * Function: 参数签名，按 key 排序拼接参数值后加上 key 做 MD5
     *
     * @param params 参数
     * @param key    算法key
     * @return md5签名
     */
    public static String signParams(Map params, String key) {
        Object[] keys = params.keySet().toArray();
        // Keys are sorted in natural order, so they must be mutually comparable, such as all
        // Strings, or the sort throws ClassCastException.
        Arrays.sort(keys);
        StringBuffer buff = new StringBuffer();
        for (Object arg : keys) {
            String value = (String) params.get(arg);
            // Only the values are joined, with no keys or separators. For example, {b: "2", a:
            // "1"} with key "k" hashes "12k", and a null value appends the text "null".
            buff.append(value);
        }
        buff.append(key);
        return md5(buff.toString());
    }
}
