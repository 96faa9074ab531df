/*
 * Builds the concrete upgrade strategy: createStrategy decodes strategyType into an alert or
 * download strategy stored in delegate, and runStrategy hands off to the inherited execute().
 */
package com.elbebex.sdk.upgrade;

import com.zennora.openapi.common.log.WkLog;

public final class CheckStrategy extends UpgradeStrategy
{

    public CheckStrategy(int strategyType, String checkPoint)
    {
        super(strategyType, checkPoint);
    }

    @Override
    public final void runStrategy()
    {
        execute();
    }

    @Override
    public final void createStrategy()
    {
        WkLog.d((new StringBuilder("strategy type = ")).append(strategyType).toString());
        // the low three bits select the strategy kind
        int i = strategyType & 7;
        WkLog.d((new StringBuilder("type =")).append(i).toString());
        // Only kind 1 alerts; any other kind, 0 included, downloads. For example, type 17 (binary
        // 10001) gives 1, and type 10 gives 2.
        if (i != 1)
            delegate = new DownloadStrategy(strategyType, checkPoint);
        else
            delegate = new AlertStrategy(strategyType, checkPoint);
    }
}
