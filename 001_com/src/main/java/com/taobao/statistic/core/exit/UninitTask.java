/*
 * Flushes the data cache with argument 5, stops the network channel from sending and commits page
 * traffic, then commits the closing foreground-time events for the session.
 */
package com.taobao.statistic.core.exit;

import com.taobao.statistic.core.StatisticEngine;

import org.garnevio.android.library.chain.Action;
import org.garnevio.android.utils.StringUtils;

public class UninitTask extends Action {
    private StatisticEngine runtime = null;

    public UninitTask(StatisticEngine runtime) {
        this.runtime = runtime;
    }

    @Override
    public void execute() {
        runtime.getDataCache().flush(5);
        runtime.getNetworkChannel().stopSending();
        runtime.getReporter().commitPageTraffic("Page_UsertrackUninit");

        // The 1010 event carries the foreground time not yet reported.
        if (!runtime.getConfig().isDirectUpload() && !runtime.getConfig().isUninitEventDisabled()) {
            // Skipped in direct-upload mode or when the uninit event is disabled; the time value
            // is turned into a string by concatenation.
            runtime.getExecProxy().commitEvent("Page_UsertrackUninit", 1010, "" + runtime.getSessionManager().getAndResetForegroundTime());
        }

        // The 1004 event carries the total foreground time under the current page name, falling
        // back to "Page_Usertrack" when no page is set or it is "-".
        long resident = runtime.getSessionManager().getTotalForegroundTime();
        String pageName = runtime.getSessionManager().getCurrentPage();
        if (StringUtils.isEmpty(pageName) || pageName.equals("-")) {
            runtime.getExecProxy().commitEvent("Page_Usertrack", 1004, resident);
        } else {
            runtime.getExecProxy().commitEvent(pageName, 1004, resident);
        }
    }

    @Override
    public boolean validate(Object object) {
        return true;
    }

}
