/*
 * Fetches upgrade information for one check point on a background thread and delivers it on the
 * main thread. doInBackground sends parameters signed by WkUpgradeServer to the check URL, retries
 * once through a fixed-IP mapping when the first request throws, and parses the JSON reply into
 * upgradeResult. onPostExecute then passes that field to the registered state listener and to the
 * callback; the field is null when nothing was parsed. The status code returned by the background
 * step is not read there.
 */
package com.elbebex.sdk.upgrade;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elbebex.sdk.upgrade.build.Builder;
import com.elbebex.sdk.upgrade.openapi.UpgradeStateListener;
import com.elbebex.sdk.upgrade.server.WkUpgradeServer;
import com.zennora.openapi.common.log.WkLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckTask extends AsyncTask 
{
    private UpgradeCallback callback;

    private String checkPoint;

    /**
     * Maps each known check host to the IP tried on fallback; a host not in the map is retried
     * unchanged.
     */
    private Map hostIpMap;

    private UpgradeData upgradeResult;

    /**
     * Rebuilt for every attempt, so each request carries a fresh timestamp. The returned map holds
     * only the signed envelope, because signParams replaces the checkPoint and public entries with
     * their encrypted form.
     */
    private HashMap buildSignedParams()
    {
        HashMap hashmap = new HashMap();
        hashmap.put("checkPoint", checkPoint);
        WkUpgradeServer wkupgradeserver = new WkUpgradeServer(UpgradeManager.getContext());
        hashmap = wkupgradeserver.getPublicParams(hashmap);
        return wkupgradeserver.signParams("OP0001", hashmap);
    }

    public CheckTask(String checkPoint, UpgradeCallback callback)
    {
        hostIpMap = new HashMap();
        this.callback = callback;
        this.checkPoint = checkPoint;
        hostIpMap.put("check.upgrade.example", "203.0.113.5");
        hostIpMap.put("check-test.upgrade.example", "203.0.113.118");
    }

    // retries the request against a fixed IP for the host, keeping the original host name
    private String requestWithIpFallback(String url)
    {
        String result = "";
        String host = Uri.parse(url).getHost();
        try
        {
            String ip = (String)hostIpMap.get(host);
            if (!TextUtils.isEmpty(ip))
                url = url.replaceFirst(host, ip);
            result = HttpRequest.fetchWithHost(url, HttpRequest.buildQuery(buildSignedParams()), host);
        }
        catch (Exception exception)
        {
            // Any failure is reported as upgrade_1036 and yields an empty string, which the caller
            // counts as no response. This includes WkUpgradeServer rejecting an incomplete config.
            HashMap errorInfo = new HashMap();
            String errName = exception.getClass().getName();
            WkLog.e((new StringBuilder("errName ")).append(errName).append(" errMsg ").append(exception.getMessage()).toString());
            errorInfo.put("ErrName", errName);
            errorInfo.put("ErrMsg", exception.getMessage());
            UpgradeStats.reportUpgradeEvent(errorInfo, "upgrade_1036");
        }
        return result;
    }

    /**
     * Returns 1 when the reply parsed, 10 when no reply text arrived, and 30 when the reply was
     * not a JSON object; only the parsed case sets upgradeResult.
     */
    private Integer requestUpgradeInfo()
    {
        // The setting wifi.upgrade.url replaces both hosts, e.g. with a server on this machine.
        String url = System.getProperty("wifi.upgrade.url", "https://check.upgrade.example/command/sec.do");
        // Debug builds switch the default to the test host.
        if (Builder.isDebuggable())
            url = System.getProperty("wifi.upgrade.url", "http://check-test.upgrade.example/command/sec.do");
        String response;
        try
        {
            response = HttpRequest.fetchWithHost(url, HttpRequest.buildQuery(buildSignedParams()), "");
        }
        catch (Exception exception)
        {
            // No fixed-IP retry when the URL comes from the setting.
            response = System.getProperty("wifi.upgrade.url") != null ? "" : requestWithIpFallback(url);
        }
        WkLog.d((new StringBuilder("get result from server ")).append(response).toString());
        // An empty reply from either attempt ends here and leaves upgradeResult untouched.
        if (TextUtils.isEmpty(response))
        {
            UpgradeStats.reportEvent("upgrade_1004");
            return 10;
        }
        JSONObject jsonobject;
        try
        {
            jsonobject = new JSONObject(response);
            // optString and optInt fill missing keys with empty strings and zeros, so only
            // unparseable text reaches the catch below.
            upgradeResult = new UpgradeData();
            upgradeResult.alertMessage = jsonobject.optString("upgradeBody");
            upgradeResult.alertStyle = jsonobject.optInt("style");
            upgradeResult.alertTitle = jsonobject.optString("upgradeTitle");
            upgradeResult.apkMD5 = jsonobject.optString("md5");
            upgradeResult.apkSize = jsonobject.optLong("size");
            upgradeResult.cancelString = jsonobject.optString("cancelTitle");
            upgradeResult.checkPoint = jsonobject.optString("checkPoint");
            upgradeResult.confirmString = jsonobject.optString("confirmTitle");
            upgradeResult.downloadStyle = jsonobject.optInt("processStyle");
            upgradeResult.downloadUrl = jsonobject.optString("url");
            // The server keys retCd, retMsg and seq map to upgradeFlag, updateMode and
            // strategyOrder.
            upgradeResult.upgradeFlag = jsonobject.optString("retCd");
            upgradeResult.updateMode = jsonobject.optString("retMsg");
            upgradeResult.strategyOrder = jsonobject.optInt("seq");
            upgradeResult.versionCode = jsonobject.optInt("versionCode");
            upgradeResult.versionName = jsonobject.optString("versionName");
            UpgradeStats.reportEvent("upgrade_1005");
            return 1;
        }
        catch (JSONException jsonexception)
        {
            upgradeResult = null;
        }
        UpgradeStats.reportEvent("upgrade_1006");
        return 30;
    }

    protected final void onPostExecute(Object result)
    {
        // Runs on the main thread after doInBackground: the listener hears first, then the
        // callback receives the raw UpgradeData, which may be null.
        UpgradeStateListener listener = UpgradeManager.getUpgradeStateListener();
        if (listener != null)
            listener.onCheckFinish(UpgradeManager.toUpgradeInfo(upgradeResult));
        callback.onResult(upgradeResult);
    }

    protected final Object doInBackground(Object params[])
    {
        return requestUpgradeInfo();
    }
}
