package com.taobao.statistic.module.network;

import android.app.Activity;
import android.content.Context;

import com.taobao.statistic.TBS;
import com.taobao.statistic.base.RuntimeHolder;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.TBSLog;

import java.util.Hashtable;

/**
 * The engine's crash channel: once init runs it is the process's uncaught exception handler. A
 * crash of a daemon thread goes to the callback and the daemon listeners; any other crash goes to
 * the crash listener and then to the handler that was there before. Caught exceptions are counted
 * until flush.
 */
public class NetworkChannel extends RuntimeHolder implements Thread.UncaughtExceptionHandler {

	private boolean initialized = false;
	private boolean turnedOn = true;
	private boolean sending = true;
	private boolean effectEnabled = true;
	private boolean continueWhenDaemonThreadCrash = false;
	private Thread.UncaughtExceptionHandler previousHandler = null;
	private TBS.CrashHandler.OnDaemonThreadCrashCaughtListener callback = null;
	private TBS.CrashHandler.OnDaemonThreadCrashCaughtListener daemonListener = null;
	private Hashtable<String, TBS.CrashHandler.OnDaemonThreadCrashCaughtListener> daemonListeners =
			new Hashtable<String, TBS.CrashHandler.OnDaemonThreadCrashCaughtListener>();
	private TBS.CrashHandler.OnCrashCaughtListener crashListener = null;
	private Activity restartActivity = null;
	private int restartDelay = 0;
	private int restartTimes = 0;
	private int toastDuration = 2000;
	private String toastText = null;
	private Hashtable<String, Integer> caughtCounts = new Hashtable<String, Integer>();

	public NetworkChannel(StatisticEngine aRuntime) {
		super(aRuntime);
	}

	public boolean isInitialized() {
		return initialized;
	}

	public synchronized void init(Context context) {
		if (!initialized) {
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
			initialized = true;
		}
	}

	public void setCallback(TBS.CrashHandler.OnDaemonThreadCrashCaughtListener callback) {
		this.callback = callback;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (turnedOn && thread != null && thread.isDaemon()) {
			if (callback != null) {
				callback.OnDaemonThreadCrashCaught(thread);
			}
			TBS.CrashHandler.OnDaemonThreadCrashCaughtListener listener = daemonListeners.get(thread.getName());
			if (listener == null) {
				listener = daemonListener;
			}
			if (listener != null) {
				listener.OnDaemonThreadCrashCaught(thread);
			}
			if (continueWhenDaemonThreadCrash) {
				return;
			}
		} else if (turnedOn && crashListener != null) {
			crashListener.OnCrashCaught();
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Counts the exception by its text while sending is on.
	 */
	public void onCaughException(Throwable ex) {
		if (ex != null && sending) {
			String key = ex.toString();
			Integer count = caughtCounts.get(key);
			caughtCounts.put(key, count == null ? 1 : count + 1);
		}
	}

	public void flush() {
		for (String key : caughtCounts.keySet()) {
			TBSLog.info(2, "CaughtException", key + " x" + caughtCounts.get(key));
		}
		caughtCounts.clear();
	}

	public void stopSending() {
		sending = false;
	}

	public void turnOff() {
		turnedOn = false;
	}

	public void turnOn() {
		turnedOn = true;
	}

	public void disableEffect() {
		effectEnabled = false;
	}

	public void enableEffectMode() {
		effectEnabled = true;
	}

	public void withRestart(Activity mainActivityForRestart, int howLongAppRestart, int howManyTimes) {
		restartActivity = mainActivityForRestart;
		restartDelay = howLongAppRestart;
		restartTimes = howManyTimes;
	}

	public void setToastStyle(int howLongToastShow, String toastString) {
		toastDuration = howLongToastShow;
		toastText = toastString;
	}

	public void setOnCrashCaughtListener(TBS.CrashHandler.OnCrashCaughtListener listener) {
		crashListener = listener;
	}

	public void setOnDaemonCrashCaughtListener(String threadName, TBS.CrashHandler.OnDaemonThreadCrashCaughtListener listener) {
		if (threadName != null && listener != null) {
			daemonListeners.put(threadName, listener);
		}
	}

	public void setOnDaemonCrashCaughtListener(TBS.CrashHandler.OnDaemonThreadCrashCaughtListener listener) {
		daemonListener = listener;
	}

	public void removeDaemonCrashCaughtListener(String threadName) {
		if (threadName != null) {
			daemonListeners.remove(threadName);
		}
	}

	public void setContinueWhenDaemonThreadUncaughException() {
		continueWhenDaemonThreadCrash = true;
	}
}
