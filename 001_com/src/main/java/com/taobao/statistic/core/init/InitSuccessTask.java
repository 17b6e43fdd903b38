/*
 * Final init step: commits the reporter's init event, adds a 1009 event on "Page_UsertrackInit"
 * unless direct upload is on, and then calls the input listener with code 0.
 */
package com.taobao.statistic.core.init;

import com.taobao.statistic.TBS;
import com.taobao.statistic.core.StatisticEngine;

import org.garnevio.android.library.chain.Action;

class InitSuccessTask extends Action {
    private StatisticEngine runtime = null;

    public InitSuccessTask(StatisticEngine runtime) {
        this.runtime = runtime;
    }

    @Override
    public void execute() {
        runtime.getReporter().commitInitEvent();
        if (!runtime.getConfig().isDirectUpload()) {
            runtime.getExecProxy().commitEvent("Page_UsertrackInit", 1009);
        }
        TBS.OnInitFinishListener listener = (TBS.OnInitFinishListener) getInput();
        // Code 0 here contrasts with the 2 that CheckInitCondition sends for a missing key or
        // secret.
        listener.onFinish(0);
    }

    @Override
    public boolean validate(Object object) {
        if (object == null || !(object instanceof TBS.OnInitFinishListener)) {
            return false;
        }
        return true;
    }

}
