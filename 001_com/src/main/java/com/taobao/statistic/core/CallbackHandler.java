/*
 * Routes engine callbacks to the engine's parts. Network changes go to the reporter's access info,
 * server timestamps to the reporter, and pending flushes start its upload thread. A crash of the
 * dispatch thread makes the exec proxy restart it. Each reporter path checks that both the runtime
 * and its reporter exist.
 */
package com.taobao.statistic.core;

import android.content.Context;

import com.taobao.statistic.TBS;
import com.taobao.statistic.base.RuntimeHolder;
import com.taobao.statistic.module.config.ConfigListener;

import org.garnevio.android.library.connection.OnConnectionChangeListener;
import org.garnevio.android.utils.StringUtils;

/**
 * 统一处理定时、网络、线程回调事件
 *
 */
public class CallbackHandler extends RuntimeHolder
        implements TBS.CrashHandler.OnDaemonThreadCrashCaughtListener,
        ConfigListener, OnConnectionChangeListener {

    public CallbackHandler(StatisticEngine aRuntime) {
        super(aRuntime);
    }

    @Override
    public void onConnectionChange(Context context, String access, String access_subType) {
        // Without this guard, a connection change before the reporter exists would throw.
        if (null != runtime && null != runtime.getReporter()) {
            runtime.getReporter().setAccessInfo(access, access_subType);
        }
    }

    public void onTimestampArrive(long timestamp) {
        TBSLog.info(2, "OnTimestampArrive Notify", timestamp);
        // A zero or negative timestamp is logged but not passed on.
        if (timestamp > 0 && null != runtime
                && null != runtime.getReporter()) {
            runtime.getReporter().onTimestampReceived(timestamp);
        }
    }

    @Override
    public void onResponse(String responseText) {

    }

    public void flushPending() {
        if (null != runtime && null != runtime.getReporter()) {
            // Flushing only starts the upload thread; the reporter's upload thread does the
            // sending.
            runtime.getReporter().startUploadThread();
        }
    }

    @Override
    public void OnDaemonThreadCrashCaught(Thread thread) {
        if (null != thread) {
            String threadName = thread.getName();
            if (!StringUtils.isEmpty(threadName)) {
                // Only a thread with this exact name leads to a restart; other daemon thread
                // crashes are ignored here.
                if (threadName.equals("ObjectDispatchThread")) {
                    runtime.getExecProxy().restartDispatchThread();
                }
            }
        }
    }

}
