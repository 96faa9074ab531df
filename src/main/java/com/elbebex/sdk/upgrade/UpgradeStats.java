/*
 * Sends analytics events through the DataAgent held by WKCommon, and does nothing when no agent is
 * available. Both report methods attach the SDK version string and the current network type, which
 * NetworkUtils reads using UpgradeManager's context. reportEvent sends a fresh map under the
 * caller's event id, while reportUpgradeEvent adds the id to the caller's map and sends it as
 * "upgrade_base".
 */
package com.elbebex.sdk.upgrade;

import com.zennora.openapi.common.WKCommon;
import com.zennora.openapi.common.data.DataAgent;

import java.util.HashMap;

/**
 * <ul>
 * <li>日志统计
 * <ul>
 * <li>发送通用日志事件
 * </ul>
 */
public final class UpgradeStats {

    /**
     * <ul>
     * <li>构建基本参数
     * </ul>
     *
     * @return 基本参数内容
     */
    public static HashMap buildBaseParams() {
        HashMap params = new HashMap();
        params.put("ver", "2.1.0");
        // 统一加入 netType
        params.put("netType", NetworkUtils.getNetworkType(UpgradeManager.getContext()));
        return params;
    }

    /**
     * <ul>
     * <li>统计事件
     * </ul>
     */
    public static void reportEvent(String eventId) {
        DataAgent dataAgent = WKCommon.getInstance().getDataAgent();
        if (dataAgent != null) {

            dataAgent.onEvent(eventId, buildBaseParams());
        }
    }

    public static void reportUpgradeEvent(HashMap params, String eventId) {
        DataAgent dataAgent = WKCommon.getInstance().getDataAgent();
        if (dataAgent != null) {

            if (eventId == null) eventId = "";
            // This writes into the caller's map, and a null id is recorded as an empty string.
            params.put("id", eventId);
            params.put("ver", "2.1.0");
            params.put("netType", NetworkUtils.getNetworkType(UpgradeManager.getContext()));

            dataAgent.onEvent("upgrade_base", params);
        }
    }

}
