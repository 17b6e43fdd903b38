/*
 * Second init step: registers a connectivity-change receiver once, initializes the session
 * manager, subscribes the callback handler to business config and starts the businesses, then
 * passes the listener on as output.
 */
package com.taobao.statistic.core.init;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.taobao.statistic.TBS;
import com.taobao.statistic.core.StatisticEngine;

import org.garnevio.android.library.connection.ConnectionChangeReceiver;
import org.garnevio.android.library.chain.Action;

class RegisterConnectionReceiver extends Action {
    private StatisticEngine runtime = null;

    public RegisterConnectionReceiver(StatisticEngine runtime) {
        this.runtime = runtime;
    }

    @Override
    public void execute() {
        Context context = runtime.getContext();
        // Registration runs first, so the callback handler is already a receiver listener when
        // the scheduler starts.
        registerReceiver(context);

        runtime.getSessionManager().init();

        runtime.getBusinessConfigManager().addListener(runtime.getCallbackHandler());
        runtime.getBusinessConfigManager().startBusinesses();
        // Passing the input through lets InitSuccessTask read the same listener.
        setOutput(getInput());
    }

    private ConnectionChangeReceiver registerReceiver(Context context) {
        ConnectionChangeReceiver receiver = null;
        // The registered flag in config makes this run only once: when it is already set, nothing
        // is registered and null is returned.
        if (!runtime.getConfig().isReceiverRegistered()) {
            // The app uid goes to both config and traffic recorder before any listener is attached.
            int uid =  context.getApplicationInfo().uid;
            runtime.getConfig().setUid(uid);
            runtime.getTrafficRecorder().setUid(uid);

            // Connection Change Receiver
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver = new ConnectionChangeReceiver();
            receiver.addListener(runtime.getCallbackHandler());
            receiver.addListener(runtime.getTrafficRecorder());
            // The receiver is initialized with both listeners already attached before it is
            // registered with the context.
            receiver.init(context);
            context.registerReceiver(receiver, filter);
            // The receiver is kept in config so UnregisterConnectionReceiver can remove it on
            // exit; the flag is set only after registerReceiver returns without throwing.
            runtime.getConfig().setConnectionReceiver(receiver);
            runtime.getConfig().setReceiverRegistered(true);
        }
        return receiver;
    }

    @Override
    public boolean validate(Object object) {
        if (object == null || !(object instanceof TBS.OnInitFinishListener)) {
            return false;
        }
        return true;
    }

}
