/*
 * Forwards analytics calls from a secondary process to the bound WkMultiProcessAgentService over a
 * Binder interface. Every call is queued on one single-thread executor, so calls run in order, and
 * each runs connectAndInvoke, which binds the service on first use and reuses the interface
 * afterwards. A fair one-permit semaphore serialises the connection: it is held from binding until
 * onServiceConnected, so the queue waits for the service rather than binding twice.
 * initWithContext must supply the context first.
 */
package com.zennora.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

class RemoteAgent {
    Context appContext;
    private final ExecutorService executor;
    private RemoteAgentInterface remoteAgent;
    private ServiceConnection connection;
    private final Semaphore connectionLock;
    private AnalyticsAgent agentManager;

    interface RemoteCall {
        void invoke(RemoteAgentInterface agent) throws RemoteException;
    }

    RemoteAgent() {
        this.remoteAgent = null;
        this.connectionLock = new Semaphore(1, true);
        // A single thread keeps calls in submission order and lets the held permit block later
        // calls while a bind is pending.
        this.executor = Executors.newSingleThreadExecutor();
    }

    private void invokeOnAgent(final RemoteCall call) {
        this.executor.execute(new SafeRunnable() {
            @Override
            public void execute() {
                connectAndInvoke(call);
            }
        });
    }

    private void connectAndInvoke(final RemoteCall call) {
        try {
            this.connectionLock.acquire();
            // Without initWithContext there is nothing to bind with, so the call is dropped.
            if(this.appContext == null) {
                this.connectionLock.release();
                return;
            }

            // Already connected: the permit is returned before the remote call, so a slow or
            // failing call does not hold up connection handling.
            if(this.remoteAgent != null) {
                this.connectionLock.release();
                if(call != null) {
                    Logs.debug("RemoteAgent invoke");
                    try {
                        call.invoke(this.remoteAgent);
                    } catch (Throwable e) {
                        // the lock is already released
                        Logs.error(e);
                    }
                }

                return;
            }

            // Not connected: the pending call travels with this connection and runs once the
            // binder arrives.
            this.connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    try {
                        Logs.debug("RemoteAgent connection success");
                        remoteAgent = RemoteAgentInterface.Stub.asInterface(binder);
                        if(call != null) {
                            Logs.debug("RemoteAgent invoke");
                            call.invoke(remoteAgent);
                        }
                    } catch (Throwable e) {
                    } finally {
                        // Releasing here, not after bindService, is what makes the next queued
                        // call wait until the interface is set.
                        connectionLock.release();
                    }

                }

                // The lock was released on connect. The binding is dropped, so the next call binds
                // anew and this connection does not come back with its old call.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    try {
                        Logs.debug("RemoteAgent disconnect");
                        remoteAgent = null;
                        appContext.unbindService(this);
                        if(call != null) {
                            // The pending call is run with null; each RemoteCall here returns
                            // early on null, so nothing is sent.
                            call.invoke((RemoteAgentInterface)null);
                        }
                    } catch (Throwable e) {
                    }
                }
            };
            Intent intent = new Intent(this.appContext, WkMultiProcessAgentService.class);
            // On success the permit stays held until onServiceConnected; a failed bind releases it
            // and the call is lost.
            boolean result = this.appContext.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            if(!result) {
                this.connectionLock.release();
            }
        } catch (Throwable e) {
            this.connectionLock.release();
        }

    }

    synchronized void initWithContext(Context context) {
        Logs.debug("initWithContext context = %s", context);
        this.appContext = context;
        this.agentManager = AnalyticsAgent.getInstance(context);
        NetworkTracker.getInstance().init(context);
        // A null call only triggers binding, so the service connection is set up before the first
        // report.
        this.invokeOnAgent(null);

        if(SdkConfig.cacheEnabled) {
            DcdauRecorder dcdauRecorder = DcdauRecorder.getInstance();
            dcdauRecorder.init(context);
            // Registers the recorder for six events: PROCESS_START plus the five in the array.
            this.agentManager.register(dcdauRecorder, EnumSet.of(AnalyticsEvent.PROCESS_START, new AnalyticsEvent[]{AnalyticsEvent.MAX_DELAY, AnalyticsEvent.NETWORK_CONNECT, AnalyticsEvent.SCREEN_ON, AnalyticsEvent.SCREEN_OFF, AnalyticsEvent.GOTO_BACKGROUND}));
        }

        this.agentManager.start();
    }

    public void reportEvent(final String name, final int type, final long time){
        // Empty names are dropped here; the remote call is skipped when the connection has been
        // lost.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        this.invokeOnAgent(new RemoteCall() {
            @Override
            public void invoke(RemoteAgentInterface remoteAgent) throws RemoteException {
                if (remoteAgent == null) {
                    return;
                }
                remoteAgent.onPageStart(name, type, time);
            }
        });
    }

    public void reportValue(final String name, final int type, final long time){
        if (TextUtils.isEmpty(name)) {
            return;
        }
        this.invokeOnAgent(new RemoteCall() {
            @Override
            public void invoke(RemoteAgentInterface remoteAgent) throws RemoteException {
                if (remoteAgent == null) {
                    return;
                }
                remoteAgent.onPageEnd(name, type, time);
            }
        });
    }

    public void reportEventWithParams(final boolean value, final String eventName, final HashMap<String, String> paramsMap,
            final long time, final long duration) {
        // Unlike the other report methods, this one has no name check; MultiProcessAgent trims and
        // checks the name before calling.
        invokeOnAgent(new RemoteCall() {
            @Override
            public void invoke(RemoteAgentInterface remoteAgent) throws RemoteException {
                if (remoteAgent == null) {
                    return;
                }
                remoteAgent.recordEvent(value, eventName, paramsMap, time, duration);
            }
        });
    }
}
