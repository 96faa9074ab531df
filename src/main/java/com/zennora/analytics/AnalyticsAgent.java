/*
 * Routes events from one TriggerDispatcher to registered TriggerAction objects. getInstance builds
 * one shared agent that owns the dispatcher. start() makes the agent the dispatcher's listener and
 * fires PROCESS_START once. register() maps each action to the events it wants, and rejects
 * MAX_DELAY or MAX_COUNT for actions that lack the matching interface. When the dispatcher reports
 * a batch, onEvents checks each action's interest and the event's TriggerPolicy, then runs
 * onTrigger on the agent's own single-thread executor, so actions run one at a time in the order
 * they were queued.
 */
package com.zennora.analytics;

import android.content.Context;
import android.util.Log;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AnalyticsAgent implements AnalyticsListener {

    /**
     * Keyed by action, so a second register call for the same action replaces its event set rather
     * than merging it. The concurrent map lets onEvents iterate on the dispatcher's executor
     * thread while register adds entries.
     */
    private final Map<TriggerAction, EnumSet<AnalyticsEvent>> triggerMap
            = new ConcurrentHashMap<TriggerAction, EnumSet<AnalyticsEvent>>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static volatile AnalyticsAgent instance;
    private Context context;
    private TriggerDispatcher trigger;
    private boolean started = false;

    private AnalyticsAgent(Context context) {
        this.context = context;
        this.trigger = new TriggerDispatcher(context);
    }

    /**
     * Double-checked locking on the volatile field builds one agent per process; once the instance
     * exists, the context passed on later calls is ignored.
     */
    public static AnalyticsAgent getInstance(Context context) {
        if (instance == null) {
            synchronized (AnalyticsAgent.class) {
                if (instance == null) {
                    instance = new AnalyticsAgent(context);
                }
            }
        }

        return instance;
    }

    /**
     * Events dispatched before this call are dropped because the dispatcher has no listener yet; a
     * second call does nothing.
     */
    public void start() {
        if (!started) {
            trigger.setListener(this);
            started = true;
            // 第一次启动时触发进程启动事件
            trigger.onProcessStart();
        }
    }

    public TriggerDispatcher getTrigger() {
        return trigger;
    }

    // 注册trigger和对应的关心的事件.
    // 注: 定时器(MAX_DELAY)触发的事件仅对实现了Delayable接口的trigger有效; 计数器(MAX_COUNT)触发的事件仅对实现了Countable接口的trigger有效.
    public void register(TriggerAction action, EnumSet<AnalyticsEvent> events) {
        // On rejection nothing is stored, so any earlier registration for this action stays in
        // place.
        if (events.contains(AnalyticsEvent.MAX_DELAY)
                && !(action instanceof Delayable)) {
            Log.e("WkAnalyticsAgent", "MAX_DELAY must be Delayable");
            return;
        }

        if (events.contains(AnalyticsEvent.MAX_COUNT)
                && !(action instanceof Countable)) {
            Log.e("WkAnalyticsAgent", "MAX_COUNT must be Countable");
            return;
        }

        triggerMap.put(action, events);
    }

    // 触发指定事件
    private boolean dispatchTrigger(final TriggerAction action, final AnalyticsEvent event) {
        // MAX_DELAY and MAX_COUNT get policies that check the action's timer or counter; every
        // other event uses the default policy.
        TriggerPolicy policy = event.getPolicy();

        if (policy.shouldTrigger(action)) {
            DebugLog.d("#trigger# [%s] policy[%s]", action.getClass().getSimpleName(), event.toString());

            // onTrigger runs later on the agent's executor, so a true return means the work was
            // queued, not that it finished.
            executor.execute(new SafeRunnable() {

                @Override
                public void execute() {

                    action.onTrigger(context, event);
                }
            });
            return true;
        }

        return false;
    }

    @Override
    public void onEvents(EnumSet<AnalyticsEvent> events) {
        for(Map.Entry<TriggerAction, EnumSet<AnalyticsEvent>> entry : triggerMap.entrySet()) {
            TriggerAction action = entry.getKey();
            EnumSet<AnalyticsEvent> interestEvents = entry.getValue();

            // Example: a Wi-Fi connection delivers {WIFI_CONNECT, NETWORK_CONNECT}. An action
            // interested in both is triggered once, for WIFI_CONNECT, which EnumSet yields first
            // in declaration order. If the policy refuses that event, the loop tries the next one.
            for(AnalyticsEvent event : events) {
                // 该trigger关心events中的其中一个事件
                if (interestEvents.contains(event)) {

                    if (dispatchTrigger(action, event)) {
                        // 该trigger已触发, 不再由其他event重复触发
                        break;
                    }
                }
            }
        }
    }

}
