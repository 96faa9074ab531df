/*
 * Sends a POST with a UTF-8 body and returns the UTF-8 response text, using a private instance
 * built for each call. fetchWithHost creates the request and optionally stores a Host header.
 * postForString then encodes the data, postData wraps it in a stream, and sendRequest opens the
 * connection, writes the body and reads the whole response. For https URLs, sendRequest loads a
 * one-certificate trust store into the keyStore field on first use and checks the server name
 * against the Host header when one is set. Exceptions from these steps are rethrown as-is through
 * sneakyThrow rather than wrapped, and buildQuery is a separate helper that form-encodes a map.
 */
package com.elbebex.sdk.upgrade;

import android.text.TextUtils;

import com.zennora.openapi.common.log.WkLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public final class HttpRequest {
    private String url;
    private Proxy proxy;
    /**
     * Header names mapped to String values. sendRequest copies every entry onto the connection,
     * and the Host entry also sets the name used for certificate checks.
     */
    private Map headers = new HashMap();

    private HttpRequest(String url) {
        this.url = url;
    }

    public interface ProgressListener {
    }

    public interface RequestBody {
    }

    private ProgressListener listener;

    private RequestBody requestBody;

    /**
     * Milliseconds, passed to setConnectTimeout.
     */
    private int connectTimeout = 5000;

    /**
     * Milliseconds, passed to setReadTimeout.
     */
    private int readTimeout = 5000;

    /**
     * postData reads this as a gate and sends a request only when it is positive.
     */
    private int retryCount = 1;

    /**
     * Cached trust store that stays null until the first https request. Each https request tries
     * loading again while loading keeps failing.
     */
    private KeyStore keyStore;


    /**
     * Copies the input into the output in 4 KB chunks, then flushes and closes the output, which
     * ends the request body.
     */
    private void copyStream(OutputStream os, InputStream is) throws IOException {
        is.available();

        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
            os.write(buffer, 0, len);
        }

        os.flush();
        os.close();

    }

    /**
     * Buffers the whole stream in memory and closes it. An empty stream gives an empty array.
     */
    private byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }

        byte[] tmp = os.toByteArray();

        is.close();
        os.close();

        return tmp;
    }

    /**
     * Parses the embedded PEM text as an X.509 certificate and stores it under the alias "trust"
     * in an empty PKCS12 store from the "BC" provider. Any failure is swallowed and returns null,
     * which makes sendRequest use the platform's default trust.
     */
    private static KeyStore loadTrustStore() {
        KeyStore keyStore = null;
        InputStream is = null;
        try {
            final String ksb64 = "-----BEGIN CERTIFICATE-----\n"
                    + "MIIFGTCCBAGgAwIBAgIJAKxZdyvq7wJpMA0GCSqGSIb3DQEBCwUAMIG0MQswCQYD\n" + "VQQGEwJVUzEQMA4GA1UECBMHQXJpem9uYTETMBEGA1UEBxMKU2NvdHRzZGFsZTEa\n"
                    + "MBgGA1UEChMRR29EYWRkeS5jb20sIEluYy4xLTArBgNVBAsTJGh0dHA6Ly9jZXJ0\n" + "cy5nb2RhZGR5LmNvbS9yZXBvc2l0b3J5LzEzMDEGA1UEAxMqR28gRGFkZHkgU2Vj\n"
                    + "dXJlIENlcnRpZmljYXRlIEF1dGhvcml0eSAtIEcyMB4XDTE1MDMwOTA0MjYzOFoX\n" + "DTE3MDQwNDA0MjUxN1owODEhMB8GA1UECxMYRG9tYWluIENvbnRyb2wgVmFsaWRh\n"
                    + "dGVkMRMwEQYDVQQDDAoqLjUxeTUubmV0MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8A\n" + "MIIBCgKCAQEA6huu9DXBQmBsSwJmz8+6WsUfqaaYwYbTsanThaAK6f4LOvwfl9GK\n"
                    + "OHfj4ltEFQDCgt+6CACnGdDoFxZfqR3ZDfruOK7oA79ekxpVYPiw41tiQ4FiBTIl\n" + "klV0N8jhVLQXxweoqXp0bfH3Ks/Cye6Y62rUA9/O62DLeqBzXFivmKeWteH/VX27\n"
                    + "zVwNSUw4Wg4VHpWAqzsdq7XSSLk8hCnlyjXB4aJazzo3rMFvbXuaGn1EF2wOARVw\n" + "gHktRbbpiuUUCiJWh8ByGowY/Vfevi0a5/c61mq77To0IYsjQ2fLISqF5UNp+T0W\n"
                    + "0cVShdt4pld7yIxFNsz3gOyzlFiWOxkPswIDAQABo4IBpzCCAaMwDAYDVR0TAQH/\n" + "BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwDgYDVR0PAQH/BAQD\n"
                    + "AgWgMDYGA1UdHwQvMC0wK6ApoCeGJWh0dHA6Ly9jcmwuZ29kYWRkeS5jb20vZ2Rp\n" + "ZzJzMS04Ny5jcmwwUwYDVR0gBEwwSjBIBgtghkgBhv1tAQcXATA5MDcGCCsGAQUF\n"
                    + "BwIBFitodHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkv\n" + "MHYGCCsGAQUFBwEBBGowaDAkBggrBgEFBQcwAYYYaHR0cDovL29jc3AuZ29kYWRk\n"
                    + "eS5jb20vMEAGCCsGAQUFBzAChjRodHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHku\n" + "Y29tL3JlcG9zaXRvcnkvZ2RpZzIuY3J0MB8GA1UdIwQYMBaAFEDCvSeOzDSDMKIz\n"
                    + "1/tss/C0LIDOMB8GA1UdEQQYMBaCCiouNTF5NS5uZXSCCDUxeTUubmV0MB0GA1Ud\n" + "DgQWBBRdeFn9Kzv+SXCzyP+3CDuiv/mNETANBgkqhkiG9w0BAQsFAAOCAQEAkN6S\n"
                    + "0UXlYaCQCgthqJlNHjTT2WtZF0N/bSpmsJuwlikUwi6uT0cyPl/jVpZncO0RkX8c\n" + "EGf0W52T0Dp8sCi24bWZeGR0M/R9XEiYNdenMTiGdNs97LkQ+Amg02AnII3vxSVH\n"
                    + "Pjhdn2nuqACa/0vAlE7NAFJFSkeO05SitMUbYIEH6552lgkdR7QTHc5jcrBmtXDx\n" + "aUeZDaMnJfDfGJyP78GYgnSa1m+24I3Mh9eMrWMOqdpqmtsaVerBqrhLQKjlG8OG\n"
                    + "8lmRP4f1LfLVQUA6Zg/eq7SHMax+RnhgxcByXCtxDoTt5+UJnFAlTszxJYe1GuSv\n" + "xFxak69xavfpfahV+w==\n" + "-----END CERTIFICATE-----";

            is = new ByteArrayInputStream(ksb64.getBytes());

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca = cf.generateCertificate(is);

            KeyStore store = KeyStore.getInstance("PKCS12", "BC");
            // load(null, null) initialises an empty store. setCertificateEntry would throw
            // KeyStoreException on an uninitialised one.
            store.load(null, null);
            store.setCertificateEntry("trust", ca);
            keyStore = store;
        } catch (CertificateException e) {
        } catch (KeyStoreException e) {
        } catch (NoSuchProviderException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (IOException e) {
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return keyStore;
    }

    private byte[] sendRequest(String url, String method, InputStream is) {
        try {
            WkLog.i("%s %s", method, url);

            URL uri = new URL(url);

            String protocol = uri.getProtocol();

            if (protocol == null || protocol.length() == 0) {
                throw new IOException("protocol is null");
            }

            // Only the http and https schemes get a connection. Any other scheme leaves conn null
            // and fails below with "connection is null".
            HttpURLConnection conn = null;

            if (protocol.equals("http")) {
                if (proxy != null) {
                    conn = (HttpURLConnection) uri.openConnection(proxy);
                } else {
                    conn = (HttpURLConnection) uri.openConnection();
                }

            } else if (protocol.equals("https")) {

                // Cached on this instance. Because fetchWithHost builds a new instance per call,
                // each call loads the store again.
                if (keyStore == null) {
                    keyStore = loadTrustStore();
                    WkLog.d("sslkey:%s", keyStore);

                }

                SSLContext context = SSLContext.getInstance("TLS");

                if (keyStore != null) {
                    // Trust managers built from the one-entry store accept server chains anchored
                    // at the embedded certificate.
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(keyStore);
                    context.init(null, tmf.getTrustManagers(), new SecureRandom());
                } else {
                    // fall back to the system's default trust managers
                    context.init(null, null, new SecureRandom());
                }
                // Captured before the connection opens so the custom verifier can hand the real
                // name matching to the platform verifier.
                final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                // The Host header, with its port removed, is the name the certificate must match.
                // For example, a Host of "api.example.org:8443" is checked as "api.example.org".
                final String hostHeader = hostWithoutPort((String) headers.get("Host"));
                HttpsURLConnection httpsConn;
                if (proxy != null) {
                    httpsConn = (HttpsURLConnection) uri.openConnection(proxy);
                } else {
                    httpsConn = (HttpsURLConnection) uri.openConnection();
                }
                // Set on this connection only, so other HTTPS connections in the process keep
                // their own trust.
                httpsConn.setSSLSocketFactory(context.getSocketFactory());
                httpsConn.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        WkLog.d("hostname:" + hostname);

                        // With no Host header, the URL's own hostname is checked, the same as the
                        // default. With one, a connection made to an IP address still validates
                        // against the Host name.
                        String expected = TextUtils.isEmpty(hostHeader) ? hostname : hostHeader;
                        return defaultVerifier.verify(expected, session);
                    }
                });
                conn = httpsConn;
            }

            if (conn == null) {
                throw new IOException("connection is null");
            }

            conn.setConnectTimeout(connectTimeout);

            conn.setReadTimeout(readTimeout);

            conn.setRequestMethod(method);

            conn.setDoInput(true);

            // Headers must be set before connect or getOutputStream, because HttpURLConnection
            // rejects request properties once connected.
            Iterator it = headers.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String val = (String) this.headers.get(key);
                WkLog.i("%s=%s", key, val);
                conn.setRequestProperty(key, val);
            }

            // Only POST writes a body. For other methods the stream argument is ignored.
            if ("POST".equals(method)) {

                conn.setDoOutput(true);

                if (this.requestBody != null) {
                    conn.getOutputStream();
                } else {
                    if (is != null) {
                        // getOutputStream opens the connection, so the body is fully written and
                        // the stream closed before the response code is requested.
                        OutputStream os = conn.getOutputStream();
                        copyStream(os, is);
                        is.close();
                    }

                }

            }
            conn.connect();

            int code = conn.getResponseCode();

            String msg = conn.getResponseMessage();

            WkLog.i("responseCode:%d responseMessage:%s", code, msg);
            InputStream ris = conn.getInputStream();
            if (ris == null) {
                ris = conn.getErrorStream();
            }

            conn.getContentLength();

            // The whole response body is buffered in memory before the connection is released.
            byte[] res = readStream(ris);

            conn.disconnect();

            return res;
        } catch (Throwable t) {
            // Any failure, checked or not, leaves through sneakyThrow, so callers see the original
            // exception type even though this method declares none.
            throw sneakyThrow(t);
        }

    }


    private byte[] postData(byte[] data) {
        try {
            byte[] res = null;
            // With retryCount at 0 no request is made and null is returned, which postForString
            // turns into an empty string.
            if (retryCount > 0) {
                try {
                    res = sendRequest(this.url, "POST", new ByteArrayInputStream(data));

                } catch (Exception e) {
                    WkLog.e(e);
                    // Logged, then rethrown unchanged. The outer catch passes it through
                    // sneakyThrow so checked IOExceptions escape without being declared.
                    throw e;
                }

            }
            return res;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * Posts data, encoded as UTF-8, to url and returns the response body decoded as UTF-8, or an
     * empty string for an empty body. A null or empty host leaves the Host header unset.
     */
    public static String fetchWithHost(String url, String data, String host)
            throws UnsupportedEncodingException {
        HttpRequest req = new HttpRequest(url);
        if (!TextUtils.isEmpty(host)) {
            req.headers.put("Host", host);
        }
        return req.postForString(data);
    }

    /**
     * Function: 拼接url
     *
     * @param query 需拼接键值对
     * @return url查询参数拼接
     */
    public static String buildQuery(Map query) {
        // Joins URL-encoded key=value pairs with '&' in the map's iteration order, and a null map
        // gives an empty string. For example, {a: "x y", b: null} gives "a=x+y&b=", with the pair
        // order following the map.
        String result = "";
        if (null != query) {
            int i = 0;
            StringBuffer sb = new StringBuffer();

            Iterator it = query.keySet().iterator();
            String encode = "UTF-8";// 编码
            while (it.hasNext()) {
                // '&' comes before every pair after the first.
                if (i > 0) {
                    sb.append("&");
                }
                String key = (String) it.next();
                String value = (String) query.get(key);
                try {
                    key = URLEncoder.encode(key, encode);
                    value = null == value ? "" : value;
                    value = URLEncoder.encode(value, encode);
                    sb.append(key).append("=").append(value);
                } catch (UnsupportedEncodingException e) {
                    WkLog.e(e);
                }
                i++;
            }
            result = sb.toString();
        }
        return result;
    }

    private String postForString(String data) throws UnsupportedEncodingException {
        // The request body is the UTF-8 bytes of data, and a null or empty response becomes an
        // empty string.
        byte[] postData = postData(data.getBytes("UTF-8"));
        if (postData == null || postData.length == 0) {
            return "";
        }
        try {
            return new String(postData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            WkLog.e(e);
            return "";
        }
    }

    /**
     * Strips a trailing :port only when the string has exactly one colon and that colon comes
     * after any ']'. For example, "h:8080" becomes "h", while "fe80::1" or "[::1]" is returned
     * unchanged. A null or empty host is returned as given.
     */
    private static String hostWithoutPort(String host) {
        if (TextUtils.isEmpty(host)) {
            return host;
        }
        int colon = host.lastIndexOf(':');
        if (colon > 0 && colon > host.lastIndexOf(']') && host.indexOf(':') == colon) {
            return host.substring(0, colon);
        }
        return host;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as-is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
