package com.zennora.analytics;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class FileUtils {
    /**
     * Empty data returns false without touching the file. A null or empty charset means UTF-8, and
     * an unsupported charset returns false.
     */
    public static boolean writeString(String path, String data, String charset) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        if (charset == null || charset.length() == 0) {
            charset = "UTF-8";
        }
        try {
            return writeBytes(path, data.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
        }
        return false;
    }

    public static boolean writeBytes(String path, byte[] data) {
        if (data == null || data.length == 0) {
            DebugLog.warn("data is empty");
            return false;
        }
        try {
            if (path.startsWith("file://")) {
                path = path.substring(7);
            }
            FileOutputStream fos = new FileOutputStream(path);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            DebugLog.warn("FileNotFoundException:" + e.getMessage());
        } catch (IOException e) {
            DebugLog.warn("IOException:" + e.getMessage());
        }
        return false;
    }

    /**
     * A missing or unreadable file gives an empty string, which looks the same as an empty file.
     */
    public static String readFile(File file, String charset) {
        if (charset == null || charset.length() == 0) {
            charset = "UTF-8";
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] data = readStream(fis);
            return new String(data, charset);
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Reads in 8 KB chunks until end of stream, then closes the stream. A read error gives no
     * bytes.
     */
    public static byte[] readStream(InputStream in) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int count;
        try {
            while ((count = in.read(data)) != -1) {
                bos.write(data, 0, count);
            }
            data = bos.toByteArray();
            bos.close();
        } catch (Exception e) {
            DebugLog.error(e);
            data = new byte[0];
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return data;
    }
}
