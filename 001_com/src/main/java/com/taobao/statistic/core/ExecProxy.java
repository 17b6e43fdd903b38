/*
 * Decouples the public tracking calls from the EventRecorder that records them. call packs each
 * call into an EventParams with seven fixed arg slots, adds it to an AsyncDispatcher and counts it
 * in pending. The dispatcher's thread hands each one to dispatch, which replays it on the recorder
 * by MethodEnum and then uncounts it. awaitReplay and shutdown wait on that count, so it must rise
 * once per queued call and fall once per replay.
 */
package com.taobao.statistic.core;

import com.taobao.statistic.PageType;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.garnevio.android.library.dispatch.AsyncDispatcher;
import org.garnevio.android.library.dispatch.DispatchListener;

/**
 * The queue in front of EventRecorder. Each call is kept as EventParams (its MethodEnum, its args
 * and the time of the call) and replayed on the recorder, with that time first, by the
 * "ObjectDispatchThread" once commitPendingEvents has been called; shutdown replays what is
 * left.
 */
public class ExecProxy implements DispatchListener<EventParams> {

	private EventRecorder recorder = null;
	private AsyncDispatcher<EventParams> dispatcher = null;
	/**
	 * Calls queued and not yet replayed, counting one being replayed.
	 */
	private AtomicInteger pending = new AtomicInteger();
	/**
	 * Set by commitPendingEvents and never cleared here; while it is false, awaitReplay returns at
	 * once, since nothing queued could drain.
	 */
	private volatile boolean dispatching = false;

	public ExecProxy(StatisticEngine engine) {
		recorder = new EventRecorder(engine);
		// Replays go to this proxy's dispatch method, on the dispatcher's thread.
		dispatcher = new AsyncDispatcher<EventParams>(this, false);
	}

	/**
	 * For the calls that act at once (settings, getUtsid).
	 */
	public EventRecorder getEventRecorder() {
		return recorder;
	}

	/**
	 * Queues one call with up to seven args.
	 */
	public void call(MethodEnum method, Object... args) {
		EventParams params = new EventParams();
		params.setMethod(method);
		// Fixed at seven slots: shorter arg lists leave trailing nulls, and longer ones lose
		// everything past the seventh. For itemSelected(page, Button, "Buy", 2, kvs) the slots are
		// page, "Button", "Buy", 2, false, kvs, null.
		Object[] padded = new Object[7];
		if (args != null) {
			System.arraycopy(args, 0, padded, 0, Math.min(args.length, 7));
		}
		params.setArgs(padded[0], padded[1], padded[2], padded[3], padded[4], padded[5], padded[6]);
		// After shutdown the call is dropped silently and not counted, so awaitReplay never waits
		// on it.
		if (!dispatcher.isShutdown()) {
			// Counted before the add, so the replay's decrement cannot run first and leave pending
			// lower than the number of queued calls.
			pending.incrementAndGet();
			dispatcher.add(params);
		}
	}

	public void commitEvent(String pageName, int eventId) {
		call(MethodEnum.COMMIT_EVENT_2, pageName, eventId);
	}

	public void commitEvent(String pageName, int eventId, Object arg1) {
		call(MethodEnum.COMMIT_EVENT_3, pageName, eventId, arg1);
	}

	public void commitEvent(String pageName, int eventId, Object arg1, Object arg2, Object arg3, String... kvs) {
		call(MethodEnum.COMMIT_EVENT_6, pageName, eventId, arg1, arg2, arg3, kvs);
	}

	public void pageStart(String pageKey, PageType type) {
		// The kvs slot is null here, whereas TBS.Page.enter with no kvs queues an empty array; the
		// type is not queued.
		call(MethodEnum.ENTER_PAGE_2, pageKey, null);
	}

	public void pageEnd(String pageKey, PageType type) {
		call(MethodEnum.LEAVE_PAGE, pageKey, null);
	}

	public void pageDestroy(String pageKey, PageType type) {
		call(MethodEnum.DESTROY_PAGE, pageKey, null);
	}

	public void onCaughException(Throwable ex) {
		call(MethodEnum.ON_CAUGH_EXCEPTION, ex);
	}

	public void setEventListener(EventRecorder.OnPageEventListener listener) {
		recorder.setEventListener(listener);
	}

	/**
	 * Lets the queued calls through, from now on.
	 */
	public void commitPendingEvents() {
		dispatching = true;
		dispatcher.setDispatchNow(true);
		dispatcher.wakeUp();
	}

	public void restartDispatchThread() {
		dispatcher.startThread();
	}

	/**
	 * While calls are let through, waits (up to 3 s) until every queued call has been replayed,
	 * with the calls those replays queue (1007 for an account change, say).
	 */
	public void awaitReplay() {
		// The 3 s limit caps how long uninit can block: with 100 calls pending at 50 ms each, it
		// stops waiting after about 60 of them.
		long end = System.currentTimeMillis() + 3000;
		// Skipped on the dispatch thread: pending counts the replay in progress there, so the
		// count could never reach zero and the loop would spin the full 3 s.
		while (dispatching && pending.get() > 0 && System.currentTimeMillis() < end
				&& !"ObjectDispatchThread".equals(Thread.currentThread().getName())) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	/**
	 * Replays what is queued and takes no more calls: awaitReplay, then the dispatcher replays
	 * the rest (up to 3 s more).
	 */
	public void shutdown() {
		awaitReplay();
		dispatcher.shutdown();
	}

	@Override
	public void dispatch(EventParams params) {
		try {
			replay(params);
		} finally {
			// In finally, so a replay that throws, such as a ClassCastException from a mistyped
			// slot, still lowers pending and lets awaitReplay finish.
			pending.decrementAndGet();
		}
	}

	private void replay(EventParams params) {
		// Every recorder call that takes a time gets the time of the original call, not the time
		// of the replay.
		java.util.Date time = params.getTimestamp();
		Object a1 = params.getArg1(), a2 = params.getArg2(), a3 = params.getArg3(), a4 = params.getArg4(),
				a5 = params.getArg5(), a6 = params.getArg6(), a7 = params.getArg7();
		switch (params.getMethod()) {
		case COMMIT_EVENT:
			recorder.commitEvent(time, (String) a1, (Properties) a2);
			break;
		case COMMIT_EVENT_BEGIN:
			recorder.beginEvent(time, (String) a1, (Properties) a2);
			break;
		case COMMIT_EVENT_END:
			recorder.endEvent(time, (String) a1, (Properties) a2);
			break;
		case COMMIT_EVENT_2:
			recorder.commitEvent(time, (String) a1, (Integer) a2);
			break;
		case COMMIT_EVENT_3:
			recorder.commitEvent(time, (String) a1, (Integer) a2, a3);
			break;
		case COMMIT_EVENT_4:
			recorder.commitEvent(time, (String) a1, (Integer) a2, a3, a4);
			break;
		case COMMIT_EVENT_5:
			recorder.commitEvent(time, (String) a1, (Integer) a2, a3, a4, a5);
			break;
		case COMMIT_EVENT_6:
			recorder.commitEvent(time, (String) a1, (Integer) a2, a3, a4, a5, (String[]) a6);
			break;
		case COMMIT_EVENT_D_1:
			recorder.commitEvent(time, (Integer) a1);
			break;
		case COMMIT_EVENT_D_2:
			recorder.commitEvent(time, (Integer) a1, a2);
			break;
		case COMMIT_EVENT_D_3:
			recorder.commitEvent(time, (Integer) a1, a2, a3);
			break;
		case COMMIT_EVENT_D_4:
			recorder.commitEvent(time, (Integer) a1, a2, a3, a4);
			break;
		case COMMIT_EVENT_D_5:
			recorder.commitEvent(time, (Integer) a1, a2, a3, a4, (String[]) a5);
			break;
		case TRADE:
			recorder.commitTrade(time, (String) a1);
			break;
		case UPDATE_USER_ACCOUNT:
			recorder.setUserNick(time, (String) a1);
			break;
		case USER_REGISTER:
			recorder.commitLogin(time, (String) a1);
			break;
		case UPDATE_GPS_INFO:
			recorder.updateGPSInfo(time, (String) a1, (Double) a2, (Double) a3);
			break;
		case CREATE_PAGE:
			recorder.createPage(time, (String) a1, (String) a2);
			break;
		case ENTER_PAGE_2:
			recorder.enterPage(time, (String) a1, (String[]) a2);
			break;
		case ENTER_PAGE_3:
			recorder.enterPage(time, (String) a1, (String) a2, (String[]) a3);
			break;
		case LEAVE_PAGE:
			recorder.leavePage(time, (String) a1, (String[]) a2);
			break;
		case DESTROY_PAGE:
			recorder.destroyPage(time, (String) a1, (String[]) a2);
			break;
		case EASYTRACE_ENTER:
			// The page string serves as both key and name; slot two holds isActivity, which is not
			// read.
			recorder.createPage(time, (String) a1, (String) a1);
			recorder.enterPage(time, (String) a1, (String[]) a3);
			break;
		case EASYTRACE_LEAVE:
			recorder.leavePage(time, (String) a1, (String[]) a3);
			// Destroy gets no kvs; they go to the leave only.
			recorder.destroyPage(time, (String) a1);
			break;
		case UPDATE_SESSION_PROPERTIES:
			// No time is passed, because these recorder methods take none, as with goBack,
			// keepKvs, unKeepKvs, putKvs and exceptions.
			recorder.updatePageProperties((String) a1, (Properties) a2);
			break;
		case GO_BACK:
			recorder.goBack();
			break;
		case DOWNLOAD_5:
			recorder.commitDownload(time, (String) a1, (String) a2, (Long) a3, (Long) a4, (Boolean) a5);
			break;
		case DOWNLOAD_7:
			recorder.commitDownload(time, (String) a1, (String) a2, (Long) a3, (Long) a4, (String) a5, (String) a6, (Boolean) a7);
			break;
		case CTRL_CLICKED_Q_4:
		case CTRL_CLICKED_Q_5:
			// Q_4 and Q_5 share one path. The boolean queued in slot four is not read, a literal
			// false is passed instead, and the kvs come from slot five.
			recorder.commitControlClick(time, (String) a1, (String) a2, (String) a3, false, (String[]) a5);
			break;
		case CTRL_CLICKED_D_3:
		case CTRL_CLICKED_D_4:
			recorder.commitControlClick(time, (String) a1, (String) a2, false, (String[]) a4);
			break;
		case CTRL_LONG_CLICKED_Q_4:
		case CTRL_LONG_CLICKED_Q_5:
			recorder.commitControlChange(time, (String) a1, (String) a2, (String) a3, false, (String[]) a5);
			break;
		case CTRL_LONG_CLICKED_D_3:
		case CTRL_LONG_CLICKED_D_4:
			recorder.commitControlChange(time, (String) a1, (String) a2, false, (String[]) a4);
			break;
		case ITEM_SELECTED_Q_5:
		case ITEM_SELECTED_Q_6:
			// The index comes from slot four as an Integer; the kvs skip the boolean in slot five
			// and come from slot six.
			recorder.commitControlSelect(time, (String) a1, (String) a2, (String) a3, (Integer) a4, false, (String[]) a6);
			break;
		case ITEM_SELECTED_D_4:
		case ITEM_SELECTED_D_5:
			recorder.commitControlSelect(time, (String) a1, (String) a2, (Integer) a3, false, (String[]) a5);
			break;
		case PUSH_ARRIVE:
			recorder.commitPushArrive(time, (String) a1);
			break;
		case PUSH_DISPLAY:
			recorder.commitPushDisplay(time, (String) a1);
			break;
		case PUSH_VIEW:
			recorder.commitPushView(time, (String) a1);
			break;
		case SEARCH_KEYWORD:
			recorder.commitSearchKeyword(time, (String) a1, (String) a2);
			break;
		case WEIBO_SHARE:
			recorder.commitWeiboShare(time, (String) a1, (String) a2);
			break;
		case ON_CAUGH_EXCEPTION:
			recorder.onCaughException((Throwable) a1);
			break;
		case KEEP_KVS:
			recorder.keepKvs((String) a1, (String[]) a2);
			break;
		case UNKEEP_KVS:
			recorder.unKeepKvs((String) a1, (String[]) a2);
			break;
		case PUT_KVS:
			recorder.putKvs((String) a1, a2);
			break;
		default:
			// Enum values with no case, such as FORCE_UPLOAD or H5_EVENT, are only logged and
			// dropped, and the finally in dispatch still lowers pending.
			TBSLog.info(2, "ExecProxy", "Not handled:" + params.getMethod());
			break;
		}
	}
}
