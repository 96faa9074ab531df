/*
 * Lets a non-main process report analytics through one shared RemoteAgent, which forwards calls to
 * the agent service. initAgent must run first so the agent has an application context; a call that
 * reaches RemoteAgent before the context is set is dropped. Each record method hands its work to
 * ApiTaskExecutor wrapped in SafeRunnable, so failures are logged rather than thrown to the
 * caller.
 */
package com.zennora.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MultiProcessAgent {

    private static final RemoteAgent agent = new RemoteAgent();

    static void initAgent(Context context) {
        // In the main process nothing is initialised, so the agent keeps a null context and later
        // reports are discarded.
        if(AgentHelper.isMainProcess(context.getApplicationContext())) {
            Log.w("WKData", "Do not use WkMultiProcessAgent for main process");
        } else {
            Context appContext = context.getApplicationContext();
            agent.initWithContext(appContext);
        }
    }

    static void recordEvent(final String name, final int type, final long time){
        ApiTaskExecutor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                MultiProcessAgent.agent.reportEvent(name, type, time);
            }
        });
    }

    static void recordValue(final String name, final int type, final long time){
        ApiTaskExecutor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                MultiProcessAgent.agent.reportValue(name, type, time);
            }
        });
    }

    static void recordEventWithParams(final boolean value, String eventName, Map<String, String> params, final long time, final long duration) {
        if(TextUtils.isEmpty(eventName)) {
            return;
        }

        // Names made only of whitespace are rejected after trimming, and the trimmed name is the
        // one sent.
        final String trimmedName = eventName.trim();
        if(TextUtils.isEmpty(trimmedName)) {
            return;
        }

        if(AgentHelper.isMainProcess(MultiProcessAgent.agent.appContext)) {
            Log.w("WKData", "Do not use WkMultiProcessAgent for main process");
        } else {
            // copied now: the caller may reuse its map once this returns
            final Map<String, String> tmpParams = params == null ? null : new HashMap<String, String>(params);
            ApiTaskExecutor.execute(new SafeRunnable() {
                @Override
                public void execute() {
                    // Copied again into a HashMap because RemoteAgent takes that type; a null
                    // params becomes an empty map.
                    HashMap<String, String> map = new HashMap<>();
                    if(tmpParams != null) {
                        map.putAll(tmpParams);
                    }

                    MultiProcessAgent.agent.reportEventWithParams(value, trimmedName, map, time, duration);
                }
            });
        }
    }
}
