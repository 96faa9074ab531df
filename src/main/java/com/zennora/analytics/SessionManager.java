/*
 * Tracks user sessions across page start and end calls and across process restarts. The current
 * session id, last activity time and session start time are kept both in memory and in a private
 * SharedPreferences file. A session left by an earlier process can therefore be resumed or closed.
 * A page start reuses the current session unless it has expired. In that case the old session is
 * closed with a "sessione" event and a new one is opened with a "sessions" event. The public page
 * and session-id calls only log an error until init has run.
 */
package com.zennora.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    /**
     * Keeps the previous id after closeSession clears sessionId, so getLastSessionId still has
     * something to return.
     */
    private final AtomicReference<String> lastSessionId = new AtomicReference<>("");
    private final AtomicReference<String> sessionId = new AtomicReference<>("");
    /**
     * -1 means no value is held in memory; getLastActiveTime then falls back to the stored value.
     */
    private final AtomicLong lastActiveTime = new AtomicLong(-1L);
    /**
     * True between onPageStart and onPageEnd; while it is true, isSessionExpired always reports
     * false.
     */
    private final AtomicBoolean inForeground = new AtomicBoolean(false);
    /**
     * Stays -1 until the asynchronous load finishes. A session created before then omits "rc".
     */
    private int bootCount = -1;
    /**
     * Only the first session created in this process gets "isBoot".
     */
    private boolean firstSession = true;
    private Context context;
    private boolean initialized = false;
    private volatile SharedPreferences prefs;

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    private SessionManager() {
    }

    /**
     * Runs once per process. The first task queued closes a session left in storage by a previous
     * run once it has expired; one still within the timeout is resumed. The boot count is loaded
     * asynchronously afterwards.
     */
    public synchronized void init(Context context) {
        if (!this.initialized) {
            this.context = context;
            this.scheduleSessionCheck();
            this.loadBootCount(context);
            this.initialized = true;
        }

    }

    private void loadBootCount(final Context context) {

        TaskExecutor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                // The number of stored events at startup, later sent as "rc" on the first session.
                bootCount = CacheManager.getInstance().getEventCount(context);
            }
        });
    }

    /**
     * Depends on the context saved by init; before init, context is null.
     */
    private SharedPreferences getPrefs() {
        if (this.prefs == null) {
            synchronized (this) {
                if (this.prefs == null) {
                    this.prefs = this.context.getSharedPreferences("__wk_agent_session", Context.MODE_PRIVATE);
                }
            }
        }

        return this.prefs;
    }

    public void onPageStart(String page, int flag, long time) {
        if (!this.initialized) {
            Log.e("WKData", "WkAnalyticsAgent not initialize!!！");
        } else {
            // Must run before inForeground is set, because isSessionExpired returns false while in
            // the foreground and an expired session would then be resumed.
            this.startOrResumeSession(page, false);
            this.inForeground.set(true);
            this.updateActiveTime();
            SessionTracker.getInstance(this.context).onResume();
        }
    }

    /**
     * Writes to preferences with commit, so each call blocks until the value is stored.
     */
    public synchronized void updateActiveTime() {
        this.lastActiveTime.set(System.currentTimeMillis());
        this.saveLastActive(this.lastActiveTime.get());
    }

    public void onPageEnd(String page, int flag, long time) {
        if (!this.initialized) {
            Log.e("WKData", "WkAnalyticsAgent not initialize!!！");
        } else {
            SessionTracker.getInstance(this.context).onPause();
            // The active time is stamped before leaving the foreground, so the timeout counts from
            // the end of the page.
            this.updateActiveTime();
            this.inForeground.set(false);
        }
    }

    public synchronized String getSessionId() {
        if (!this.initialized) {
            Log.e("WKData", "WkAnalyticsAgent not initialize!!！");
            return "99999999999999999999999999999999";
        } else {
            String current = this.getCurrentSessionId();
            // Before init the fixed string of nines is returned; after init, the string of zeros
            // stands in when no session exists.
            return !TextUtils.isEmpty(current) ? current : "00000000000000000000000000000000";
        }
    }

    public synchronized void endSessionNow() {
        this.closeSession(true);
    }

    private void scheduleSessionCheck() {
        TaskExecutor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                // Runs on TaskExecutor, so a session stored by an earlier process is closed only
                // if its last activity is older than the timeout.
                if (isSessionExpired()) {
                    closeSession(false);
                }
            }
        });
    }

    // Ends the stored session, if any, and records a "sessione" event with its duration
    private synchronized void closeSession(boolean endNow) {
        String current = this.getCurrentSessionId();
        long end = this.getLastActiveTime();
        if (endNow) {
            end = System.currentTimeMillis();
        }

        // Does nothing without a session id or a last-active time. The stored state is cleared
        // before the event is recorded, so a second call finds nothing to close.
        if (!TextUtils.isEmpty(current) && end != -1L) {
            this.lastActiveTime.set(-1L);
            this.saveLastActive(-1L);
            this.sessionId.set("");
            this.saveCurrentSession("");
            long start = this.loadSessionStart();
            HashMap params = new HashMap();
            // With start 1000 and end 61000 the event carries start=1000, end=61000 and dur=60000.
            // If no start is stored, the event is still recorded with no params.
            if (start != -1L) {
                String key = "start";
                String value = start + "";
                params.put(key, value);
                key = "end";
                value = end + "";
                params.put(key, value);
                key = "dur";
                value = end - start + "";
                params.put(key, value);
            }

            String funId = "sessione";
            EventRecorder.getInstance(this.context).recordEvent(funId, params, current, System.currentTimeMillis());
        }

    }

    /**
     * Refreshes from the current session when there is one. Otherwise it returns the id kept from
     * the last session, or "" if none.
     */
    public synchronized String getLastSessionId() {
        String current = this.getCurrentSessionId();
        if (!TextUtils.isEmpty(current)) {
            this.lastSessionId.set(current);
        }

        return this.lastSessionId.get();
    }

    /**
     * Returns whether a new session was created, together with the id. closeSession(false) ends
     * the old session at its stored last-active time rather than now.
     */
    private synchronized Pair<Boolean, String> startOrResumeSession(String page, boolean isExtra) {
        String current = this.getCurrentSessionId();
        if (!this.isSessionExpired() && !TextUtils.isEmpty(current)) {
            return Pair.create(false, current);
        } else {
            this.closeSession(false);
            current = this.createSession(page, isExtra);
            return Pair.create(true, current);
        }
    }

    private synchronized String createSession(String page, boolean isExtra) {
        String newSessionId = this.startNewSession();
        // startNewSession has just set this to the current time, so the event's cts is the session
        // start.
        long startTime = this.lastActiveTime.get();
        Map params = new HashMap();
        if (this.firstSession) {
            params.put("isBoot", "1");
            if (this.bootCount != -1) {
                params.put("rc", String.valueOf(this.bootCount));
            }
        }

        if (!TextUtils.isEmpty(page)) {
            params.put("page", page);
        }

        if (isExtra) {
            params.put("isExtra", "1");
        }

        if (StorageUtils.isLowStorage()) {
            String freeSpace = StorageUtils.formatFileSize(this.context, StorageUtils.getDataFreeSpace());
            params.put("freeSpace", freeSpace);
        }

        long seq = EventSeqGenerator.getInstance().nextSeq(this.context);
        EventData event = new EventData(this.context, "sessions", params, startTime, seq, newSessionId);
        // The save runs asynchronously on CacheManager's executor, while SessionTracker.record
        // runs on this thread.
        CacheManager.getInstance().saveEvent(this.context, event);
        SessionTracker.getInstance(this.context).record(event);
        this.firstSession = false;
        return newSessionId;
    }

    /**
     * Prefers the in-memory id and falls back to preferences, caching any stored value; returns
     * null when neither has one.
     */
    private synchronized String getCurrentSessionId() {
        String current = null;
        String stored;
        if (!TextUtils.isEmpty((CharSequence)this.sessionId.get())) {
            current = this.sessionId.get();
        } else {
            stored = this.loadCurrentSession();
            if (!TextUtils.isEmpty(stored)) {
                this.sessionId.set(stored);
                current = this.sessionId.get();
            }
        }

        return current;
    }

    /**
     * With last activity at 1,000,000, a 30,000 timeout and now at 1,031,000, 1,030,000 <
     * 1,031,000 and the session is expired. A missing time (-1) counts as expired for any ordinary
     * timeout.
     */
    private synchronized boolean isSessionExpired() {
        if (this.inForeground.get()) {
            return false;
        } else {
            long now = System.currentTimeMillis();
            long lastActive = this.getLastActiveTime();
            long timeout = SdkConfig.getSessionTimeoutMs();
            return lastActive + timeout < now;
        }
    }

    private synchronized long getLastActiveTime() {
        if (this.lastActiveTime.get() != -1L) {
            return this.lastActiveTime.get();
        } else {
            long stored = this.loadLastActive();
            if (stored != -1L) {
                this.lastActiveTime.set(stored);
            }

            return stored;
        }
    }

    /**
     * The id is a random UUID with its dashes removed, which gives 32 hex characters. It updates
     * lastSessionId too, and stores the id, last-active time and start time.
     */
    private synchronized String startNewSession() {
        UUID uuid = UUID.randomUUID();
        String uuidString = uuid.toString();
        String newId = uuidString.replace("-", "");
        this.sessionId.set(newId);
        this.lastSessionId.set(this.sessionId.get());
        this.saveCurrentSession(this.sessionId.get());
        long now = System.currentTimeMillis();
        this.lastActiveTime.set(now);
        this.saveLastActive(this.lastActiveTime.get());
        this.saveSessionStart(now);
        return this.sessionId.get();
    }

    /**
     * Like the other save methods, uses commit and returns whether the write succeeded.
     */
    private synchronized boolean saveCurrentSession(String id) {
        SharedPreferences preferences = this.getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current", id);
        return editor.commit();
    }

    private synchronized boolean saveSessionStart(long time) {
        SharedPreferences preferences = this.getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("__e", time);
        return editor.commit();
    }

    private synchronized boolean saveLastActive(long time) {
        SharedPreferences preferences = this.getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("lastActive", time);
        return editor.commit();
    }

    private synchronized String loadCurrentSession() {
        SharedPreferences preferences = this.getPrefs();
        return preferences.getString("current", null);
    }

    private synchronized long loadLastActive() {
        SharedPreferences preferences = this.getPrefs();
        return preferences.getLong("lastActive", -1L);
    }

    private synchronized long loadSessionStart() {
        SharedPreferences preferences = this.getPrefs();
        return preferences.getLong("__e", -1L);
    }
}
