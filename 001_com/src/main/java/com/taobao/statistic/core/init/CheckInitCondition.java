/*
 * First init step: reads the app key and secret from the runtime flags and checks that both are
 * set, using the listener that arrives as chain input.
 */
package com.taobao.statistic.core.init;

import com.taobao.statistic.TBS;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.TBSLog;

import org.garnevio.android.library.chain.Action;
import org.garnevio.android.utils.StringUtils;

/**
 * <p>
 * <ul>
 * <li> Check Init Condition </li>
 * </ul>
 * </p>
 * 
 */
class CheckInitCondition extends Action {
    private StatisticEngine runtime = null;

    public CheckInitCondition(StatisticEngine runtime) {
        this.runtime = runtime;
    }

    @Override
    public void execute() {
        // validate accepts only a non-null OnInitFinishListener, which is what this cast relies
        // on.
        TBS.OnInitFinishListener listener = (TBS.OnInitFinishListener) getInput();
        String appkey = runtime.getRuntimeFlags().getAppKey();
        String appSecret = runtime.getRuntimeFlags().getAppSecret();
        // A key that is empty or the placeholder "-" fails with code 2; the secret is checked the
        // same way with the same message and code.
        if (StringUtils.isEmpty(appkey) || appkey.equals("-")) {
            TBSLog.error(1, "CheckCondition", "Appkey or AppSecret can not be empty.");
            listener.onFinish(2);
        } else if (StringUtils.isEmpty(appSecret) || appSecret.equals("-")) {
            TBSLog.error(1, "CheckCondition", "Appkey or AppSecret can not be empty.");
            listener.onFinish(2);
        } else {
            // Output is set only when both checks pass, handing the listener on to the next step;
            // on failure it stays unset.
            setOutput(getInput());
        }
    }

    @Override
    public boolean validate(Object object) {
        if (object == null || !(object instanceof TBS.OnInitFinishListener)) {
            return false;
        }
        return true;
    }
}
