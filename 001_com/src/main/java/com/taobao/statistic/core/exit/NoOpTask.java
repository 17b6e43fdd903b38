/*
 * Exit step with an empty body that accepts any input; ExitChain adds it as the first node, before
 * UninitTask.
 */
package com.taobao.statistic.core.exit;

import com.taobao.statistic.core.StatisticEngine;

import org.garnevio.android.library.chain.Action;

public class NoOpTask extends Action {
    private StatisticEngine runtime = null;

    public NoOpTask(StatisticEngine runtime) {
        this.runtime = runtime;
    }

    @Override
    public void execute() {}

    @Override
    public boolean validate(Object object) {
        return true;
    }
}
