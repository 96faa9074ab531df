/*
 * Compresses bytes into GZIP format by streaming the input through a GZIPOutputStream in 1024-byte
 * chunks into an in-memory buffer.
 */
package com.zennora.analytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {


    public static byte[] gzip(byte[] data) throws IOException {

        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        gzipStream(in, ret);
        byte[] b = ret.toByteArray();

        ret.flush();
        ret.close();
        in.close();

        return b;
    }


    public static void gzipStream(InputStream in, OutputStream out) throws IOException {

        GZIPOutputStream gzin = new GZIPOutputStream(out);

        byte[] buf = new byte[1024];

        int num = 0;

        while ((num = in.read(buf, 0, buf.length)) != -1) {

            gzin.write(buf, 0, num);

        }
        // finish writes the GZIP trailer, and close then also closes the caller's output stream,
        // so callers must not write to it afterwards.
        gzin.finish();

        gzin.close();
    }
}
