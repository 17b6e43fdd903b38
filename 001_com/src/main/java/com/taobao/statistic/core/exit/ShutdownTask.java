/*
 * Exit step that shuts down the engine's exec proxy and then flushes the data cache with argument
 * 8, after page events are committed and before upload.
 */
package com.taobao.statistic.core.exit;

import com.taobao.statistic.core.StatisticEngine;

import org.garnevio.android.library.chain.Action;

public class ShutdownTask extends Action {
    private StatisticEngine runtime = null;

    public ShutdownTask(StatisticEngine runtime) {
        this.runtime = runtime;
    }

    @Override
    public void execute() {
        runtime.getExecProxy().shutdown();
        runtime.getDataCache().flush(8);
    }

    @Override
    public boolean validate(Object object) {
        return true;
    }
}
