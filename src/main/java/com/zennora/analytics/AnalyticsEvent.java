/*
 * Lists the lifecycle, screen, network and timer signals an action can register for, and maps each
 * signal to the TriggerPolicy that decides whether it may fire. The three policy objects are
 * shared static instances, so every event of one kind returns the same policy object.
 */
package com.zennora.analytics;

public enum AnalyticsEvent {

    GOTO_BACKGROUND,            // 进入后台
    PROCESS_START,              // 进程启动
    FIRST_ACTIVITY_START,       // 第一个Activity启动
    START_DELAY_3_SECONDS,      // 首个Activity启动后延迟3秒
    SCREEN_ON_3_SECONDS,        // 屏幕亮起状态持续3秒
    SCREEN_OFF,                 // 息屏
    SCREEN_ON,                  // 亮屏
    WIFI_CONNECT,               // 连接wifi
    NETWORK_CONNECT,            // 有网(WiFi/数据网络)
    APP_TERMINAL,               // App终止
    APP_CRASH,                  // 程序crash
    MAX_DELAY,                  // 定时器触发
    MAX_COUNT,                  // 计数器触发
    ACTIVITY_DESTROY;           // Activity销毁

    private static final TriggerPolicy DEFAULT_POLICY = new DefaultPolicy();
    private static final TriggerPolicy COUNT_POLICY = new CountPolicy();
    private static final TriggerPolicy DELAY_POLICY = new DelayPolicy();

    @Override
    public String toString() {
        // Returns the constant's own name; START_DELAY_3_SECONDS has no case and takes the default
        // branch, which gives the same name.
        switch (this) {
        case GOTO_BACKGROUND:
            return "GOTO_BACKGROUND";
        case PROCESS_START:
            return "PROCESS_START";
        case FIRST_ACTIVITY_START:
            return "FIRST_ACTIVITY_START";
        case SCREEN_OFF:
            return "SCREEN_OFF";
        case SCREEN_ON:
            return "SCREEN_ON";
        case WIFI_CONNECT:
            return "WIFI_CONNECT";
        case NETWORK_CONNECT:
            return "NETWORK_CONNECT";
        case APP_TERMINAL:
            return "APP_TERMINAL";
        case APP_CRASH:
            return "APP_CRASH";
        case MAX_DELAY:
            return "MAX_DELAY";
        case MAX_COUNT:
            return "MAX_COUNT";
        case ACTIVITY_DESTROY:
            return "ACTIVITY_DESTROY";
        case SCREEN_ON_3_SECONDS:
            return "SCREEN_ON_3_SECONDS";
        default:
            return super.toString();
        }
    }

    /**
     * Example: MAX_COUNT returns the counting policy, which fires only once an action's count
     * reaches its maximum; SCREEN_OFF falls through to the default policy.
     */
    public TriggerPolicy getPolicy() {
        switch (this) {
            case MAX_DELAY:
                return DELAY_POLICY;
            case MAX_COUNT:
                return COUNT_POLICY;
            default:
                return DEFAULT_POLICY;
        }
    }
}
