/*
 * Detects when the app moves between foreground and background from activity resume and pause
 * callbacks, and reports page, session and active-time events to its listeners. Each resume or
 * pause is timed per activity, passed to listeners and fed into a resume counter. A switch is
 * confirmed only after a 300 ms delay on a main-looper Handler, so moving from one activity to the
 * next produces none. Open and latest activity times are saved through SessionTimeStore; the first
 * resume after start-up reports a leftover record from the previous run as an active duration,
 * then clears it.
 */
package com.zennora.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Runs on the main looper; SwitchHandler turns its delayed messages into dispatchSwitch calls.
     */
    private Handler handler;

    private SessionTimeStore store;
    /**
     * Set in dispatchSwitch to the elapsed-realtime value of the foreground open, not a wall-clock
     * time; the background switch subtracts it.
     */
    private long leaveTs;
    /**
     * True until the first foreground switch is dispatched; it also gates recovery of the previous
     * run's record in onResumed.
     */
    private boolean isBoot = true;
    private boolean switchPending;
    private int resumeCount;
    /**
     * Wall-clock and elapsed times of the resume that started the pending switch, copied into
     * openTs and leaveTs when the foreground message fires.
     */
    private long pendingOpenTs;
    private long pendingOpenElapsed;
    private long pendingLeaveTs;
    private long pendingLeaveElapsed;
    private long openTs;
    final List<LifecycleListener> listeners = new ArrayList<LifecycleListener>();

    /**
     * Start times are keyed by class name plus '#' plus hash code, so two instances of one
     * activity class are timed separately; entries are removed on pause.
     */
    private final Map<String, Long> resumeTimes = new HashMap<String, Long>();
    private final Map<String, Long> resumeElapsed = new HashMap<String, Long>();

    LifecycleMonitor(SessionTimeStore store) {
        this.store = store;
        handler = new Handler(Looper.getMainLooper(), new SwitchHandler());

        // 当前有activity在onResume状态
        if (ActivityLifecycleMonitor.enabled) {
            // Runs before any listener can be added, so listeners see neither this page event nor
            // any recovered active duration; only the timing maps, resume counter and store are
            // updated.
            onResumed(ActivityLifecycleMonitor.logTag,
                    ActivityLifecycleMonitor.sessionCount);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == null) {
            return;
        }
        if (ActivityFilter.shouldIgnoreActivity(activity)) {
            return;
        }

        String logTag = activity.getClass().getCanonicalName();
        int hashCode = activity.hashCode();
        onResumed(logTag, hashCode);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == null) {
            return;
        }
        if (ActivityFilter.shouldIgnoreActivity(activity)) {
            return;
        }

        try {
            String logTag = getActivityName(activity);
            int hashCode = activity.hashCode();
            String keyName = buildKey(logTag, hashCode);

            long endTs = System.currentTimeMillis();
            long endAt = SystemClock.elapsedRealtime();
            // Removing the entries keeps the maps from growing, and a second pause for the same
            // key reports startTs -1 and duration 0.
            Long startTs = resumeTimes.remove(keyName);
            if (startTs == null) {
                Logs.w("#lifecycle# No onResumed activity is found for onPaused, may be ActivityLifecycleCallbacks is not register before activity on resume.");
                startTs = -1L;
            }
            long duration;
            Long startAt = resumeElapsed.remove(keyName);
            if (startAt != null && endAt != 0L) {
                // Example: resumed at elapsed 5 000 ms and paused at 12 500 ms gives 7 500 ms; the
                // elapsed clock keeps wall-clock changes out of the duration.
                duration = endAt - startAt;
            } else {
                duration = 0L;
            }
            Logs.d("#lifecycle# [onPaused] %s startTs[%s] endTs[%s]",
                    keyName, startTs, endTs);
            for (LifecycleListener listener : listeners) {
                listener.onPageDetail(logTag, hashCode, startTs, endTs, duration);
            }

            // Every filtered-in pause lowers the resume count, and its time overwrites the stored
            // latest activity time.
            markPaused(endTs, endAt);
            store.saveOpenAsync(endTs, endAt);
        } catch (Throwable e) {
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == null) {
            return;
        }

        // Reports each destroyed activity as an onEvent with its class name and hash code; unlike
        // resume and pause, activities are not passed through ActivityFilter here.
        for (LifecycleListener listener : listeners) {
            listener.onEvent(getActivityName(activity), activity.hashCode());
        }
    }


    /**
     * Only the first resume while no switch is pending cancels a queued background message; with
     * none queued it queues a foreground one 300 ms later. Later resumes only raise the count.
     */
    private synchronized void markResumed(long openTs, long openAt) {
        resumeCount++;
        if (!switchPending) {
            pendingOpenTs = openTs;
            pendingOpenElapsed = openAt;

            switchPending = true;
            // a resume within 300 ms of the last pause is a move between activities: no switch
            boolean moving = handler.hasMessages(P2B_WHAT);
            handler.removeMessages(P2B_WHAT);
            if (!moving) {
                handler.sendEmptyMessageDelayed(B2P_WHAT, 300L);
            }
        }
    }

    private synchronized void markPaused(long leaveTs, long leaveAt) {
        // Example: A pauses (count 1 to 0) and queues a background message for 300 ms later; B
        // resumes 100 ms after, finds that message, removes it and queues no foreground one, so
        // neither switch fires.
        if (--resumeCount <= 0) {
            if (resumeCount < 0) {
                Logs.severe("#lifecycle# ActivityLifecycleCallbacks must be register before activity on resume!!!");
                resumeCount = 0;
            }

            if (switchPending) {
                pendingLeaveTs = leaveTs;
                pendingLeaveElapsed = leaveAt;

                switchPending = false;
                handler.removeMessages(B2P_WHAT);
                handler.sendEmptyMessageDelayed(P2B_WHAT, 300L);
            }
        }
    }

    private static final int B2P_WHAT = 0;
    private static final int P2B_WHAT = 1;

    class SwitchHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            dispatchSwitch(msg.what == B2P_WHAT);
            return true;
        }
    }

    protected void dispatchSwitch(boolean toForeground) {
        if (toForeground) {
            openTs = pendingOpenTs;
            leaveTs = pendingOpenElapsed;
            store.saveLeaveAsync(openTs, leaveTs);

            Logs.i("#lifecycle# [onSwitchToForeground] openTs[%s] isBoot[%s]",
                    openTs, isBoot);
            for (LifecycleListener listener : listeners) {
                listener.onVisibilityChanged(openTs, isBoot);
            }
            isBoot = false;
        } else {
            long pendingLeaveTs = this.pendingLeaveTs;
            long pendingLeaveElapsed = this.pendingLeaveElapsed;

            long duration;
            // Both are positive only after a foreground switch has run, so a background message
            // before any foreground one reports nothing and leaves the store as it is.
            if (openTs > 0 && leaveTs > 0) {
                // Example: opened at elapsed 10 000 ms and left at 70 000 ms gives 60 000 ms;
                // listeners receive the wall-clock open and leave times along with it.
                duration = pendingLeaveElapsed - leaveTs;
                // 前后台切换耗时
                Logs.i("#lifecycle# [onSwitchToBackground] openTs[%s] leaveTs[%s] duration[%s]",
                        openTs, pendingLeaveTs, duration);

                for (LifecycleListener listener : listeners) {
                    listener.onSessionDuration(openTs, pendingLeaveTs, duration);
                }
                store.clearAll();
            }
        }
    }

    /**
     * 用缓存的数据onRestore一下
     */
    private void onResumed(String logTag, int code) {
        if (TextUtils.isEmpty(logTag)) {
            return;
        }

        // 启动恢复寻找上一条信息
        if (isBoot && store.hasPendingSession()) {
            // 距离上次启动、退出的时间差, agent启动之前的时间
            Pair<Long, Long> openPair = store.loadOpen();
            Pair<Long, Long> leavePair = store.loadLeave();

            // 恢复的数据可能错误，过滤下
            if (leavePair.first > 0 && !openPair.first.equals(leavePair.first)) {
                // The leave record holds the previous run's foreground open and the open record
                // holds its last resume or pause, so this is elapsed time from that open to the
                // last activity event, e.g. 40 000 - 10 000 = 30 000 ms.
                long duration = openPair.second - leavePair.second;
                Logs.i("#lifecycle# [onSwitchToBackground(abnormal)] lastOpenTs[%s] lastLeaveTs[%s] duration[%s]",
                        leavePair.first, openPair.first, duration);
                for (LifecycleListener listener : listeners) {
                    // 此种数据肯定起始于open，结束于leave
                    listener.onActiveDuration(leavePair.first, openPair.first, duration);
                }
            }

            // agent重启，清空上次数据
            store.clearAll();
        }

        try {
            long openTs = System.currentTimeMillis();
            long openAt = SystemClock.elapsedRealtime();
            String keyName = buildKey(logTag, code);

            Logs.d("#lifecycle# [onResumed] %s#%s startTs[%s]",
                    logTag, code, openTs);
            resumeTimes.put(keyName, openTs);
            resumeElapsed.put(keyName, openAt);

            for (LifecycleListener listener : listeners) {
                listener.onPageEvent(logTag, code, openTs);
            }

            markResumed(openTs, openAt);
            store.saveOpenAsync(openTs, openAt);
        } catch (Throwable e) {
        }
    }

    private String getActivityName(Activity activity) {
        return activity.getClass().getCanonicalName();
    }

    private String buildKey(String logTag, int code) {
        return logTag + '#' + code;
    }

    public synchronized void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    public synchronized boolean removeListener(LifecycleListener listener) {
        return listeners.remove(listener);
    }
}
