/*
 * Exit step that removes the connectivity receiver held in the config from the engine's context,
 * undoing what RegisterConnectionReceiver set up at init.
 */
package com.taobao.statistic.core.exit;

import android.content.Context;

import com.taobao.statistic.core.StatisticEngine;

import org.garnevio.android.library.chain.Action;

public class UnregisterConnectionReceiver extends Action {
    private StatisticEngine runtime = null;

    public UnregisterConnectionReceiver(StatisticEngine runtime) {
        this.runtime = runtime;
    }

    @Override
    public void execute() {
        unregisterReceiver(runtime.getContext());
    }

    private void unregisterReceiver(Context context) {
        // Acts only when the config both says a receiver is registered and holds one, so a second
        // run does nothing.
        if (runtime.getConfig().isReceiverRegistered() && runtime.getConfig().getConnectionReceiver() != null) {
            try {
                context.unregisterReceiver(runtime.getConfig().getConnectionReceiver());
                // The flag is cleared only after unregister succeeds; if it throws, the trace is
                // printed and the flag stays true.
                runtime.getConfig().setReceiverRegistered(false);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public boolean validate(Object object) {
        return true;
    }

}
