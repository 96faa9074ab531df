/*
 * Sends one HTTP or HTTPS POST and returns the raw response bytes. post may gzip the body, then
 * calls sendRequest inside an attempt loop and turns each exception into a numeric result code for
 * the ProgressListener. sendRequest opens the connection, applies the timeouts and headers,
 * streams the body through copyStream and reads the reply through readAll, both of which report
 * byte progress. Replies other than 200 are also recorded as "$u_err" events, and replies outside
 * 2xx come back with their status code prefixed instead of raising an exception.
 */
package com.zennora.analytics;

import android.content.Context;

import com.zennora.openapi.common.WKCommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpClient {
    /**
     * Copied onto every connection as request properties; a "Content-Encoding" of exactly "gzip"
     * also makes post compress the body first.
     */
    private Map<String, String> headers = new HashMap();
    /**
     * Both timeouts are in milliseconds and go straight to HttpURLConnection; setTimeouts replaces
     * them.
     */
    private int connectTimeout = 30000;
    private int readTimeout = 90000;
    private String url;
    /**
     * Number of attempts post makes; nothing in this class changes it, so a failed request is sent
     * once.
     */
    private int retryCount = 1;
    private ProgressListener progressListener;
    private Proxy proxy;
    private BodyWriter bodyWriter;

    public HttpClient(String url) {
        this.url = url;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public void setTimeouts(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 请求, 只用于 post
     */
    public byte[] post(byte[] body) {
        byte[] responseBody = null;

        // Compression runs once, before the loop, so every attempt sends the same gzipped bytes; a
        // compression error returns null before any request is made.
        if (isGzipEncoded()) {
            try {
                byte[] gzipBody = GzipUtil.gzip(body);
                body = gzipBody;
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        // An attempt that throws leaves result nonzero and leaves responseBody unchanged, so the
        // method returns null when no attempt completes.
        for (int i = 0; i < retryCount; i++) {
            int result = 0;

            try {
                responseBody = sendRequest(url, "POST", new ByteArrayInputStream(body), body.length);
            } catch (SocketTimeoutException e) {
                Logs.error(e);
                result = 5;
            } catch (ConnectTimeoutException e) {
                Logs.error(e);
                result = 4;
            } catch (UnknownHostException e) {
                Logs.error(e);
                result = 6;
            } catch (IOException e) {
                Logs.error(e);
                result = 1;
            } catch (Throwable e) {
                e.printStackTrace();
                result = 3;
            }
            // Called once per attempt, with 0 whenever sendRequest returned, which includes
            // non-2xx replies since those do not throw.
            if (progressListener != null) {
                progressListener.onResult(result);
            }
            if (result == 0) {
                break;
            }
        }
        return responseBody;
    }

    /**
     * The argument is the request body, not an address: it is sent as UTF-8 to the url field, and
     * a null, empty or undecodable reply becomes "", so callers only need to test the length.
     */
    public String postString(String url) {
        byte[] postData = null;
        try {
            postData = post(url.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logs.error(e);
        }
        if (postData == null || postData.length == 0) {
            return "";
        }
        try {
            return new String(postData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logs.error(e);
            return "";
        }
    }

    private boolean isGzipEncoded() {
        if (headers.containsKey("Content-Encoding")) {
            return "gzip".equals(headers.get("Content-Encoding"));
        }
        return false;
    }

    private void copyStream(OutputStream out, InputStream input) throws IOException {
        int i;
        int totalSize = 0;
        // For the ByteArrayInputStream that post passes, available() is the whole body length, so
        // the listener gets a real total.
        int size = input.available();
        if (progressListener != null) {
            progressListener.onWriteProgress(0, size);
        }
        byte[] buffer = new byte[4096];
        while (true) {
            i = input.read(buffer, 0, 4096);

            if (i == -1) {
                break;
            }
            out.write(buffer, 0, i);
            totalSize += i;
            if (progressListener != null) {
                progressListener.onWriteProgress(totalSize, size);
            }
        }
        out.flush();
        out.close();
    }

    private byte[] readAll(InputStream in, int contentLength) throws IOException {
        // A missing or zero Content-Length is reported to the listener as -1, meaning the total is
        // unknown.
        if (contentLength <= 0) {
            contentLength = -1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int i = 0;
        int totalReadLength = 0;
        if (progressListener != null) {
            progressListener.onReadProgress(0, contentLength);
        }
        while (true) {
            i = in.read(b);
            if (i == -1) {
                break;
            }
            out.write(b, 0, i);
            totalReadLength += i;
            if (progressListener != null) {
                progressListener.onReadProgress(totalReadLength, contentLength);
            }
        }
        byte[] bytes = out.toByteArray();
        in.close();
        out.close();
        return bytes;
    }

    private byte[] sendRequest(String httpsUrl, String method, InputStream inputStream, int length) throws IOException {
        URL url = new URL(httpsUrl);
        String protocol = url.getProtocol();

        if (protocol == null || protocol.length() == 0) {
            throw new IOException("protocol is null");
        }

        HttpURLConnection con = null;
        // Only http and https get a connection; any other protocol leaves con null and ends in the
        // IOException below.
        if (protocol.equals("http")) {
            if (proxy != null) {
                con = (HttpURLConnection) url.openConnection(proxy);
            } else {
                con = (HttpURLConnection) url.openConnection();
            }
        } else if (protocol.equals("https")) {
            if (proxy != null) {
                con = (HttpsURLConnection) url.openConnection(proxy);
            } else {
                con = (HttpsURLConnection) url.openConnection();
            }
        }

        if (con == null) {
            throw new IOException("connection is null");
        }

        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(readTimeout);
        con.setRequestMethod(method);
        con.setDoInput(true);

        for (String key : headers.keySet()) {
            con.setRequestProperty(key, headers.get(key));
        }

        // For POST the body is written after connect; a BodyWriter, when set, is used instead of
        // copying inputStream.
        if ("POST".equals(method)) {
            con.setDoOutput(true);
            con.connect();
            try {
                if (bodyWriter != null) {
                    bodyWriter.writeBody(con.getOutputStream());
                } else if (inputStream != null) {
                    copyStream(con.getOutputStream(), inputStream);
                    inputStream.close();
                }
            } catch (Throwable ex) {

            }
        } else {
            con.connect();
        }

        // read content
        int respCode = con.getResponseCode();


        InputStream responseStream;
        // Any status other than 200 is reported as a "$u_err" event with the code and the body
        // length, which is the gzipped length when compression was on.
        if (respCode != HttpURLConnection.HTTP_OK) {
            // errorCount is static and keeps counting past 100, but only the first 100 non-200
            // replies in the process, across all instances, produce events.
            if (errorCount.getAndIncrement() < 100) {
                final Context appContext = WKCommon.getInstance().getApplication().getApplicationContext();
                HashMap<String, String> attrMap = new HashMap<String, String>();
                attrMap.put("c", "" + respCode);
                attrMap.put("size", "" + length);
                final EventRecorder eventRecorder = EventRecorder.getInstance(appContext);
                eventRecorder.recordEvent("$u_err", attrMap, "", System.currentTimeMillis());
            }
            responseStream = con.getErrorStream();
        } else {
            responseStream = con.getInputStream();
        }
        String respMsg = con.getResponseMessage();


        Logs.debug("url[%s] respCode[%s] respMsg[%s]", httpsUrl, respCode, respMsg);

        byte[] body = null;

        // Outside 2xx the body is returned with a text prefix; for example, a 500 reply "busy"
        // becomes the bytes of "httpRespCode:500 busy", so a caller parsing JSON gets a parse
        // error rather than a null.
        if (respCode < 200 || respCode > 299) {
            byte[] content = null;
            byte[] errorHeader = ("httpRespCode:" + respCode + " ").getBytes("UTF-8");
            content = readAll(responseStream, con.getContentLength());
            body = new byte[errorHeader.length + content.length];
            System.arraycopy(errorHeader, 0, body, 0, errorHeader.length);
            System.arraycopy(content, 0, body, errorHeader.length, content.length);
        } else {
            body = readAll(responseStream, con.getContentLength());
        }
        con.disconnect();

        return body;
    }

    private static final AtomicInteger errorCount = new AtomicInteger(0);

    public interface BodyWriter {
        void writeBody(OutputStream out);
    }

    /**
     * Progress totals are -1 when unknown; onResult receives one of the codes set in post.
     */
    public interface ProgressListener {
        void onWriteProgress(int progress, int total);

        void onReadProgress(int progress, int total);

        void onResult(int result);
    }
}
