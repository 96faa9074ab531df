/*
 * Static helpers for reading and writing whole files as bytes or text. They fall into two groups
 * that fail differently. writeString, writeBytes and readFile(File, String) log or swallow errors
 * and return false or an empty string. readFile(String), readFileWithCharset, writeFile and
 * writeFileWithMode rethrow an IOException that wraps the original, and the two read methods
 * return null for a missing file. Text defaults to UTF-8 when no charset is given, and only
 * writeFileWithMode creates missing parent directories.
 */
package com.zennora.analytics;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class FileUtils {
    /**
     * Returns false for null or empty data and for a charset name the platform does not support;
     * otherwise it returns the result of writeBytes.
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
        // Reached only when the charset name is not supported.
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
            // The finally block closes the stream even when write throws; that IOException is then
            // logged and false is returned.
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
     * A missing file, a read error or an unsupported charset all give an empty string, the same
     * result as an empty file.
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
            // On a read error, any bytes already read are discarded and an empty array is
            // returned.
            data = new byte[0];
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return data;
    }

    /**
     * 使用UTF-8编码从指定路径读取文件
     * 
     * @param path 文件路径
     * @return 返回文件内容，如果指定文件不存在，返回null
     */
    public static String readFile(String path) throws IOException {
        return readFileWithCharset(path, "UTF-8");
    }

    /**
     * 从指定位置读取文件内容，使用指定的字符集编码，如果文件不存在，返回null
     * 
     * @param path 文件路径
     * @param charset 字符集
     * @return 文件内容或者null
     */
    public static String readFileWithCharset(String path, String charset) throws IOException {
        // Returns null both for a missing path and for a path that is a directory.
        File file = new File(path);
        if (!file.isFile()) {
            return null;// 如果没有这个文件，或者这个文件不是一个文件，就返回。
        }
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        try {
            InputStreamReader inputReader =
            new InputStreamReader(new FileInputStream(file), charset);

            reader = new BufferedReader(inputReader);

            // readLine strips line terminators and the lines are joined with "\n", so "a\r\nb\n"
            // reads back as "a\nb", without the trailing newline.
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                if (!sb.toString().equals("")) {
                    sb.append("\n");
                }
                sb.append(tempString);
            }
            return sb.toString();

        } catch (IOException e) {
            // Wrapping keeps the original exception as the cause, and the finally block still
            // closes the reader.
            throw new IOException(e);
        } finally {
            closeQuietly(reader);
        }
    }

    /***
     * 向指定文件写入一串文本
     * 
     * @param path 文件路径
     * @param content 文本内容
     * @return 是否写入成功
     */
    public static boolean writeFile(String path, String content) throws IOException {
        // Replaces any existing content because append is false.
        return writeFileWithMode(path, content, false);
    }

    /**
     * 向文件写入文本类型的内容
     * 
     * @param path 文件路径
     * @param content 要写入的内容
     * @param append true添加到文件的结尾，false覆盖原来的内容
     * @return true添加成功，false添加失败
     * @throws IOException
     */
    public static boolean writeFileWithMode(String path, String content, boolean append)
            throws IOException {
        // Null or empty content returns false without creating or touching the file.
        if (TextUtils.isEmpty(content))
            return false;
        FileWriter fwriter = null;
        try {

            // The result of ensureParentDir is ignored; if the directories cannot be made, the
            // FileWriter constructor throws and that exception is rethrown wrapped.
            ensureParentDir(path);
            // append为true表示不覆盖原来的内容，而是加到文件的后面。
            fwriter = new FileWriter(path, append);
            fwriter.write(content);
            return true;
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            closeQuietly(fwriter);
        }
    }

    /***
     * 确保文件的父目录存在，如果不存在，创建对应的目录
     * 
     * @param path 合法的文件路径
     * @return 是否创建成功
     */
    public static boolean ensureParentDir(String path) {
        // Returns true when the parent already exists as a directory or mkdirs succeeds. A bare
        // file name, or a path whose only separator is at the start such as "/info.txt", yields an
        // empty parent, and the method then returns false.
        String parentPath = getParentPath(path);// 获取父目录路径
        if (TextUtils.isEmpty(parentPath)) {
            return false;
        } else {
            File file = new File(parentPath);
            boolean bResult;
            if (file.exists() && file.isDirectory()) {
                bResult = true;
            } else {
                bResult = file.mkdirs();
            }
            return bResult;
        }
    }

    /**
     * 获取指定路径的父路径 示例，传入"/sdcard/uu/info.txt"，返回"/sdcard/uu"
     * 
     * @param path 指定的路径
     * @return 该目录的父目录，如果指定路径为null，返回null，如果指定路径不包含父路径，返回空串
     */
    public static String getParentPath(String path) {
        // Splits on File.separator, so "info.txt" gives "" and "/info.txt" also gives "" because
        // the separator sits at index 0.
        if (TextUtils.isEmpty(path))
            return path;
        String f = File.separator;// 取文件路径分割符
        int index = path.lastIndexOf(f);
        if (index == -1) {
            return "";
        } else {
            return path.substring(0, index);
        }
    }

    /**
     * 无论正常还是异常关闭Closeable对象
     * 
     * @param closeable 目标Closeable对象，可以为null
     */
    private static void closeQuietly(Closeable closeable) {
        // Both stream-based methods call this from finally, so a close error never replaces the
        // body's return value or exception.
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException ioe) {
            // ignore
        }
    }

}
