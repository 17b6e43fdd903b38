/*
 * Builds the exit sequence of actions, all sharing one engine, and runs it through a single
 * ActionChain.
 */
package com.taobao.statistic.core.exit;

import com.taobao.statistic.core.StatisticEngine;

import org.garnevio.android.library.chain.ActionChain;

public class ExitChain {
    private ActionChain chain = null;

    public ExitChain(StatisticEngine runtime) {
        NoOpTask noOp = new NoOpTask(runtime);
        ShutdownTask shutdown = new ShutdownTask(runtime);
        UninitTask uninit = new UninitTask(runtime);
        UnregisterConnectionReceiver unregisterReceiver = new UnregisterConnectionReceiver(runtime);
        UploadTask upload = new UploadTask(runtime);
        CommitUnfinishedPageEvents commitPage = new CommitUnfinishedPageEvents(runtime);
        FlushDataTask flush = new FlushDataTask(runtime);

        chain = new ActionChain();
        // Order matters: uninit commits its last events before the receiver is removed, pending
        // page events are committed before the exec proxy shuts down, and upload and network flush
        // run last.
        chain.addNode(noOp).addNode(uninit).addNode(unregisterReceiver).addNode(commitPage)
                .addNode(shutdown).addNode(upload).addNode(flush);
    }

    public boolean execute() {
        if (chain != null) {
            // Returns whatever the ActionChain reports for the run.
            return chain.execute();
        }
        return false;
    }

}
