/*
 * Turns system broadcasts, timers and calls from the host app into event batches for one
 * AnalyticsListener. The constructor starts a HandlerThread that re-arms a periodic MAX_DELAY tick
 * and fires the one-off 3-second events. It also registers a receiver for screen and connectivity
 * broadcasts. Every batch goes through dispatch, which hands it to the listener on a single-thread
 * executor, so listener calls never overlap and keep their dispatch order. While no listener is
 * set, batches are dropped, and a tick that arrives then is discarded without being re-armed.
 */
package com.zennora.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TriggerDispatcher {

    /**
     * Bound to the HandlerThread's looper, so handleMessage never runs on the main thread.
     */
    private Handler handler;
    private AnalyticsListener listener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Message codes for the handler: the periodic tick and the two one-shot 3-second delays.
     */
    private static final int SEV_TYPE_MAX_DELAY = 1;
    private static final int SEV_TYPE_START_DELAY_3_SECONDS = 2;
    private static final int SEV_TYPE_SCREEN_ON_3_SECONDS = 3;

    TriggerDispatcher(Context context) {
        // 启动超时定时器(持续检查时间, 判断是否已超时)
        HandlerThread handlerThread = new HandlerThread("com.zennora.analytics.trigger");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                if (listener == null) {
                    return;
                }

                if (msg.what == SEV_TYPE_START_DELAY_3_SECONDS) {
                    // 第一个Activity启动后延迟3秒事件
                    dispatch(EnumSet.of(AnalyticsEvent.START_DELAY_3_SECONDS));

                } else if (msg.what == SEV_TYPE_SCREEN_ON_3_SECONDS) {
                    // 屏幕亮起持续3秒事件
                    dispatch(EnumSet.of(AnalyticsEvent.SCREEN_ON_3_SECONDS));
                } else {
                    try {
                        dispatch(EnumSet.of(AnalyticsEvent.MAX_DELAY));

                        // Re-arms after each tick so MAX_DELAY recurs; the interval is read from
                        // SdkConfig again each time.
                        sendEmptyMessageDelayed(SEV_TYPE_MAX_DELAY, SdkConfig.getShortIntervalMs());
                    } catch (Throwable e) {
                        DebugLog.logThrowable(e);
                    }
                }
            }
        };

        // Schedules the first tick one interval after construction.
        handler.sendEmptyMessageDelayed(SEV_TYPE_MAX_DELAY, SdkConfig.getShortIntervalMs());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // 添加黑屏和亮屏监听
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Screen-on and screen-off broadcasts reach only receivers registered in code like this,
        // not receivers declared in a manifest.
        context.registerReceiver(eventReceiver, filter);
    }

    public void setListener(AnalyticsListener listener) {
        this.listener = listener;
    }

    private void dispatch(final EnumSet<AnalyticsEvent> events) {
        // The listener field is read here and read again when the task runs on the executor.
        if (listener != null) {
            executor.execute(new SafeRunnable() {

                @Override
                public void execute() {

                    listener.onEvents(events);
                }
            });
        }
    }

    /**
     * Field initializers run before the constructor body, so this receiver already exists when the
     * constructor registers it.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                // Each screen-on queues its own 3-second message, and a later screen-off does not
                // cancel it, so SCREEN_ON_3_SECONDS follows every screen-on.
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // 息屏
                    dispatch(EnumSet.of(AnalyticsEvent.SCREEN_OFF));

                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    // 亮屏
                    dispatch(EnumSet.of(AnalyticsEvent.SCREEN_ON));

                    // 添加亮屏3S检测
                    handler.sendEmptyMessageDelayed(SEV_TYPE_SCREEN_ON_3_SECONDS, 3000);

                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // Example: a Wi-Fi connection sends WIFI_CONNECT and NETWORK_CONNECT in one
                    // batch, and mobile data sends NETWORK_CONNECT alone. Any other network type,
                    // or no connection, sends nothing.
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            dispatch(EnumSet.of(AnalyticsEvent.WIFI_CONNECT, AnalyticsEvent.NETWORK_CONNECT));

                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            dispatch(EnumSet.of(AnalyticsEvent.NETWORK_CONNECT));
                        }
                    }
                }
            } catch (Throwable e) {
                DebugLog.logThrowable(e);
            }
        }
    };

    // 进程启动
    public  void onProcessStart() {
        // The agent's start() calls this right after setListener, so this batch reaches the
        // listener.
        dispatch(EnumSet.of(AnalyticsEvent.PROCESS_START));
    }

    // 第一个Activity启动
    public void onFirstActivityStart() {
        // Each call schedules its own START_DELAY_3_SECONDS message, so two calls yield two
        // delayed events.
        dispatch(EnumSet.of(AnalyticsEvent.FIRST_ACTIVITY_START));

        // 添加第一个Activity开始后3s的检测
        handler.sendEmptyMessageDelayed(SEV_TYPE_START_DELAY_3_SECONDS, 3000);
    }

    /**
     * Page starts and ends, page views and recorded events all dispatch the same MAX_COUNT batch, so
     * which one was called is not passed on.
     */
    public void onPageStart() {
        dispatch(EnumSet.of(AnalyticsEvent.MAX_COUNT));
    }

    public void onPageEnd() {
        dispatch(EnumSet.of(AnalyticsEvent.MAX_COUNT));
    }

    public void onPageView() {
        dispatch(EnumSet.of(AnalyticsEvent.MAX_COUNT));
    }

    public void onPageViewEnd() {
        dispatch(EnumSet.of(AnalyticsEvent.MAX_COUNT));
    }

    public void onEventRecorded() {
        dispatch(EnumSet.of(AnalyticsEvent.MAX_COUNT));
    }

    public void onAppCrash() {
        // Queued like every other batch; nothing here waits for the listener to handle it.
        dispatch(EnumSet.of(AnalyticsEvent.APP_CRASH));
    }

    public void onGotoBackground() {
        dispatch(EnumSet.of(AnalyticsEvent.GOTO_BACKGROUND));
    }

    public void onActivityDestroy() {
        dispatch(EnumSet.of(AnalyticsEvent.ACTIVITY_DESTROY));
    }
}
