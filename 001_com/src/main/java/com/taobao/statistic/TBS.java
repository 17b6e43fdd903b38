/*
 * Routes every public tracking call to one static StatisticEngine. Settings and lookups go
 * straight to the engine's EventRecorder and act on the calling thread. Events go through
 * ExecProxy.call, which queues them with their call time for later replay on the recorder.
 * setEnvironment must run before any other method, since every path reads the static engine and
 * finds null until then. The nested classes only group the calls; they share that same engine and
 * proxy.
 */
package com.taobao.statistic;

import android.content.Context;

import com.taobao.statistic.core.ExecProxy;
import com.taobao.statistic.core.MethodEnum;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.exit.ExitChain;
import com.taobao.statistic.core.init.InitChain;

import java.util.Map;
import java.util.Properties;

/**
 * The SDK's facade. setEnvironment builds the engine; setKey, setChannel, turnDebug and the other
 * settings act at once; init starts it; every event call is queued in the engine's ExecProxy with
 * the time of the call; uninit records the exit events and stops the engine.
 */
public class TBS {

	/**
	 * Static, so one engine serves the whole process; only setEnvironment sets it, and every other
	 * method reads it without a null check.
	 */
	private static StatisticEngine engine = null;

	public interface OnInitFinishListener {
		/**
		 * @param status 0 started, 2 app key or secret missing
		 */
		void onFinish(int status);
	}

	/**
	 * Builds a new engine unless one is running.
	 */
	public static synchronized void setEnvironment(Context context) {
		// An engine whose config is null counts as gone, so a second setEnvironment on a live
		// engine keeps it and the settings already made on it.
		if (engine == null || engine.getConfig() == null) {
			// Built and created in one step under the class lock, so two threads calling
			// setEnvironment together get one engine.
			engine = new StatisticEngine(context, "");
			engine.create();
		}
	}

	/**
	 * Acts at once, not queued. It must come before init, since the listener gets status 2 when
	 * the key or secret is missing.
	 */
	public static void setKey(String appKey, String appSecret) {
		proxy().getEventRecorder().setKey(appKey, appSecret);
	}

	public static void setChannel(String channel) {
		proxy().getEventRecorder().setChannel(channel);
	}

	public static void turnDebug() {
		proxy().getEventRecorder().turnDebug();
	}

	public static void turnOffLogFriendly() {
		proxy().getEventRecorder().turnOffLogFriendly();
	}

	public static void turnOnSecuritySDKSupport() {
		proxy().getEventRecorder().turnOnSecuritySDKSupport();
	}

	/**
	 * After init: stores what is buffered at this level and starts an upload.
	 */
	public static void setLogLevel(int level) {
		proxy().getEventRecorder().setLogLevel(level);
	}

	/**
	 * After init: clears the session's pages, controls, times, kvs and recent actions; the utsid
	 * stays.
	 */
	public static void resetSession() {
		proxy().getEventRecorder().resetSession();
	}

	/**
	 * The status passed to this empty listener is dropped, so this form gives no sign of a missing
	 * key.
	 */
	public static void init() {
		init(new OnInitFinishListener() {
			@Override
			public void onFinish(int status) {
			}
		});
	}

	/**
	 * Same as init(), because init already runs its chain on the calling thread.
	 */
	public static void syncInit() {
		init();
	}

	/**
	 * Runs on the calling thread; the listener hears the result before this returns. After a
	 * failed init (no key) the engine counts as not initialized, and init may be called again.
	 */
	public static synchronized void init(OnInitFinishListener listener) {
		// Each step dereferences engine, so setEnvironment must have run first, or a
		// NullPointerException follows.
		engine.logStartupInfo();
		engine.startServices();
		engine.init();
		// Marked initialized before the chain runs, so the chain sees an initialized engine; a
		// false result from execute clears the flag, after which uninit returns at once.
		engine.getConfig().setInitialized(true);
		if (!new InitChain(engine, listener).execute()) {
			engine.getConfig().setInitialized(false);
		}
	}

	/**
	 * The services stop first: with no server time yet, that sets the local time, which lets the
	 * queued events through (a trace needs a time). Once they are replayed, so the session state
	 * is current, the exit chain records 1010 and 1004, closes the unfinished page, replays the
	 * queue, stores the rest and hands it to the upload service.
	 */
	public static synchronized void uninit() {
		// Returns without effect when setEnvironment never ran, after a failed init, or when init
		// was never called.
		if (engine == null || engine.getConfig() == null || !engine.getConfig().isInitialized()) {
			return;
		}
		engine.stopServices();
		// Blocks up to 3 s while queued calls replay; the wait is skipped when running on the
		// dispatch thread itself.
		engine.getExecProxy().awaitReplay();
		new ExitChain(engine).execute();
		engine.uninit();
		engine.destroy();
	}

	/**
	 * Queued: the nick reaches the recorder only at replay, stamped with this call's time.
	 */
	public static void updateUserAccount(String userNick) {
		proxy().call(MethodEnum.UPDATE_USER_ACCOUNT, userNick);
	}

	public static void userRegister(String userNick) {
		proxy().call(MethodEnum.USER_REGISTER, userNick);
	}

	/**
	 * The doubles are boxed to Double in the queue, and replay casts them back.
	 */
	public static void updateGPSInfo(String pageName, double longitude, double latitude) {
		proxy().call(MethodEnum.UPDATE_GPS_INFO, pageName, longitude, latitude);
	}

	public static void trade(String bizOrderId) {
		proxy().call(MethodEnum.TRADE, bizOrderId);
	}

	/**
	 * Every queued and direct call goes through here; while engine is still null this throws
	 * NullPointerException.
	 */
	private static ExecProxy proxy() {
		return engine.getExecProxy();
	}

	public static class Page {

		public static void create(String pageKey, String pageName) {
			proxy().call(MethodEnum.CREATE_PAGE, pageKey, pageName);
		}

		/**
		 * With no kvs, Java passes an empty String[], which rides the queue as one arg and is not
		 * spread into slots.
		 */
		public static void enter(String pageKey, String... kvs) {
			proxy().call(MethodEnum.ENTER_PAGE_2, pageKey, kvs);
		}

		public static void enterWithPageName(String pageKey, String pageName, String... kvs) {
			proxy().call(MethodEnum.ENTER_PAGE_3, pageKey, pageName, kvs);
		}

		public static void leave(String pageKey, String... kvs) {
			proxy().call(MethodEnum.LEAVE_PAGE, pageKey, kvs);
		}

		public static void destroy(String pageKey, String... kvs) {
			proxy().call(MethodEnum.DESTROY_PAGE, pageKey, kvs);
		}

		/**
		 * Queued with no args: all seven slots are null, and replay reads none.
		 */
		public static void goBack() {
			proxy().call(MethodEnum.GO_BACK);
		}

		/**
		 * Replay drops this call's time, since updatePageProperties takes no Date.
		 */
		public static void updatePageProperties(String pageKey, Properties properties) {
			proxy().call(MethodEnum.UPDATE_SESSION_PROPERTIES, pageKey, properties);
		}
	}

	public static class Adv {

		public static void ctrlClicked(CT type, String controlName, String... kvs) {
			// String.valueOf turns CT.Button into "Button" and a null type into "null". The false
			// fills the third slot, but replay passes its own literal false and does not read it.
			proxy().call(MethodEnum.CTRL_CLICKED_D_4, String.valueOf(type), controlName, false, kvs);
		}

		/**
		 * Five args, matching the _5 suffix: pageName, type, name, false, kvs; the kvs land in
		 * slot five.
		 */
		public static void ctrlClicked(String pageName, CT type, String controlName, String... kvs) {
			proxy().call(MethodEnum.CTRL_CLICKED_Q_5, pageName, String.valueOf(type), controlName, false, kvs);
		}

		public static void ctrlLongClicked(CT type, String controlName, String... kvs) {
			proxy().call(MethodEnum.CTRL_LONG_CLICKED_D_4, String.valueOf(type), controlName, false, kvs);
		}

		public static void ctrlLongClicked(String pageName, CT type, String controlName, String... kvs) {
			proxy().call(MethodEnum.CTRL_LONG_CLICKED_Q_5, pageName, String.valueOf(type), controlName, false, kvs);
		}

		/**
		 * The int index is boxed to Integer in slot three and the kvs go in slot five; index 2
		 * replays as (Integer) 2.
		 */
		public static void itemSelected(CT type, String controlName, int index, String... kvs) {
			proxy().call(MethodEnum.ITEM_SELECTED_D_5, String.valueOf(type), controlName, index, false, kvs);
		}

		public static void itemSelected(String pageName, CT type, String controlName, int index, String... kvs) {
			proxy().call(MethodEnum.ITEM_SELECTED_Q_6, pageName, String.valueOf(type), controlName, index, false, kvs);
		}

		/**
		 * Replay passes no time to keepKvs, unKeepKvs or putKvs.
		 */
		public static void keepKvs(String pageKey, String... keys) {
			proxy().call(MethodEnum.KEEP_KVS, pageKey, keys);
		}

		public static void unKeepKvs(String pageKey, String... keys) {
			proxy().call(MethodEnum.UNKEEP_KVS, pageKey, keys);
		}

		public static void putKvs(String key, Object value) {
			proxy().call(MethodEnum.PUT_KVS, key, value);
		}

		public static void updateUTCookie(String url, Map<String, String> kvs) {
			// Acts at once on the recorder, not queued, so it runs before any earlier queued calls
			// replay.
			proxy().getEventRecorder().updateUTCookie(url, kvs);
		}

		public static void updateUTSIDToCookie(String url) {
			proxy().getEventRecorder().updateUTSIDToCookie(url);
		}

		/**
		 * Answers at once: the session id.
		 */
		public static String getUtsid() {
			// Bypasses the queue, so it answers from recorder state, which may not yet reflect
			// calls still queued.
			return proxy().getEventRecorder().getUtsid();
		}

		/**
		 * isActivity fills slot two. Replay reads only slots one and three, creating and entering
		 * a page keyed and named by the page string.
		 */
		public static void easyTraceEnter(String page, boolean isActivity, String... kvs) {
			proxy().call(MethodEnum.EASYTRACE_ENTER, page, isActivity, kvs);
		}

		/**
		 * Replay leaves the page and then destroys it, both at this call's time.
		 */
		public static void easyTraceLeave(String page, boolean isActivity, String... kvs) {
			proxy().call(MethodEnum.EASYTRACE_LEAVE, page, isActivity, kvs);
		}
	}

	public static class Ext {

		/**
		 * Each Ext overload picks a MethodEnum whose suffix is the queued arg count. The D_ forms
		 * omit the page name, so commitEvent(7, a) queues (7, a) as COMMIT_EVENT_D_2.
		 */
		public static void commitEvent(int eventId) {
			proxy().call(MethodEnum.COMMIT_EVENT_D_1, eventId);
		}

		public static void commitEvent(int eventId, Object arg1) {
			proxy().call(MethodEnum.COMMIT_EVENT_D_2, eventId, arg1);
		}

		public static void commitEvent(int eventId, Object arg1, Object arg2) {
			proxy().call(MethodEnum.COMMIT_EVENT_D_3, eventId, arg1, arg2);
		}

		public static void commitEvent(int eventId, Object arg1, Object arg2, Object arg3) {
			proxy().call(MethodEnum.COMMIT_EVENT_D_4, eventId, arg1, arg2, arg3);
		}

		/**
		 * The kvs array lands in slot five here, and in slot six in the pageName form.
		 */
		public static void commitEvent(int eventId, Object arg1, Object arg2, Object arg3, String... kvs) {
			proxy().call(MethodEnum.COMMIT_EVENT_D_5, eventId, arg1, arg2, arg3, kvs);
		}

		public static void commitEvent(String pageName, int eventId) {
			proxy().call(MethodEnum.COMMIT_EVENT_2, pageName, eventId);
		}

		public static void commitEvent(String pageName, int eventId, Object arg1) {
			proxy().call(MethodEnum.COMMIT_EVENT_3, pageName, eventId, arg1);
		}

		public static void commitEvent(String pageName, int eventId, Object arg1, Object arg2) {
			proxy().call(MethodEnum.COMMIT_EVENT_4, pageName, eventId, arg1, arg2);
		}

		public static void commitEvent(String pageName, int eventId, Object arg1, Object arg2, Object arg3) {
			proxy().call(MethodEnum.COMMIT_EVENT_5, pageName, eventId, arg1, arg2, arg3);
		}

		public static void commitEvent(String pageName, int eventId, Object arg1, Object arg2, Object arg3, String... kvs) {
			proxy().call(MethodEnum.COMMIT_EVENT_6, pageName, eventId, arg1, arg2, arg3, kvs);
		}

		/**
		 * A custom event: 19999 under "Page_Extend".
		 */
		public static void commitEvent(String eventId, Properties properties) {
			proxy().call(MethodEnum.COMMIT_EVENT, eventId, properties);
		}

		/**
		 * Begin and end are queued separately, and each replays with its own call time.
		 */
		public static void commitEventBegin(String eventId, Properties properties) {
			proxy().call(MethodEnum.COMMIT_EVENT_BEGIN, eventId, properties);
		}

		public static void commitEventEnd(String eventId, Properties properties) {
			proxy().call(MethodEnum.COMMIT_EVENT_END, eventId, properties);
		}

		public static void pushArrive(String pushCategoryName) {
			proxy().call(MethodEnum.PUSH_ARRIVE, pushCategoryName);
		}

		public static void pushDisplay(String pushCategoryName) {
			proxy().call(MethodEnum.PUSH_DISPLAY, pushCategoryName);
		}

		public static void pushView(String pushCategoryName) {
			proxy().call(MethodEnum.PUSH_VIEW, pushCategoryName);
		}

		public static void searchKeyword(String keywordCategory, String keyword) {
			proxy().call(MethodEnum.SEARCH_KEYWORD, keywordCategory, keyword);
		}

		public static void weiboShare(String weiboType, String shareContent) {
			proxy().call(MethodEnum.WEIBO_SHARE, weiboType, shareContent);
		}
	}

	public static class Network {

		/**
		 * The longs are boxed to Long and the boolean to Boolean; replay casts each back by slot.
		 */
		public static void download(String category, String itemId, long size, long timeConsumed, boolean isContinue) {
			proxy().call(MethodEnum.DOWNLOAD_5, category, itemId, size, timeConsumed, isContinue);
		}

		public static void download(String category, String itemId, long size, long timeConsumed,
				String startDate, String finishDate, boolean isContinue) {
			// Seven args fill every slot that call keeps; an eighth would be dropped.
			proxy().call(MethodEnum.DOWNLOAD_7, category, itemId, size, timeConsumed, startDate, finishDate, isContinue);
		}
	}

	/**
	 * Crash handling; each call acts at once, but onCaughException, which is queued.
	 */
	public static class CrashHandler {

		public interface OnCrashCaughtListener {
			void OnCrashCaught();
		}

		public interface OnDaemonThreadCrashCaughtListener {
			void OnDaemonThreadCrashCaught(Thread thread);
		}

		public static void turnOff() {
			proxy().getEventRecorder().turnOff();
		}

		public static void turnOn() {
			proxy().getEventRecorder().turnOn();
		}

		public static void disableEffect() {
			proxy().getEventRecorder().disableEffect();
		}

		public static void enableEffectMode() {
			proxy().getEventRecorder().enableEffectMode();
		}

		public static void withRestart(android.app.Activity mainActivityForRestart, int howLongAppRestart, int howManyTimes) {
			proxy().getEventRecorder().enableRestart(mainActivityForRestart, howLongAppRestart, howManyTimes);
		}

		public static void setToastStyle(int howLongToastShow, String toastString) {
			proxy().getEventRecorder().setToastStyle(howLongToastShow, toastString);
		}

		public static void setOnCrashCaughtListener(OnCrashCaughtListener listener) {
			proxy().getEventRecorder().setOnCrashCaughtListener(listener);
		}

		public static void setOnDaemonThreadCrashCaughtListener(OnDaemonThreadCrashCaughtListener listener) {
			proxy().getEventRecorder().setOnDaemonCrashCaughtListener(listener);
		}

		/**
		 * The named form registers for one thread name, and removeDaemonThreadCrashCaughtListener
		 * undoes it.
		 */
		public static void setOnDaemonThreadCrashCaughtListener(String threadName, OnDaemonThreadCrashCaughtListener listener) {
			proxy().getEventRecorder().setOnDaemonCrashCaughtListener(threadName, listener);
		}

		public static void removeDaemonThreadCrashCaughtListener(String threadName) {
			proxy().getEventRecorder().removeDaemonCrashCaughtListener(threadName);
		}

		public static void setContinueWhenDaemonThreadUncaughException() {
			proxy().getEventRecorder().setContinueWhenDaemonThreadUncaughException();
		}

		public static void onCaughException(Throwable ex) {
			// Queued with the throwable in slot one; replay passes no time for it.
			proxy().onCaughException(ex);
		}
	}

	public static class EasyTrace {

		/**
		 * Returns the static engine as it is, which is null before setEnvironment.
		 */
		public static StatisticEngine getUserTrackRuntime() {
			return engine;
		}
	}
}
