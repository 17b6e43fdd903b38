/*
 * Builds the init sequence through one ActionChain: check key and secret, register the
 * connectivity receiver and start session and business config, then report success.
 */
package com.taobao.statistic.core.init;

import com.taobao.statistic.TBS;
import com.taobao.statistic.core.StatisticEngine;

import org.garnevio.android.library.chain.ActionChain;

public class InitChain {
    private ActionChain chain = null;

    public InitChain(StatisticEngine runtime, TBS.OnInitFinishListener listener) {
        CheckInitCondition checkInit = new CheckInitCondition(runtime);
        RegisterConnectionReceiver registerTask = new RegisterConnectionReceiver(runtime);
        InitSuccessTask initSuccess = new InitSuccessTask(runtime);

        chain = new ActionChain();
        // The listener is the chain input; the first two steps pass it on with setOutput so each
        // later step can read it.
        chain.addNode(checkInit).addNode(registerTask).addNode(initSuccess).setInput(listener);
    }

    public boolean execute() {
        if (chain != null) {
            return chain.execute();
        }
        return false;
    }
}
