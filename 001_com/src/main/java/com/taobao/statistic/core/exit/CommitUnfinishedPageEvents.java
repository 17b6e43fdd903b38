/*
 * On exit, makes any page lifecycle calls (start, end, destroy) for the last page whose bit is
 * still clear in the session's page flags, so that page's events are complete before shutdown.
 */
package com.taobao.statistic.core.exit;

import com.taobao.statistic.PageType;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.TBSLog;

import org.garnevio.android.library.chain.Action;
import org.garnevio.android.utils.StringUtils;

public class CommitUnfinishedPageEvents extends Action {
    private StatisticEngine runtime = null;

    public CommitUnfinishedPageEvents(StatisticEngine runtime) {
        this.runtime = runtime;
    }

    @Override
    public void execute() {
        // Does nothing at all when page event tracking is off in the config.
        if (!runtime.getConfig().isPageEventTrackingEnabled()) {
            return;
        }
        int pageEventStatus = runtime.getSessionManager().getPageFlags();
        // Zero flags mean nothing is replayed or logged; for example, flags 6 (bits 2 and 4 set)
        // replay only pageDestroy, since 6 & 8 is 0.
        if (pageEventStatus != 0) {
            String pageKey = runtime.getSessionManager().getLastPageKey();
            // An empty last page key skips every call but still logs the flush.
            if (!StringUtils.isEmpty(pageKey)) {
                // commit each page event whose status bit is not yet set
                if ((pageEventStatus & 2) == 0) {
                    runtime.getExecProxy().pageStart(pageKey, PageType.DEFAULT);
                }
                if ((pageEventStatus & 4) == 0) {
                    runtime.getExecProxy().pageEnd(pageKey, PageType.DEFAULT);
                }
                if ((pageEventStatus & 8) == 0) {
                    runtime.getExecProxy().pageDestroy(pageKey, PageType.DEFAULT);
                }
            }
            TBSLog.info(2, "CommitUnCompletePageEvent", "Flush");
        }
    }

    @Override
    public boolean validate(Object object) {
        return true;
    }

}
