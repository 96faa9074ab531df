/*
 * Uploads a batch of EventData. uploadEvents wraps the batch in an UploadRequest holding its URL,
 * host and retry settings. uploadRequest either posts the raw JSON array once, when
 * SdkConfig.level is 2, or builds a signed form body and posts it through HttpClient for up to
 * maxRetries attempts. Error codes reported to the client's listener raise timeouts or switch to a
 * fallback URL before the next attempt. Success requires a response whose retCd is "0"; the
 * elapsed time of that upload is kept statically and sent in later bodies.
 */
package com.zennora.analytics;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zennora.openapi.common.utils.WkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader {

    static class UploadRequest {
        Context context;
        List<EventData> events;
        String url;
        String host;
        String fallbackUrl;
        String response;
        /**
         * One policy per request, so timeout increases and the retry count never carry over
         * between batches.
         */
        RetryPolicy retryPolicy;

        UploadRequest(Context context, List<EventData> events) {
            this.context = context;
            this.events = events;
            init();
        }

        private void init() {
            retryPolicy = new RetryPolicy();
            url = UploadConfig.getUrl();
            try {
                Uri uri = Uri.parse(url);
                // The host is kept so retries against the fallback URL can still send the original
                // Host header; if parsing fails it stays null and no header is set.
                host = uri.getHost();
            } catch (Throwable e) {
                DebugLog.e(e);
            }
        }

        /**
         * Rebuilt on every attempt, so "ub" reflects the current retryCount. Returns null for an
         * empty batch or when no event gives JSON, which ends the upload with false.
         */
        private Map<String, String> buildBody() {
            if (events == null || events.isEmpty()) {
                return null;
            }

            JSONArray eventsJson = new JSONArray();
            for (EventData data : events) {
                JSONObject json = data.toJson();
                if (json == null) {
                    continue;
                }

                eventsJson.put(json);
            }

            if (eventsJson.length() == 0) {
                return null;
            }

            HashMap<String, String> result = CommonParams.getInstance().getDeviceParams();
            result.put("pid", UploadConfig.getPid());
            result.put("dcType", "005034");

            result.put("msg", eventsJson.toString());

            JSONObject mapSP = new JSONObject();

            try {
                // lastUploadTime stays 0 until an upload succeeds, so the "lt" key is left out
                // before then.
                if (lastUploadTime > 0) {
                    mapSP.put("lt", String.valueOf(lastUploadTime));
                }

                mapSP.put("vc", String.valueOf(WkUtils.getVersionCode(context)));
                mapSP.put("vn", WkUtils.getVersionName(context));

                // False on the first attempt, true on every retry.
                boolean updated = retryPolicy.retryCount > 0;
                mapSP.put("ub", DeviceFingerprint.getFingerprint(context, updated).toHexString());
            } catch (Throwable e) {
                DebugLog.e(e);
            }
            result.put("mapSP", mapSP.toString());


            return CommonParams.getInstance().signParams(UploadConfig.getPid(), result);
        }


        /**
         * Code 4 adds 10 s to the connect timeout, 5 adds 10 s to the read timeout, and 6 sets the
         * fallback URL. Example: two failures with code 4 give a 30000 ms connect timeout on the
         * third attempt.
         */
        private void handleErrorCode(int errCode) {
            if (errCode == 4) {
                retryPolicy.connectTimeout += 10000;
            } else if (errCode == 5) {
                retryPolicy.readTimeout += 10000;
            } else if (errCode == 6) {
                fallbackUrl = UploadConfig.getFallbackUrl();
            }
        }

    }

    static class RetryPolicy {
        int connectTimeout = 10000;
        int readTimeout = 10000;
        /**
         * Counts all attempts including the first: with 5, the loop makes attempts 0 to 4, and
         * retryCount runs from 1 to 4.
         */
        int maxRetries = 5;

        int retryCount = 0;
    }

    // 上一次上传成功时的计时结果
    private static long lastUploadTime = 0;

    static boolean uploadEvents(List<EventData> events, Context context) {
        UploadRequest request = new UploadRequest(context, events);
        return uploadRequest(request);
    }


    static boolean uploadRequest(UploadRequest request) {
        if (request == null || request.events == null || request.events.isEmpty()) {
            return false;
        }
        boolean uploaded;

        // Level 2 is set only by mode 3 in SdkConfig.
        if (SdkConfig.level == 2) {
            uploaded = uploadAsJson(request);
        } else {
            uploaded = uploadWithRetry(request);
        }

        // Runs whatever the upload result, reporting the URL and last response stored on the
        // request.
        if (DebugEventBridge.getInstance().isProviderAvailable()) {
            recordUpload(request);
        }

        return uploaded;
    }

    public static void recordUpload(UploadRequest request) {
        DebugEventBridge.TestEvent event = new DebugEventBridge.TestEvent(
                request.context, request.url, request.response, System.currentTimeMillis());
        DebugEventBridge.getInstance().sendTestEvent(request.context, event);
    }

    private static boolean uploadAsJson(UploadRequest request) {
        // The system property overrides the default; the value is kept on the request for
        // recordUpload. This path makes a single attempt with no retries.
        request.url = System.getProperty("wifi.collector.console.url", "http://analytics-console.example/sdk-console/console/sendConsoleData");
        JSONArray array = new JSONArray();
        for (EventData data : request.events) {
            JSONObject json = data.toJson();
            if (json == null) {
                continue;
            }
            array.put(json);
        }
        if (array.length() == 0) {
            return false;
        }

        return EventSender.sendByHttp(array, null, request.context,
                false);
    }

    private static boolean uploadWithRetry(UploadRequest request) {
        // Started before the first attempt, so the stored time includes failed attempts and
        // retries.
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();

        HttpClient client = new HttpClient(request.url);
        client.setProgressListener(new HttpClient.ProgressListener() {
            @Override
            public void onWriteProgress(int write, int total) {
            }

            @Override
            public void onReadProgress(int read, int total) {
            }

            @Override
            public void onResult(int result) {
                // A non-zero result is logged and applied to the request, so it affects only later
                // attempts.
                if (result != 0) {
                    DebugLog.d("upload core event failed, error code = %s", result);
                    request.handleErrorCode(result);
                }
            }
        });

        RetryPolicy policy = request.retryPolicy;
        for (int i = 0; i < policy.maxRetries; i++) {
            if (i > 0) {
                // Retries end with false when no network is available; the first attempt does not
                // check.
                if (!NetworkUtils.isNetworkAvailable(request.context)) {
                    return false;
                }

                // Once set, the fallback URL is used for every later attempt.
                if (!TextUtils.isEmpty(request.fallbackUrl)) {
                    client.setUrl(request.fallbackUrl);

                    if (!TextUtils.isEmpty(request.host)) {
                        client.setHeader("Host", request.host);
                    }
                }

                policy.retryCount = i;
                DebugLog.d("retry upload core event, currentRetryCount = %s", policy.retryCount);
            }

            Map<String, String> params = request.buildBody();
            if (params == null) {
                return false;
            }

            client.setTimeouts(policy.connectTimeout, policy.readTimeout);
            String data = AgentHelper.buildQueryString(params);

            request.response = client.postString(data);
            // A null or empty response goes on to the next attempt. A parsed retCd other than "0"
            // returns false without retrying. An unparsable response, or one without retCd, logs
            // at most 200 characters and retries.
            if (!TextUtils.isEmpty(request.response)) {
                try {
                    JSONObject json = new JSONObject(request.response);
                    String ret = json.getString("retCd");
                    if ("0".equals(ret)) {
                        lastUploadTime = timer.getElapsedTime();
                        return true;
                    } else {
                        DebugLog.e("upload core event result error, retCd=%s", ret);
                        return false;
                    }
                } catch (JSONException e) {
                    String res = request.response.trim().replaceAll("\n", "");
                    if (res.length() > 200) {
                        res = res.substring(0, 200);
                    }
                    DebugLog.e("upload core event result error, res = %s", res);
                }
            }
        }
        // Reached when every attempt gave an empty or unparsable response.
        return false;
    }

}
