/*
 * Turns events or raw JSON texts into one JSON array and uploads it in a single request, returning
 * whether the upload counted as accepted. sendEvent and sendTexts lead into the same path as
 * sendEvents. uploadJsonArray either posts an HTML rendering to a console endpoint when
 * SdkConfig.level is 2, or posts a signed payload through uploadWithRetry and checks the
 * response's retCd. Static sets shared by all callers hold the sequence numbers of the last
 * accepted batch, so a seq already accepted is skipped. The measured request latency is carried
 * into the next payload.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.zennora.openapi.common.utils.WkUtils;
import com.zennora.openapi.common.wkid.WKID;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSender {
    /**
     * Seqs of the last accepted tracked batch plus every skipped duplicate; it is read and
     * replaced only inside blocks synchronized on the class.
     */
    private static Set<String> sentSeqs = new HashSet<String>();
    private static Set<String> failedSeqs = new HashSet<String>();
    /**
     * Milliseconds taken by the last upload call that did not retry; 0 means none yet, and it is
     * reported only when positive.
     */
    private static long lastLatency = 0;

    static boolean sendEvent(EventData event, Context context, boolean trackSeq) {
        if (event == null) {
            return false;
        }
        List<EventData> events = new ArrayList<EventData>();
        events.add(event);
        return sendEvents(events, context, trackSeq);
    }

    /**
     * Each text must be a JSON object. Its ext value is parsed again, marked with txt=1 and stored
     * back as a string, and seqs already accepted are skipped.
     */
    static boolean sendTexts(List<String> texts, Context context) {
        if (texts == null || texts.size() == 0) {
            return false;
        }

        List<String> sentSeqs = new ArrayList<String>();
        JSONArray jsonArray = new JSONArray();
        // Becomes true once any text parses, even if that text is later skipped as a duplicate.
        boolean readable = false;
        for (String text : texts) {
            JSONObject event = null;
            try {
                JSONObject jsonObject = new JSONObject(text);
                readable = true;
                if (jsonObject.has("seq")) {
                    String seq = jsonObject.getString("seq");
                    synchronized (EventSender.class) {
                        if (EventSender.sentSeqs.contains(seq)) {
                            failedSeqs.add(seq);
                            continue;
                        }
                    }
                    sentSeqs.add(seq);
                }

                JSONObject extJson = new JSONObject();
                if (jsonObject.has("ext")) {
                    Object extStr = jsonObject.get("ext");
                    extJson = new JSONObject(extStr.toString());
                }
                extJson.put("txt", "1");

                jsonObject.put("ext", extJson.toString());
                event = jsonObject;
            } catch (JSONException e) {
                DebugLog.warn(e, "text recorder json error");
                // A text that fails to parse is left out; the others are still uploaded.
                continue;
            }
            if (event == null) {
                continue;
            }
            // A readable duplicate never gets here; if every readable text is one, the array stays
            // empty and the upload returns false, unlike the all-unreadable case.
            jsonArray.put(event);
        }

        // Texts that are all unreadable count as sent, so their file goes.
        return !readable || uploadJsonArray(jsonArray, sentSeqs, context, true);
    }

    static boolean sendEvents(List<EventData> events, Context context, boolean trackSeq) {
        if (events == null || events.size() == 0) {
            return false;
        }

        // This local list shadows the static set: it gathers this batch's seqs, which replace the
        // static set only after the server accepts the batch.
        List<String> sentSeqs = new ArrayList<String>();
        JSONArray jsonArray = new JSONArray();
        // With trackSeq, a batch of seqs 5, 6 and 7 after an accepted batch holding 6 uploads only
        // 5 and 7, and 6 goes into failedSeqs.
        for (EventData e : events) {
            if (trackSeq) {
                String seq = e.seq + "";
                synchronized (EventSender.class) {
                    if (EventSender.sentSeqs.contains(seq)) {
                        failedSeqs.add(seq);
                        continue;
                    }
                }
                // With trackSeq false, no seqs are checked or recorded.
                sentSeqs.add(e.seq + "");
            }

            JSONObject event = e.toJson();
            if (event == null) {
                continue;
            }
            jsonArray.put(event);
        }

        return uploadJsonArray(jsonArray, sentSeqs, context, trackSeq);
    }

    private static boolean uploadJsonArray(JSONArray jsonArray, List<String> sentSeqs, Context context, boolean trackSeq) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return false;
        }

        // Level 2 sends the batch down the console path, which treats any non-empty response as
        // success.
        if (SdkConfig.level == 2) {
            return sendByHttp(jsonArray, sentSeqs, context, trackSeq);
        }

        String url = UploadConfig.getUrl();
        // A retryCount of 1 allows one retry after an empty response, so there are at most two
        // POSTs.
        final String res = uploadWithRetry(url, jsonArray, context, 1, trackSeq);
        if (res == null || res.length() == 0) {
            return false;
        }

        try {
            JSONObject result = new JSONObject(res);
            String retCd = result.getString("retCd");
            // Only retCd "0" counts as accepted; any other code is logged and gives false.
            boolean isUploadSuccess = "0".equals(retCd);
            if (isUploadSuccess) {
                if (trackSeq) {
                    // The counter advances by the number of events actually sent, because skipped
                    // duplicates never entered the array.
                    UseqCounter.getInstance(context).advance(jsonArray.length());
                    synchronized (EventSender.class) {
                        EventSender.sentSeqs.clear();
                        EventSender.sentSeqs.addAll(failedSeqs);
                        EventSender.sentSeqs.addAll(sentSeqs);
                        return true;
                    }
                }
                return true;
            }
            DebugLog.warn("upload event failed, result[%s]", result.toString());
        } catch (JSONException e1) {
            // A response that is not JSON is logged as one line, cut to 200 characters.
            String log = res.trim().replaceAll("\n", "");
            if (log.length() > 200) {
                log = log.substring(0, 200);
            }
            DebugLog.e("upload result error, res = %s", log);
            return false;
        }
        return false;
    }

    public static boolean sendByHttp(JSONArray jsonArray,List<String> sentSeqs,Context context, boolean trackSeq) {
        String url = System.getProperty("wifi.collector.console.url", "http://debug-console.example/sdk-console/console/sendConsoleData"); //console url

        final String res;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userid", WKID.getInstance().get(context));
        // The console gets HTML built with cached fingerprint bits instead of the signed payload.
        String html = buildConsoleHtml(jsonArray,context,false, trackSeq);
        map.put("data", html);
        HttpClient httpClient = new HttpClient(url);
        String query = AgentHelper.buildQueryString(map);
        res = httpClient.postString(query);

        if (res == null || res.length() == 0) {
            return false;
        }

        if (trackSeq) {
            UseqCounter.getInstance(context).advance(jsonArray.length());
            synchronized (EventSender.class) {
                EventSender.sentSeqs.clear();
                EventSender.sentSeqs.addAll(failedSeqs);
                EventSender.sentSeqs.addAll(sentSeqs);
            }
        }
        return true;
    }

    /**
     * Renders a header line with the time, last latency, fingerprint, network, Wi-Fi and, with
     * trackSeq, a counter snapshot, then one line per event. Each event object is changed in
     * place: app and channel fields are removed, cts goes from epoch millis to HH:mm:ss.SSS, sid
     * is cut to what follows its first 27 characters, and seq, funId and ext are wrapped in
     * colored font tags. An event that fails to parse is printed to stderr and left out.
     */
    private static String buildConsoleHtml(JSONArray jsonArray, Context context,boolean freshDeviceBits,boolean trackSeq) {

        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        StringBuilder sb = new StringBuilder();
        sb.append("<br/>");
        Date currentTs = new Date(System.currentTimeMillis());
        sb.append("ts:").append("<font color=\"#70865D\">").append(sdf.format(currentTs)).append("</font>");
        if(lastLatency > 0) {
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("lt:").append("<font color=\"#70865D\">").append(lastLatency).append("</font>");
        }
        BitField fp = DeviceFingerprint.getFingerprint(context,freshDeviceBits);
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("ub:").append("<font color=\"#70865D\">").append(fp.toString()).append("</font>");
        String networkType = NetworkUtils.getNetworkType(context);
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("netModel:").append("<font color=\"#70865D\">").append(networkType).append("</font>");
        WifiSnapshot wifi = WifiUtils.getCurrentWifi(context);
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("WiFi:").append("<font color=\"#70865D\">").append(wifi.toJson()).append("</font>");
        if (trackSeq) {
                    Pair<Long, int[]> pair = UseqCounter.getInstance(context).getSnapshot();
                    sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("uSeq:").append("<font color=\"#70865D\">").append(String.valueOf(pair.first)).append("</font>");
                    sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("count:").append("<font color=\"#70865D\">").append(jsonArray.length()).append("</font>");
                    sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append("hisCounts:").append("<font color=\"#70865D\">").append(Arrays.toString((int[]) pair.second)).append("</font>");
        }
        sb.append("<br/>");

        for (int i =0; i<jsonArray.length();i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                jsonObject.remove("vName");
                jsonObject.remove("vCode");
                jsonObject.remove("sdk");
                jsonObject.remove("chid");
                long tss = Long.parseLong(jsonObject.getString("cts"));
                Date ts = new Date(tss);
                jsonObject.put("cts","<font color=\"#70865D\">"+sdf.format(ts)+"</font>");

                if(jsonObject.has("sid")) {
                    String sid = jsonObject.getString("sid");
                    if(!TextUtils.isEmpty(sid)) {
                        jsonObject.put("sid",sid.substring(27));
                    }
                }
                if(jsonObject.has("seq")) {
                    String seq=  jsonObject.getString("seq");
                    jsonObject.put("seq","<font color=\"#7FA483\">"+seq+"</font>");
                }

                String extStr = jsonObject.getString("funId");
                jsonObject.put("funId","<font color=\"#FF5733\">"+extStr+"</font>");

                JSONObject ext = new JSONObject(jsonObject.getString("ext"));
                if (ext.has("rb")) {
                    // The rb value is shown through BitField.toString instead of as the hex string
                    // it was sent as.
                    ext.put("rb", new BitField(ext.getString("rb")).toString());
                }
                jsonObject.put("ext","<font color=\"#9B7FA4\">"+ext.toString()+"</font>");
                sb.append(jsonObject.toString());
                sb.append("<br/>");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        sb.append("<br/>");
        String html = sb.toString();
        // Removing every backslash undoes the escaping that JSON adds before the quotes of the
        // font tags nested in string values.
        return html.replaceAll("\\\\","");
    }


    /**
     * Posts the signed payload, and on a null or empty response, while retryCount is above zero,
     * calls itself with one less. freshBits is requested whenever retryCount is not 1, so the
     * first call (1) uses cached bits and its retry (0) uses fresh ones.
     */
    private static String uploadWithRetry(String url, JSONArray array, Context context, int retryCount, boolean trackSeq) {
        if (array == null || array.length() == 0) {
            return null;
        }

        HashMap<String, String> data = buildPayload(array, context, retryCount != 1, trackSeq);
        if (data == null || data.isEmpty()) {
            return null;
        }
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        HttpClient httpClient = new HttpClient(url);
        String query = AgentHelper.buildQueryString(data);

        String res = httpClient.postString(query);
        if ((res == null || res.length() == 0) && retryCount > 0) {
            retryCount--;
            return uploadWithRetry(url, array, context, retryCount, trackSeq);
        }
        // Only the call that does not recurse sets lastLatency, and it times its own POST alone.
        lastLatency = timer.getElapsedTime();
        return res;
    }


    /**
     * Device parameters plus pid, a fixed dcType, the array text as msg and mapSP, then signed
     * with the pid; a null or empty result makes uploadWithRetry give up without posting.
     */
    private static HashMap<String, String> buildPayload(JSONArray array, Context context, boolean freshBits, boolean trackSeq) {
        String data = array.toString();
        HashMap<String, String> payload = CommonParams.getInstance().getDeviceParams();
        payload.put("pid", UploadConfig.getPid());
        payload.put("dcType", "005034");
        payload.put("msg", data);
        addExtraInfo(payload, context, freshBits, trackSeq, array.length());
        return CommonParams.getInstance().signParams(UploadConfig.getPid(), payload);
    }

    private static void addExtraInfo(HashMap<String, String> payload, Context context, boolean freshBits, boolean trackSeq, int count) {
        if (payload == null)
            return;
        JSONObject extra = new JSONObject();
        try {
            // Any failure while building is logged, and mapSP still carries whatever keys were
            // added before it.
            if (lastLatency > 0) {
                extra.put("lt", String.valueOf(lastLatency));
            }
            extra.put("vc", String.valueOf(WkUtils.getVersionCode(context)));
            extra.put("vn", WkUtils.getVersionName(context));
            BitField fb = DeviceFingerprint.getFingerprint(context, freshBits);
            extra.put("ub", fb.toHexString());
            if (trackSeq) {
                Pair<Long, int[]> pair = UseqCounter.getInstance(context).getSnapshot();
                extra.put("us", String.valueOf(pair.first));
                extra.put("hc", Arrays.toString((int[]) pair.second));
                extra.put("cc", count);
            }
        } catch (Throwable e) {
            DebugLog.e(e);
        }
        payload.put("mapSP", extra.toString());
    }
}
