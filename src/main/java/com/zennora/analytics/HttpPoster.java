/*
 * Sends a map of attributes as a query-string body through HttpClient.postString and returns its
 * string result.
 */
package com.zennora.analytics;

import java.util.Map;

public class HttpPoster {
    public static String post(String url, Map<String, String> attrMap) {
        return postWithEncoding(url, attrMap, false);
    }

    public static String postWithEncoding(String url, Map<String, String> attrMap, boolean useGzip) {
        HttpClient client = new HttpClient(url);
        // The flag only sets the Content-Encoding header; the body is still the query string built
        // below.
        if (useGzip) {
            client.setHeader("Content-Encoding", "gzip");
        }
        String queryBody = AgentHelper.buildQueryString(attrMap);
        return client.postString(queryBody);
    }
}
