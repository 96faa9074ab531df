/*
 * Uploads stored app-list records in pages of 20, sending each page as a JSON array in a signed
 * POST. A page's records are deleted only after the server answers with retCd "0". A running flag
 * makes a call to execute return at once while an upload is under way on this instance. As a
 * trigger action it only asks the manager to queue this task; getMaxCount reports the number of
 * stored records and getCount reports 1.
 */
package com.zennora.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppListUploadTask extends SafeRunnable implements Countable, TriggerAction, TriggerPolicy {
    private AppListStore store;
    private AtomicBoolean running = new AtomicBoolean(false);

    AppListUploadTask(AppListStore store) {
        this.store = store;
    }

    /**
     * Starts from the device params in CommonParams, adds pid, the fixed dcType and the page JSON
     * as msg, then returns the map produced by signParams, which is what gets sent.
     */
    private HashMap<String, String> buildParams(String msg) {
        HashMap<String, String> params = CommonParams.getInstance().getDeviceParams();
        params.put("pid", UploadConfig.getPid());
        params.put("dcType", "005035");
        params.put("msg", msg);
        return CommonParams.getInstance().signParams(UploadConfig.getPid(), params);
    }

    /**
     * Returns the slice for zero-based page pn. With 45 entries and pageSize 20, page 2 has start
     * 40 and end min(45, 60) = 45, giving 5 entries; a page past the end gives an empty list.
     */
    private ArrayList<CachedAppEntry> paginate(List<CachedAppEntry> data, int pn, int pageSize) {
        int count = data.size();
        ArrayList<CachedAppEntry> result = new ArrayList<CachedAppEntry>();
        int start = pn * pageSize;
        int end = Math.min(count, (pn + 1) * pageSize);
        for (int i = start; i < end; i++) {
            result.add(data.get(i));
        }
        return result;
    }

    /**
     * Entries whose stored text fails to parse are printed and left out of the array.
     */
    private JSONArray toJsonArray(List<CachedAppEntry> entries) {
        JSONArray array = new JSONArray();
        for (CachedAppEntry e : entries) {
            try {
                JSONObject object = new JSONObject(e.json);
                array.put(object);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return array;
    }

    private void uploadAll() {
        List<CachedAppEntry> entries = store.loadEntries();
        if (entries == null || entries.size() == 0) {
            DebugLog.debug("No app list need upload");
            return;
        }
        DebugLog.debug("Upload all app list info");
        int pageSize = 20;
        // This is ceiling division: 45 entries give (45 + 19) / 20 = 3 pages. Every page is cut
        // from the single snapshot loaded above.
        int pageCount = (entries.size() + pageSize - 1) / pageSize;
        for (int pn = 0; pn < pageCount; pn++) {
            int retCode;
            List<CachedAppEntry> pageData = paginate(entries, pn, pageSize);
            DebugLog.debug("page:%s count:%s", pn, pageData.size());
            JSONArray array = toJsonArray(pageData);
            String data = array.toString();
            String url = UploadConfig.getUrl();
            HashMap<String, String> params = buildParams(data);
            String body = new HttpClient(url).postString(AgentHelper.buildQueryString(params));
            DebugLog.debug("JSON:" + body);
            // An empty reply, a retCd other than "0" or an unparsable body each produce a code
            // other than 1, which leaves the page's records stored for a later run. Each page is
            // tried on its own, so a failed page does not stop the later pages.
            if (body == null || body.length() == 0) {
                retCode = 10;
            } else {
                try {
                    JSONObject json = new JSONObject(body);
                    String retCd = json.getString("retCd");
                    if ("0".equals(retCd)) {
                        retCode = 1;
                    } else {
                        retCode = 0;
                    }
                } catch (JSONException e) {
                    retCode = 30;
                    DebugLog.error(e);
                }
                DebugLog.debug("retcode=%s", retCode);
                if (retCode == 1) {
                    for (CachedAppEntry e : pageData) {
                        store.removeEntry(e.key);
                    }
                }
            }
        }
    }

    @Override
    public void execute() {
        if (running.get()) {
            Log.w("WKData", "no need trigger app list upload");
            return;
        }
        running.set(true);
        uploadAll();
        running.set(false);
    }

    @Override
    public void onTrigger(Context context, AnalyticsEvent event) {
        AppListManager.getInstance().startUpload();
    }

    @Override
    public boolean shouldTrigger(TriggerAction action) {
        return !running.get();
    }

    /**
     * Loads and parses the whole store on every call just to count the records.
     */
    @Override
    public int getMaxCount() {
        return store.loadEntries().size();
    }

    @Override
    public int getCount() {
        return 1;
    }
}
