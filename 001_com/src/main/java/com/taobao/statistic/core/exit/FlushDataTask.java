/*
 * Last exit step: flushes the engine's network channel after the upload has been started, and its
 * validate accepts any input.
 */
package com.taobao.statistic.core.exit;

import com.taobao.statistic.core.StatisticEngine;

import org.garnevio.android.library.chain.Action;

public class FlushDataTask extends Action {
    private StatisticEngine runtime = null;

    public FlushDataTask(StatisticEngine runtime) {
        this.runtime = runtime;
    }

    @Override
    public void execute() {
        runtime.getNetworkChannel().flush();
    }

    @Override
    public boolean validate(Object object) {
        return true;
    }
}
