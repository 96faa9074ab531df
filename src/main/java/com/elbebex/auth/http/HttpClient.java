/*
 * Sends HTTP and HTTPS requests over java.net connections and returns the response body as bytes
 * or as a UTF-8 string. postString encodes the body, postWithRetry repeats doRequest up to
 * retryCount times, and doRequest opens the connection, applies timeouts and headers, writes the
 * body and reads the whole response through copyStream and readAll. For HTTPS, a key store holding
 * one bundled certificate is built on first use and cached in the instance, and that connection's
 * TLS trust comes from it. buildQuery is a separate static helper that turns a map into a
 * URL-encoded query string.
 */
package com.elbebex.auth.http;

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
import java.security.KeyManagementException;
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
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class HttpClient {
    // Platform verifier, captured at class load.
    private static final HostnameVerifier SYSTEM_HOSTNAME_VERIFIER =
            HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Cached by doRequest on the first HTTPS request; it stays null when loading the bundled
     * certificate fails, and the load is tried again on the next HTTPS request.
     */
    private KeyStore keyStore;
    /**
     * Raw map whose keys and values doRequest casts to String and sends as request properties on
     * every request.
     */
    private Map headers = new HashMap();
    /**
     * Both timeouts are in milliseconds (30 s to connect, 90 s to read) and are applied to every
     * connection.
     */
    private int connectTimeout = 30000;
    private int readTimeout = 90000;
    private String url;
    private BodyProvider bodyProvider;
    /**
     * Maximum number of attempts postWithRetry makes, not a count of extra retries; with the
     * default of 1, a failed POST is not repeated.
     */
    private int retryCount = 1;
    /**
     * When null, connections open directly without a proxy.
     */
    private Proxy proxy;
    public interface BodyProvider {
    }

    public interface RequestListener {
    }

    public HttpClient(String url) {
        this.url = url;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, then flushes and closes the output stream;
     * the input stream is left for the caller to close.
     */
    private void copyStream(OutputStream outputStream, InputStream inputStream) throws IOException {
        int available = inputStream.available();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer, 0, 4096);
            if (read == -1) {
                break;
            }
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
        outputStream.close();
    }

    /**
     * Buffers the whole stream in memory and closes it, so the caller gets the complete body and
     * has no stream left to clean up.
     */
    private byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                break;
            }
            byteArrayOutputStream.write(buffer, 0, read);
        }
        byte[] toByteArray = byteArrayOutputStream.toByteArray();
        inputStream.close();
        byteArrayOutputStream.close();
        return toByteArray;
    }

    // Builds a key store that trusts only the bundled certificate; null if that fails.
    private static KeyStore loadCertKeyStore() {
        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
                    "MIIFGTCCBAGgAwIBAgIJAKxZdyvq7wJpMA0GCSqGSIb3DQEBCwUAMIG0MQswCQYD\n" +
                    "VQQGEwJVUzEQMA4GA1UECBMHQXJpem9uYTETMBEGA1UEBxMKU2NvdHRzZGFsZTEa\n" +
                    "MBgGA1UEChMRR29EYWRkeS5jb20sIEluYy4xLTArBgNVBAsTJGh0dHA6Ly9jZXJ0\n" +
                    "cy5nb2RhZGR5LmNvbS9yZXBvc2l0b3J5LzEzMDEGA1UEAxMqR28gRGFkZHkgU2Vj\n" +
                    "dXJlIENlcnRpZmljYXRlIEF1dGhvcml0eSAtIEcyMB4XDTE1MDMwOTA0MjYzOFoX\n" +
                    "DTE3MDQwNDA0MjUxN1owODEhMB8GA1UECxMYRG9tYWluIENvbnRyb2wgVmFsaWRh\n" +
                    "dGVkMRMwEQYDVQQDDAoqLjUxeTUubmV0MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8A\n" +
                    "MIIBCgKCAQEA6huu9DXBQmBsSwJmz8+6WsUfqaaYwYbTsanThaAK6f4LOvwfl9GK\n" +
                    "OHfj4ltEFQDCgt+6CACnGdDoFxZfqR3ZDfruOK7oA79ekxpVYPiw41tiQ4FiBTIl\n" +
                    "klV0N8jhVLQXxweoqXp0bfH3Ks/Cye6Y62rUA9/O62DLeqBzXFivmKeWteH/VX27\n" +
                    "zVwNSUw4Wg4VHpWAqzsdq7XSSLk8hCnlyjXB4aJazzo3rMFvbXuaGn1EF2wOARVw\n" +
                    "gHktRbbpiuUUCiJWh8ByGowY/Vfevi0a5/c61mq77To0IYsjQ2fLISqF5UNp+T0W\n" +
                    "0cVShdt4pld7yIxFNsz3gOyzlFiWOxkPswIDAQABo4IBpzCCAaMwDAYDVR0TAQH/\n" +
                    "BAIwADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwDgYDVR0PAQH/BAQD\n" +
                    "AgWgMDYGA1UdHwQvMC0wK6ApoCeGJWh0dHA6Ly9jcmwuZ29kYWRkeS5jb20vZ2Rp\n" +
                    "ZzJzMS04Ny5jcmwwUwYDVR0gBEwwSjBIBgtghkgBhv1tAQcXATA5MDcGCCsGAQUF\n" +
                    "BwIBFitodHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHkuY29tL3JlcG9zaXRvcnkv\n" +
                    "MHYGCCsGAQUFBwEBBGowaDAkBggrBgEFBQcwAYYYaHR0cDovL29jc3AuZ29kYWRk\n" +
                    "eS5jb20vMEAGCCsGAQUFBzAChjRodHRwOi8vY2VydGlmaWNhdGVzLmdvZGFkZHku\n" +
                    "Y29tL3JlcG9zaXRvcnkvZ2RpZzIuY3J0MB8GA1UdIwQYMBaAFEDCvSeOzDSDMKIz\n" +
                    "1/tss/C0LIDOMB8GA1UdEQQYMBaCCiouNTF5NS5uZXSCCDUxeTUubmV0MB0GA1Ud\n" +
                    "DgQWBBRdeFn9Kzv+SXCzyP+3CDuiv/mNETANBgkqhkiG9w0BAQsFAAOCAQEAkN6S\n" +
                    "0UXlYaCQCgthqJlNHjTT2WtZF0N/bSpmsJuwlikUwi6uT0cyPl/jVpZncO0RkX8c\n" +
                    "EGf0W52T0Dp8sCi24bWZeGR0M/R9XEiYNdenMTiGdNs97LkQ+Amg02AnII3vxSVH\n" +
                    "Pjhdn2nuqACa/0vAlE7NAFJFSkeO05SitMUbYIEH6552lgkdR7QTHc5jcrBmtXDx\n" +
                    "aUeZDaMnJfDfGJyP78GYgnSa1m+24I3Mh9eMrWMOqdpqmtsaVerBqrhLQKjlG8OG\n" +
                    "8lmRP4f1LfLVQUA6Zg/eq7SHMax+RnhgxcByXCtxDoTt5+UJnFAlTszxJYe1GuSv\n" +
                    "xFxak69xavfpfahV+w==\n" +
                    "-----END CERTIFICATE-----").getBytes());
            // Parses the PEM text above into an X.509 certificate; a malformed block throws
            // CertificateException and the method returns null.
            Certificate generateCertificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(inputStream);
            // Requires the "BC" security provider; if it is not registered,
            // NoSuchProviderException leads to a null result.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
            // Loading with a null stream initializes an empty store; setCertificateEntry on a
            // store that was never loaded would throw KeyStoreException.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("trust", generateCertificate);
            return keyStore;
        } catch (CertificateException | KeyStoreException | NoSuchProviderException
                | NoSuchAlgorithmException | IOException e) {
            // A null result makes doRequest fall back to the platform's default trust for that
            // connection.
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the full response body and throws IOException for a missing or unsupported scheme or
     * for connection and read failures. Only POST writes inputStream; any other method ignores it.
     */
    private byte[] doRequest(String urlString, String requestMethod,
                             InputStream inputStream) throws IOException {
        WkLog.i("%s %s", requestMethod, urlString);
        URL url = new URL(urlString);
        HttpURLConnection httpURLConnection;
        String protocol = url.getProtocol();
        if (protocol == null || protocol.length() == 0) {
            throw new IOException("protocol is null");
        } else if (protocol.equals("http")) {
            if (this.proxy != null) {
                httpURLConnection = (HttpURLConnection) url.openConnection(this.proxy);
            } else {
                httpURLConnection = (HttpURLConnection) url.openConnection();
            }
        } else if (protocol.equals("https")) {
            // Lazy load: the certificate is parsed once per HttpClient and reused for later HTTPS
            // requests.
            if (this.keyStore == null) {
                this.keyStore = loadCertKeyStore();
                WkLog.d("sslkey:%s", this.keyStore);
            }
            SSLSocketFactory socketFactory = null;
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Trust managers built from a store that holds only the bundled certificate accept
                // only server chains that validate to it.
                if (this.keyStore != null) {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(this.keyStore);
                    sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
                } else {
                    // Null trust managers make the context use the platform's default trust store.
                    sslContext.init(null, null, new SecureRandom());
                }
                // Set on this client's connection only, so other HTTPS connections in the app keep
                // their own trust.
                socketFactory = sslContext.getSocketFactory();
            } catch (KeyManagementException e) {
                WkLog.e(e);
            } catch (Exception e) {
                // Any setup failure leaves socketFactory null, so the connection below keeps the
                // default socket factory and hostname verifier.
                WkLog.e(e);
            }
            if (this.proxy != null) {
                httpURLConnection = (HttpsURLConnection) url.openConnection(this.proxy);
            } else {
                httpURLConnection = (HttpsURLConnection) url.openConnection();
            }
            if (socketFactory != null) {
                ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(socketFactory);
                ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        WkLog.d("hostname:" + hostname);
                        // The platform verifier, captured at class load.
                        return SYSTEM_HOSTNAME_VERIFIER.verify(hostname, sslSession);
                    }
                });
            }
        } else {
            // Any scheme other than http or https gets no connection and ends in the IOException
            // below.
            httpURLConnection = null;
        }
        if (httpURLConnection == null) {
            throw new IOException("connection is null");
        }
        httpURLConnection.setConnectTimeout(this.connectTimeout);
        httpURLConnection.setReadTimeout(this.readTimeout);
        httpURLConnection.setRequestMethod(requestMethod);
        httpURLConnection.setDoInput(true);
        // Headers are set before the body is written, because request properties cannot be changed
        // once the connection is established.
        for (String key : (Set<String>) this.headers.keySet()) {
            String value = (String) this.headers.get(key);
            WkLog.i("%s=%s", key, value);
            httpURLConnection.setRequestProperty(key, value);
        }
        if ("POST".equals(requestMethod)) {
            // setDoOutput must come before getOutputStream, which otherwise throws a
            // ProtocolException.
            httpURLConnection.setDoOutput(true);
            if (this.bodyProvider != null) {
                httpURLConnection.getOutputStream();
            } else if (inputStream != null) {
                // copyStream closes the connection's output stream, which completes the request
                // body before the response is read.
                copyStream(httpURLConnection.getOutputStream(), inputStream);
                inputStream.close();
            }
        }
        httpURLConnection.connect();
        // Reading the response code sends the request and waits for the status line, so a server
        // or network failure surfaces here as IOException.
        WkLog.i("responseCode:%d responseMessage:%s", httpURLConnection.getResponseCode(),
                httpURLConnection.getResponseMessage());
        InputStream responseStream = httpURLConnection.getInputStream();
        if (responseStream == null) {
            // Falls back to the error stream only when getInputStream returns null.
            responseStream = httpURLConnection.getErrorStream();
        }
        httpURLConnection.getContentLength();
        // readAll closes the response stream before disconnect releases the connection.
        byte[] body = readAll(responseStream);
        httpURLConnection.disconnect();
        return body;
    }

    /**
     * Returns the body from the most recent attempt that did not throw, or null if every attempt
     * threw; exceptions are logged and never rethrown.
     */
    private byte[] postWithRetry(byte[] data) {
        // 0 = success, 1 = I/O error, 3 = other error
        int status = 0;
        byte[] response = null;
        // Makes at most retryCount attempts and can leave early through the break below.
        for (int attempt = 0; attempt < this.retryCount; attempt++) {
            try {
                // Each attempt needs a fresh ByteArrayInputStream, because doRequest reads the
                // stream to its end and closes it.
                response = doRequest(this.url, "POST", new ByteArrayInputStream(data));
            } catch (IOException e) {
                WkLog.e(e);
                status = 1;
            } catch (Exception e) {
                WkLog.e(e);
                status = 3;
            }
            if (status == 0) {
                break;
            }
        }
        return response;
    }

    /**
     * Joins entries as key=value pairs separated by & in the map's iteration order, with both
     * sides URL-encoded as UTF-8; a null map yields an empty string. Example: {q="a b", x=null},
     * iterated in that order, gives q=a+b&x=.
     */
    public static String buildQuery(Map map) {
        if (map == null) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        Iterator it = map.keySet().iterator();
        String charset = "UTF-8";
        int index = 0;
        while (it.hasNext()) {
            // The separator goes before every entry after the first.
            if (index > 0) {
                stringBuffer.append("&");
            }
            String key = (String) it.next();
            String value = (String) map.get(key);
            try {
                String encodedKey = URLEncoder.encode(key, charset);
                // A null value is sent as an empty value rather than as the text null.
                String encodedValue = URLEncoder.encode(value == null ? "" : value, charset);
                stringBuffer.append(encodedKey);
                stringBuffer.append("=");
                stringBuffer.append(encodedValue);
            } catch (UnsupportedEncodingException e) {
                WkLog.e(e);
            }
            index++;
        }
        return stringBuffer.toString();
    }

    /**
     * body must not be null. Returns the UTF-8 response text, or an empty string when every
     * attempt failed or the server sent no body, so callers cannot tell these cases apart.
     */
    public final String postString(String body) {
        byte[] response = null;
        try {
            response = postWithRetry(body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            WkLog.e(e);
        }
        if (response == null || response.length == 0) {
            return "";
        }
        try {
            return new String(response, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            WkLog.e(e);
            return "";
        }
    }
}
