/*
 * Runs usage tracking for an app: it sets up the native trace store and runtime info, turns page
 * lifecycle calls, control clicks and ad-hoc calls into numbered events, and tears everything down
 * on exit. Every event path ends in the six-argument commitEvent. That method normalizes the page
 * name and arguments, adds kept key values, and hands a pooled EventItem to EventDispatcher,
 * dropping everything while enabled is false. The singletons RuntimeInfo, PageManager and
 * PageTrafficTracker hold the current page, control name and background flags that link successive
 * enter, leave and control calls. init must run after a context and app key are set; each init
 * adds an exit lock, and only the uninit that removes the last lock unloads the library and starts
 * the upload service.
 */
package com.taobao.statistic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.taobao.statistic.internal.client.InternalClient;
import com.taobao.statistic.library.LibraryManager;
import com.taobao.statistic.library.Logger;
import com.taobao.statistic.library.connection.ConnectionChangeReceiver;
import com.taobao.statistic.library.traffic.PageTrafficTracker;
import com.taobao.statistic.library.traffic.TrafficEntry;
import com.taobao.statistic.util.ActivityUtil;
import com.taobao.statistic.util.FileUtil;
import com.taobao.statistic.util.NetworkUtil;
import com.taobao.statistic.util.PhoneInfoUtil;
import com.taobao.statistic.util.ServiceUtil;
import com.taobao.statistic.util.StringUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One engine per init/uninit cycle, reached through getInstance; the final uninit drops the
 * instance so the next cycle starts from fresh field values.
 */
class StatisticEngine {

	/**
	 * Set only after NDKIIPLayer.java_side_init succeeds in init; while false, setEnable cannot
	 * turn the engine on and uninit skips the whole teardown.
	 */
	private boolean libraryLoaded = false;

	/**
	 * Created lazily by getInstance under instanceLock and set back to null by the last uninit.
	 */
	private static StatisticEngine instance = null;
	private static ReentrantLock instanceLock = new ReentrantLock();

	/**
	 * Gates the PerfActivity timing line that commitPageEnter logs.
	 */
	private boolean perfLogEnabled = true;
	/**
	 * Cleared by disableUploadService; startUploadService requests no service while it is false.
	 */
	private boolean uploadEnabled = true;

	/**
	 * Assigned near the end of a successful init and handed to SessionRegistry.
	 */
	private SessionManager sessionManager = null;

	/**
	 * Set by init even when the library fails to load, and cleared by the last uninit. setKey,
	 * turnLog and turnDebug act only while it is false, and a repeated init while it is true only
	 * adds an exit lock.
	 */
	private boolean initFinished = false;

	// 统计引擎状态。
	// true:引擎初始化成功，引擎开启。
	// false:引擎没有开启,或者统计库加载失败。
	private boolean enabled = false;

	// 判断广播监听器是否被注册
	private boolean receiverRegistered = false;

	// 网络广播监听器
	private ConnectionChangeReceiver connectionReceiver = null;

	// 默认的缓存文件名
	private String tracesFilename = "resource.config";

	// 退出锁计数
	private int exitLockCount = 0;

	// 标记初始化事件是否已经上报
	private boolean initCommitted = false;

	// 用于流量统计
	private int uid = 0;

	/**
	 * Works with lastPageClassName: enterWebPage clears it on the first URL seen, and
	 * commitPageLeave sets it again after emitting 4006 when a different class leaves.
	 */
	private boolean firstPageVisit = true;

	private String lastPageClassName = "";

	/**
	 * True while init-page event 1009 is still owed. commitPageEnter emits 1009 before handling
	 * the page and clears the flag; uninit sets it again after emitting 1010.
	 */
	private boolean pageInitPending = false;

	/**
	 * Formats only the hour, minute and second stamp of the PerfActivity log line.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Class most recently passed to bindPageName; commitPageEnter blanks it when a different class
	 * is entered.
	 */
	private String currentClassName = "";

	/**
	 * Exit locks count init calls not yet matched by uninit, so several components can share one
	 * engine; every change happens under the engine's monitor.
	 */
	void addExitLock() {
		synchronized (this) {
			exitLockCount++;
			LogUtil.info("addAExitLock", "" + exitLockCount);
		}
	}

	void removeExitLock() {
		synchronized (this) {
			exitLockCount--;
			LogUtil.info("removeAExitLock", "" + exitLockCount);
		}
	}

	/**
	 * uninit reads this after removing its own lock; a result above zero means another caller
	 * still needs the engine.
	 */
	int getExitLockCount() {
		synchronized (this) {
			LogUtil.info("getExitLockMount", "" + exitLockCount);
			return exitLockCount;
		}
	}

	boolean isEnabled() {
		return this.enabled;
	}

	static StatisticEngine getInstance() {
		if (instance == null) {
			try {
				instanceLock.lock();
				if (instance == null) {
					instance = new StatisticEngine();
				}
			} finally {
				instanceLock.unlock();
			}

		}
		return instance;
	}

	/**
	 * Enabling is refused while the native library is not loaded, so setEnable(true) before a
	 * successful init still leaves enabled false; setEnabled below writes the flag without that
	 * check.
	 */
	void setEnable(boolean enable) {
		if (!libraryLoaded) {
			LogUtil.info("TBStatistic-setEnable", "So Library doesn't exists!");
			this.enabled = false;
			return;
		}

		this.enabled = enable;
	}

	void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	/**
	 * Returns false and records nothing while disabled. userNick must not be null because equals
	 * is called on it.
	 */
	boolean updateUserAccount(String userNick) {
		if (this.enabled) {
			String oldUserNick = RuntimeInfo.getInstance().getUsernick();
			if (!userNick.equals(oldUserNick)) {
				// An empty or "-" nick is a logout and sends 1008 for the old nick. For a change
				// from "alice" to "bob", 1008 goes out for alice and then 1007 for bob; from "-"
				// to "bob", only 1007 is sent.
				if (StringUtil.isEmpty(userNick) || userNick.equals("-")) {
					this.commitEvent(
							"Page_UserTrack",
							1008, oldUserNick);
				} else {
					if (!StringUtil.isEmpty(oldUserNick)
							&& !oldUserNick.equals("-")) {
						this.commitEvent(
								"Page_UserTrack",
								1008, oldUserNick);
					}

					this.commitEvent(
							"Page_UserTrack",
							1007, userNick);
				}
			}
			// The nick is stored even when it is unchanged.
			PageManager.getInstance().setUserNick(userNick);
			return true;
		}
		return false;
	}

	/**
	 * Hands the buffered traces to TraceFlusher with false; uninit alone passes true, and only for
	 * the last lock.
	 */
	void flush() {
		if (libraryLoaded && enabled) {

			LogUtil.info("TBStatistic", "Flush");
			TraceFlusher.getInstance().flush(false);
		}
	}

	/**
	 * These overloads fill the missing arguments with null and delegate to the six-argument form,
	 * where null arguments become "-".
	 */
	void commitEvent(String pageName, int eventID) {
		this.commitEvent(pageName, eventID, null);
	}

	void commitEvent(String pageName, int eventID, Object arg) {
		this.commitEvent(pageName, eventID, arg, null);
	}

	void commitEvent(String pageName, int eventID, Object arg1, Object arg2) {
		this.commitEvent(pageName, eventID, arg1, arg2, null);
	}

	void commitEvent(String pageName, int eventID, Object arg1, Object arg2,
			Object arg3) {
		this.commitEvent(pageName, eventID, arg1, arg2, arg3,(String[]) null);
	}

	void commitEvent(int eventID) {
		this.commitEvent(eventID, null);
	}

	void commitEvent(int eventID, Object arg) {
		this.commitEvent(eventID, arg, null);
	}

	void commitEvent(int eventID, Object arg1, Object arg2) {
		this.commitEvent(eventID, arg1, arg2, null);
	}

	void commitEvent(int eventID, Object arg1, Object arg2, Object arg3) {
		this.commitEvent(eventID, arg1, arg2, arg3,(String[]) null);
	}

	/**
	 * A null page name makes the main commitEvent use the current page.
	 */
	void commitEvent(int eventID, Object arg1, Object arg2, Object arg3,
			final String...kvs) {
		this.commitEvent(null, eventID,
				arg1, arg2, arg3, kvs);
	}

	/**
	 * Applies only before init finishes, so keys cannot be changed on a running engine.
	 */
	void setKey(String appKey,String appSecret) {
		if (!this.initFinished) {
			
			this.setAppKey(appKey);
			RuntimeInfo.getInstance().setAppKey(appKey);
			RuntimeInfo.getInstance().setAppSecret(appSecret);
		}
	}

	/**
	 * Central event path. Every other method that commits an event ends here, and nothing is
	 * recorded while enabled is false.
	 */
	void commitEvent(String pageName, int eventID, Object oarg1,
			Object oarg2, Object oarg3,
			String... kvs) {

		// onStart runs on every debug call, but onComplete runs only where an item is dispatched,
		// so dropped events are measured as started but not completed.
		if (RuntimeInfo.getInstance().isDebug()) {
			PerformanceMonitor.getInstance().onStart();
		}

		if (this.enabled) {
			// Compatible.
			// If page name is not begin with "Page_",then
			// convert the page name to "Page_xxx"
			String page = pageName;

			// A name without the Page_ prefix is treated as a class name. If "com.a.Main" has no
			// bound page, the lookup yields empty or "-", the raw name is kept, and the event is
			// filed under "Page_com.a.Main".
			if (!StringUtil.isEmpty(page) && !page.startsWith("Page_")) {
				page = PageManager.getInstance().getPageNameByClassName(page);
			}
			if (StringUtil.isEmpty(page) || page.equals("-")) {
				page = pageName;
			}

			if (!StringUtil.isEmpty(page)) {
				if (!page.startsWith("Page_")) {
					page = "Page_" + page;
				}
			} else {
				// A null or empty page name falls back to the page most recently entered.
				page = PageManager.getInstance().getCurrentPageName();// The current
				// pageName.
			}

			// Without a usable page the event is dropped; in debug builds the cause is printed and
			// reported through YTS.
			if (StringUtil.isEmpty(page) || page.equals("-")) {
				if (RuntimeInfo.getInstance().isDebug()) {
					Exception e = new Exception(
							"The page's name must be defined.");
					e.printStackTrace();
					YTS.onCaughException(e);
				}

				return;
			}

			// Fix message with wrong types.
			String arg1 = StringUtil.valueOf(oarg1);
			// Each argument is turned into text by StringUtil.valueOf, so a long duration arrives
			// as its digits; empty results are replaced by "-" so every slot holds a value.
			String arg2 = StringUtil.valueOf(oarg2);
			String arg3 = StringUtil.valueOf(oarg3);

			// Fix NULL
			if (StringUtil.isEmpty(arg1)) {
				arg1 = "-";
			}

			if (StringUtil.isEmpty(arg2)) {
				arg2 = "-";
			}

			if (StringUtil.isEmpty(arg3)) {
				arg3 = "-";
			}

			// Operator History
			OperatorHistory.getInstance().recordEvent(page, eventID, arg1, arg2, arg3,kvs);

			// PAGE_CTL events need a control name in arg1.
			if (eventID <= 2200 && eventID >= 2100) {
				// Within 2100..2200, only IDs containing every bit of 2100 (0x834) pass. For
				// example 2101, 2102 and 2103 qualify, while 2104 (0x838) gives 0x830 and takes
				// the plain path below.
				if ((eventID & 0x834) == 2100) {
					// Control events must name the control; without one the event is dropped.
					if (!StringUtil.isEmpty(arg1) && !arg1.equals("-")) {
						// The control name is qualified by its page, e.g. "Button-Buy" on
						// "Page_Home" becomes "Page_Home_Button-Buy".
						arg1 = page + "_" + arg1;
						
						String lastControlName = PageManager.getInstance().getCurrentControlName();
						if (StringUtil.isEmpty(lastControlName)) {
							lastControlName = "-";
						}
						
						String[] keepKeysName = null;
						
						// Kept keys are found by class name: directly for names starting with
						// "com.", or through the current page's class when the caller passed the
						// current page name.
						if(pageName != null){
							if(pageName.startsWith("com.")){
								keepKeysName = PageManager.getInstance().getKeepKeys(pageName);
							}else if(pageName.equals(PageManager.getInstance().getCurrentPageName())){
								keepKeysName = PageManager.getInstance().getKeepKeys(PageManager.getInstance().getCurrentPageClassName());
							}	
							
						}
						
						// Kept values are appended after the caller's pairs; two caller pairs plus
						// one kept value give a three-element array.
						if(keepKeysName != null){
							String [] keepKeysValue = PageManager.getInstance().getKeepValues(keepKeysName);
							if(keepKeysValue != null){
								if(kvs == null)
									kvs = keepKeysValue;
								else{
									String []new_kvs = new String[kvs.length + keepKeysValue.length];
									System.arraycopy(kvs, 0, new_kvs, 0, kvs.length);
									System.arraycopy(keepKeysValue, 0, new_kvs, kvs.length, keepKeysValue.length);
									kvs = new_kvs;
								}
							}
						}
						
						
						// If the pool yields no item, the event is lost after being logged and
						// nothing is retried.
						EventItem eventItem = EventItemPool.getInstance()
								.obtain();

						if (eventItem == null) {
							LogUtil.info("EventItemObjectPool",
									"getItem:null");
							return;
						}
						
						eventItem.set(page, eventID, arg1, arg2,
								arg3,kvs);
						EventDispatcher.getInstance().dispatch(eventItem);
						
						if (RuntimeInfo.getInstance().isDebug()) {
							PerformanceMonitor.getInstance().onComplete();
						}
						
						// Recorded after dispatch; commitPageEnter sends it as arg2 of the next
						// 2001 event, linking the click to the page it opened.
						PageManager.getInstance().setCurrentControlName(arg1);
						return;
						
					} else {
						// In debug builds the missing control name is printed and reported through
						// YTS rather than thrown to the caller.
						if (RuntimeInfo.getInstance().isDebug()) {
							try {
								throw new Exception(
										"You have to set a control name to arg1 for the enventID of PAGE_CTL type.");
							} catch (Exception e) {
								e.printStackTrace();
								YTS.onCaughException(e);
							}
						}

						return;
					}
				}
			}
			
			// Every event outside the control case is dispatched as normalized, without kept keys
			// unless the caller put them in kvs.
			EventItem eventItem = EventItemPool
					.getInstance().obtain();

			if (eventItem == null) {
				LogUtil.info(
						"EventItemObjectPool", "getItem:null");
				return;
			}

			eventItem.set(page, eventID, arg1, arg2, arg3,
					kvs);
			EventDispatcher.getInstance().dispatch(
					eventItem);

			if (RuntimeInfo.getInstance().isDebug()) {
				PerformanceMonitor.getInstance().onComplete();
			}
		}

	}


	/**
	 * Resolves the page bound to the class and records a page enter; an empty class name records
	 * nothing.
	 */
	void commitPageByClass(String className, String... kvs){
		if(!StringUtil.isEmpty(className)){
			String pageName = PageManager.getInstance().getPageNameByClassName(className);
			LogUtil.info("getPageByClassName", pageName);
			
			this.commitPageEnter(className,pageName,kvs);
		}
	}
	
	// ===================Auto Track Method Start===================

	void commitPageEnter(String className, String page,String... kvs) {
		// This runs before the page name is checked, so the owed 1009 is sent even when this page
		// is then rejected.
		if(this.pageInitPending){
			this.commitEvent("Page_UsertrackInitPage",1009);
			this.pageInitPending = false;
		}
		
		// An empty page name stops here before any page state is updated.
		if (StringUtil.isEmpty(page)) {
			LogUtil.notice("TBStatistic", "Page name is unvalid.");
			return;
		}

		if (!page.startsWith("Page_")) {
			page = "Page_" + page;
		}
		
		// With an empty class name no enter event is produced and the current page stays as it
		// was.
		if (!StringUtil.isEmpty(className)) {
			// Leave the previous page unless it is in background or is this page.
			if (!StringUtil.isEmpty(PageManager.getInstance().getCurrentPageName())) {
				String currentPageClassName = PageManager.getInstance()
						.getCurrentPageClassName();

				// The previous page is left only when the app is in the foreground and a different
				// class is entering; re-entering the same class, or returning from background,
				// sends no leave.
				if (!PageManager.getInstance().isInBackground()
						&& !className.equals(currentPageClassName)) {
					this.commitPageLeave(currentPageClassName);
				}
			}

			// When this class is the one PageManager recorded, the referrer is its stored last
			// page; otherwise it is the page being left, or "-" if there is none.
			String oldPage = "";
			// Obtain LastPageName
			if(PageManager.getInstance().getRecordedClassName().equals(className))
			{
				oldPage = PageManager.getInstance().getLastPageName();
			}else
				oldPage = PageManager.getInstance().getCurrentPageName();
			if (StringUtil.isEmpty(oldPage)) {
				oldPage = "-";
			}

			// Obtain Arg2
			String controlName = PageManager.getInstance().getCurrentControlName();
			// The last clicked control, or "Button_SystemBack" after goBack, becomes arg2 of the
			// enter event.
			if (StringUtil.isEmpty(controlName)) {
				controlName = "-";
			}

			// Each timestamp counts only when positive. With a create time of 1000 and now at
			// 1350, arg1 is "350"; a zero leave time leaves arg2 as "-".
			long pageCreateTimestamp = PageManager.getInstance().getPageCreateTimestamp();
			long pageLeaveTimestamp = PageManager.getInstance().getPageLeaveTimestamp();

			if (pageCreateTimestamp > 0
					|| pageLeaveTimestamp > 0) {
				long systemCurrentTimestamp = System
						.currentTimeMillis();

				String createIntervalText = "-";
				String leaveIntervalText = "-";

				if (pageCreateTimestamp > 0) {
					long createInterval = systemCurrentTimestamp
							- pageCreateTimestamp;
					createIntervalText = ""
							+ createInterval;
				}

				if (pageLeaveTimestamp > 0) {
					long leaveInterval = systemCurrentTimestamp
							- pageLeaveTimestamp;
					leaveIntervalText = ""
							+ leaveInterval;
				}

				this.commitEvent(
						page, 2003,
						createIntervalText,
						leaveIntervalText);

				// Logged only when perf logging is on and the runtime reports the ttid as sent.
				if (perfLogEnabled) {
					Date dateNow = new Date(System.currentTimeMillis());
					String dateNowStr = dateFormat.format(dateNow);
					if (RuntimeInfo.getInstance().isTtidSent()) {
						LogUtil.info("PerfActivity", dateNowStr + "|"
								+ className + "|"
								+ leaveIntervalText);
					}
				}
			}

			// Save current pageName.
			PageManager.getInstance().setCurrentPage(className, page);

			// setCurrentPage has already run, so the current page name read below is this page.
			if (!currentClassName.equals(className)) {
				currentClassName = "";
			}

			// Keep keys for this Page
			String[] keepKeysName =  PageManager.getInstance().getKeepKeys(className);
			// This merges kvs with kept values the same way commitEvent does for control events.
			if(keepKeysName != null){
				String [] keepKeysValue = PageManager.getInstance().getKeepValues(keepKeysName);
				if(keepKeysValue !=null){
					if(kvs == null)
						kvs = keepKeysValue;
					else{
						String []new_kvs = new String[kvs.length + keepKeysValue.length];
						System.arraycopy(kvs, 0, new_kvs, 0, kvs.length);
						System.arraycopy(keepKeysValue, 0, new_kvs, kvs.length, keepKeysValue.length);
						kvs = new_kvs;
					}
				}
			}
			
			// A return from background is reported with "Page_Background" as the referrer. If the
			// app does not have exactly one activity, 1009 follows; then the background mark is
			// cleared.
			if (PageManager.getInstance().isBackFromBackground()) {
				this.commitEvent(PageManager.getInstance()
						.getCurrentPageName(), 2001,
						"Page_Background", controlName,null,kvs);

				if (!ActivityUtil.hasOneActivity(RuntimeInfo.getInstance().getContext())) {
					this.commitEvent(PageManager.getInstance().getCurrentPageName(),1009);
				}
				
				PageManager.getInstance().clearBackground();

			} else {

				// Fix Arg1 error.
				this.commitEvent(page, 2001, oldPage,
						controlName,null,kvs);
			}

			// Until the init event has been committed, any background mark is cleared after every
			// enter.
			if (!initCommitted) {
				PageManager.getInstance().clearBackground();
			}
			
		}
	}


	/**
	 * Emits the stay duration (2002) for a page that PageManager confirms it was tracking. When
	 * another app's activity is on top, it also closes out the foreground session and flushes.
	 */
	void commitPageLeave(String className,String... kvs) {
		boolean toBackground = false;
		// 判断应用是否进入后台
		if (RuntimeInfo.getInstance().getContext() != null) {
			// The app counts as going to background when the top activity belongs to another
			// package; with no context or no top activity it does not.
			ComponentName topActivity = ActivityUtil
					.getTopActivity(RuntimeInfo.getInstance()
							.getContext());
			if (topActivity != null) {
				if (topActivity.getPackageName()
						.equals(RuntimeInfo.getInstance()
								.getContext()
								.getPackageName())) {
					toBackground = false;
				} else {
					toBackground = true;
				}
			} else {
				toBackground = false;
			}
		}

		if (!StringUtil.isEmpty(className)) {
			// Nothing is reported unless PageManager accepts the leave for this class.
			if (PageManager.getInstance().leavePage(className)) {

				// After a web page has been visited, leaving a different class sends the 4006 URL
				// event with the last URL, and enterWebPage will use the native page as referrer
				// again.
				if ((!firstPageVisit)&&(!lastPageClassName.equals(className))) {
					firstPageVisit = true;
					String currentPage = PageManager.getInstance()
							.getCurrentPageName();
					String lastRef = PageManager.getInstance().getLastUrl();

					this.commitEvent(
							currentPage, 4006,
							PageManager.getInstance().getCurrentPageName(),
							lastRef);
				}

				// Without a traffic entry every figure stays 0, so the 2002 event carries 0 as
				// total.
				TrafficEntry traffic = PageTrafficTracker.getInstance()
						.getTrafficManager();

				long total = 0;
				
				long mobile_rx = 0;
				
				long mobile_tx = 0;
				
				long wifi_rx = 0;
				
				long wifi_tx = 0;
				
				if (traffic != null) {
					total = traffic.getMobileTotal() + traffic.getWifiTotal();
					mobile_rx = traffic.getMobileRx();
					mobile_tx = traffic.getMobileTx();
					wifi_rx = traffic.getWifiRx();
					wifi_tx = traffic.getWifiTx();

					LogUtil.info("PageTrafficStatistic", String.format(
							"Total:%dB Mobile(Rx:%dB,Tx:%dB) Wifi(Rx:%dB Tx:%dB)",
							total,mobile_rx,mobile_tx,wifi_rx,wifi_tx));
				}


				// A zero or negative duration suppresses the 2002 event.
				long duration = PageManager.getInstance().getPageDuration(className);

				String[] keepKeysName = PageManager.getInstance().getKeepKeys(className);
				if (keepKeysName != null) {
					String[] keepKeysValue = PageManager.getInstance().getKeepValues(keepKeysName);
					if (keepKeysValue != null) {
						if (kvs == null)
							kvs = keepKeysValue;
						else {
							String[] new_kvs = new String[kvs.length
									+ keepKeysValue.length];
							System.arraycopy(kvs, 0, new_kvs, 0, kvs.length);
							System.arraycopy(keepKeysValue, 0, new_kvs,
									kvs.length, keepKeysValue.length);
							kvs = new_kvs;
						}
					}
				}

				// The background case files 2002 under the current page's class name, which
				// commitEvent maps back to a page name, or "-" when there is none.
				if (toBackground) {
					String currentPageClassName = PageManager
							.getInstance().getCurrentPageClassName();

					if (StringUtil.isEmpty(currentPageClassName)) {
						currentPageClassName = "-";
					}
					if (duration > 0)
						this.commitEvent(
								currentPageClassName, 2002, ""
										+ duration, total, "", kvs);// 2002

					// If the app does not have exactly one activity, the foreground time (1010)
					// and the traffic summary (4007) are committed as well.
					if (!ActivityUtil.hasOneActivity(RuntimeInfo.getInstance()
							.getContext())) {
						this.commitEvent(currentPageClassName, 1010, PageManager.getInstance().getForegroundDuration());
						
						this.commitTrafficEvent();
					}
					// The page is marked as background before flushing, so the next
					// commitPageEnter takes the back-from-background branch.
					PageManager.getInstance().markBackground();

					// When application go to background,we call the flush()
					// function
					// immediately.
					this.flush();
				} else {
					// In the foreground case the duration is filed under the class being left.
					if (duration > 0)
						this.commitEvent(
								className, 2002, "" + duration,
								total, "", kvs);// 2002
				}

			}
		}
	}


	/**
	 * Emits 2004 with the page's finish duration. The duration is read before finishPage, and the
	 * event is sent only for a bound page that finishPage accepts and whose duration is positive.
	 */
	void commitPageFinish(String className,String... kvs) {
		// Find pageName by class name.
		String pageName = PageManager.getInstance().getPageNameByClassName(className);
		
		long pageFinishDuration = PageManager.getInstance().getPageFinishDuration(className);

		if (!StringUtil.isEmpty(pageName)) {

			if (PageManager.getInstance().finishPage(className)) {
				if (pageFinishDuration > 0)
					this.commitEvent(pageName,2004, "" + pageFinishDuration, "", "", kvs);
			}

		}
	}

	/**
	 * Stores the page name with the Page_ prefix; an empty name is passed on unchanged. The
	 * traffic tracker is refreshed for the newly bound page.
	 */
	void bindPageName(String className, String page) {
		if (!StringUtil.isEmpty(page) && !page.startsWith("Page_")) {
			page = "Page_" + page;
		}
		PageManager.getInstance().bindPageName(className, page);
		PageTrafficTracker.getInstance().refresh();
		
		currentClassName = className;
	}

	// ===================Auto Track Method End===================
	void setChannel(String channel) {
		// A channel with "@" after its first character is a ttid: "abc@1" stores "abc@1" as ttid
		// and "abc" as channel. When "@" is missing or comes first, the whole string is the
		// channel.
		if (!StringUtil.isEmpty(channel)) {
			int atPos = channel.indexOf("@");
			if (atPos > 0) {
				// 带TTID初始化
				RuntimeInfo.getInstance().setTtid(channel);
				RuntimeInfo.getInstance().setChannel(channel.substring(0, atPos));
				LogUtil.info("setChannel", channel.substring(0, atPos));
			} else {
				// 普通初始化
				RuntimeInfo.getInstance().setChannel(channel);
				LogUtil.info("setChannel", channel);
			}
		}
	}

	/**
	 * Empty keys are ignored and the previous key is kept.
	 */
	void setAppKey(String appKey) {
		if (!StringUtil.isEmpty(appKey)) {
			RuntimeInfo.getInstance().setAppKey(appKey);
			LogUtil.info("setAppkey", appKey);
		}
	}

	/**
	 * Log and debug switches apply only before init finishes.
	 */
	void turnLog() {
		if (!this.initFinished) {
			LogUtil.setLogEnabled(true);
		}
	}

	void turnDebug() {
		if (!this.initFinished) {
			RuntimeInfo.getInstance().setDebug(true);
			this.turnLog();
			LogUtil.setDebug(true);
		}
	}

	/**
	 * Sets SessionManager's global upload-disabled flag and also stops this engine from starting
	 * the upload service in uninit.
	 */
	void disableUpload() {
		SessionManager.setUploadDisabled(true);
		LogUtil.notice("upload", "disabled");

		disableUploadService();
	}

	void disableUploadService() {
		this.uploadEnabled = false;
		LogUtil.notice("uploadService", "disabled");
	}

	/**
	 * Returns the stored count before incrementing it, so the first start ever returns 0 and later
	 * starts return 1, 2 and so on; a null context returns -1 and stores nothing.
	 */
	private int countStart(Context context) {
		if (context != null) {
			SharedPreferences storage = context
					.getSharedPreferences("usertrackstartedcount", Context.MODE_PRIVATE);
			int startCount = storage.getInt("usertrackstartedcount", 0);
			SharedPreferences.Editor editor = storage.edit();
			editor.putInt("usertrackstartedcount", startCount + 1);
			editor.commit();
			return startCount;
		} else
			return -1;
	}

	/**
	 * Only installs the crash handler while the engine is enabled; calling it before init has no
	 * effect.
	 */
	void enableCrashHandler(Activity mainActivityForRestart,
			TBS.OnCrashCaughtListener listener,
			int howLongToastShow,
			int howLongAppRestart, String toastString,
			int howManyTimes) {
		if (this.enabled) {
			CrashHandler
					.getInstance()
					.init(RuntimeInfo.getInstance()
							.getContext(),
							mainActivityForRestart,
							howLongToastShow,
							howLongAppRestart, toastString,
							howManyTimes)
					.setOnCrashCaughtListener(listener);
			LogUtil.notice("TurnCrashHandler", "On");
		}
	}

	/**
	 * The extra strings travel as key-value pairs, so one call records 4008 with itemId, size and
	 * time plus kvs ["continue=true", "category=..."].
	 */
	void download(String category, String itemId, long size,
			long timeConsumer, boolean isContinue) {
		this
				.commitEvent("Page_UserTrack", 4008,
						itemId,
						size,
						timeConsumer,
						"continue=" + isContinue,
						"category=" + category);
	}

	void download(String category, String itemId, long size,
			long timeConsumer, String start,
			String finish, boolean isContinue) {
		this
				.commitEvent("Page_UserTrack", 4008,
						itemId,
						size,
						timeConsumer,
						"start=" + start,
						"finish=" + finish,
						"continue=" + isContinue,
						"category=" + category);
	}

	/**
	 * Must be set before init, which hands the name to NDKIIPLayer.Init; startUploadService also
	 * passes it to the service. An invalid name keeps the previous one and is reported in debug
	 * builds.
	 */
	void setSaveTracesFilename(String filename) {
		if (!StringUtil.isEmpty(filename)
				&& FileUtil.isValidFileName(filename)) {
			tracesFilename = filename;
		} else {
			if (RuntimeInfo.getInstance().isDebug()) {
				try {
					throw new Exception("Invalid file name.");
				} catch (Exception e) {
					e.printStackTrace();
					YTS.onCaughException(e);
				}

			}
		}
	}

	/**
	 * Makes the next page enter report "Button_SystemBack" as the control that led there.
	 */
	void goBack() {
		PageManager.getInstance().setCurrentControlName("Button_SystemBack");
	}

	void trackControl(String classNameOrPageName,
			String control, String controlName, boolean NULL) {
		trackControl(classNameOrPageName, control, controlName,
				false, (String[]) null);
	}

	/**
	 * The name is joined as control + "-" + name, e.g. "Button" and "Buy" give "Button-Buy". An
	 * empty name stays empty, so commitEvent drops the 2101 event.
	 */
	void trackControl(String classNameOrPageName,
			String control, String controlName, boolean NULL,
			final String... kvs) {
		if (!StringUtil.isEmpty(controlName))
			controlName = control + "-" + controlName;

		this.commitEvent(classNameOrPageName,
				2101, controlName, null, null, kvs);// 2101
	}

	/**
	 * These overloads use the current page.
	 */
	void trackControl(String control, String controlName, boolean NULL) {
		trackControl(control, controlName, false, (String[]) null);
	}

	void trackControl(String control, String controlName, boolean NULL,
			final String... kvs) {
		if (!StringUtil.isEmpty(controlName))
			controlName = control + "-" + controlName;

		this.commitEvent(PageManager.getInstance().getCurrentPageName(), 2101, controlName, null, null, kvs);
	}

	/**
	 * Same joining as trackControl, but with event 2103; it is in the control range, so the
	 * page-qualified name also becomes the current control.
	 */
	void trackControlSecondary(String classNameOrPageName,
			String control, String controlName, boolean NULL) {
		trackControlSecondary(classNameOrPageName, control, controlName,
				false, (String[]) null);
	}

	void trackControlSecondary(String classNameOrPageName,
			String control, String controlName, boolean NULL,
			final String... kvs) {
		if (!StringUtil.isEmpty(controlName))
			controlName = control + "-" + controlName;

		this.commitEvent(classNameOrPageName,
				2103, controlName, null, null, kvs);// 2103
	}

	void trackControlSecondary(String control, String controlName, boolean NULL) {
		trackControlSecondary(control, controlName, false, (String[]) null);
	}

	void trackControlSecondary(String control, String controlName, boolean NULL,
			final String... kvs) {
		if (!StringUtil.isEmpty(controlName))
			controlName = control + "-" + controlName;

		this.commitEvent(PageManager.getInstance().getCurrentPageName(), 2103, controlName, null, null, kvs);
	}

	void trackItemSelected(String classNameOrPageName,
			String control, String controlName, int selectedIndex, boolean NULL) {
		trackItemSelected(classNameOrPageName, control, controlName, selectedIndex,
				false, (String[]) null);
	}

	/**
	 * The selected index travels as arg3 text, e.g. 3 becomes "3", alongside the qualified name in
	 * arg1.
	 */
	void trackItemSelected(String classNameOrPageName,
			String control, String controlName, int selectedIndex, boolean NULL,
			final String... kvs) {
		if (!StringUtil.isEmpty(controlName))
			controlName = control + "-" + controlName;

		this.commitEvent(classNameOrPageName,
				2102, controlName, null, "" + selectedIndex, kvs);// 2102
	}

	void trackItemSelected(String control, String controlName, int selectedIndex, boolean NULL) {
		trackItemSelected(control, controlName, selectedIndex, false, (String[]) null);
	}

	void trackItemSelected(String control, String controlName,
			int selectedIndex, boolean NULL, final String... kvs) {
		if (!StringUtil.isEmpty(controlName))
			controlName = control + "-" + controlName;

		this.commitEvent(PageManager.getInstance().getCurrentPageName(), 2102, controlName, null, "" + selectedIndex, kvs);
	}

	/**
	 * Push and search events are filed under "Page_UserTrack"; an empty category sends nothing.
	 */
	void pushArrive(String pushCategoryName) {
		if (!StringUtil.isEmpty(pushCategoryName))
			this.commitEvent("Page_UserTrack",
					4002, pushCategoryName);
	}

	void pushDisplay(String pushCategoryName) {
		if (!StringUtil.isEmpty(pushCategoryName))
			this.commitEvent("Page_UserTrack",
					4003, pushCategoryName);
	}

	void pushView(String pushCategoryName) {
		if (!StringUtil.isEmpty(pushCategoryName))
			this.commitEvent("Page_UserTrack",
					4004, pushCategoryName);
	}

	/**
	 * An empty keyword is recorded as "Empty"; others are URL-encoded, so "red shoes" is sent as
	 * "red+shoes".
	 */
	void searchKeyword(String keywordCategory, String keyword) {
		if (StringUtil.isEmpty(keyword))
			keyword = "Empty";
		this.commitEvent("Page_UserTrack",
				4005, keywordCategory,
				URLEncoder.encode(keyword));
	}

	/**
	 * Forwards the throwable only when a crash handler instance exists.
	 */
	void onCaughException(Throwable ex) {
		if (CrashHandler.getInstance() != null) {
			CrashHandler.getInstance().onCaughException(ex);
		}
	}

	/**
	 * Empty content sends nothing; otherwise the content is URL-encoded into arg2.
	 */
	void weiboShare(String weiboType, String shareContent) {
		if (!StringUtil.isEmpty(shareContent)) {
			this.commitEvent("Page_UserTrack",
					5001, weiboType,
					URLEncoder.encode(shareContent));
		}
	}

	void userRegister(String userNick) {
		this.commitEvent("Page_UserTrack",
				1006, userNick);
	}

	/**
	 * Returns null without a context.
	 */
	String[] getNetworkType() {
		if (RuntimeInfo.getInstance().getContext() != null) {
			return NetworkUtil.getNetworkType(RuntimeInfo
					.getInstance().getContext());
		}
		return null;
	}
	
	/**
	 * Kept keys registered here are appended by commitPageEnter, commitPageLeave and control
	 * events for that class.
	 */
	void keepKvs(String classname, String... keys){
		PageManager.getInstance().keepKeys(classname, keys);
	}

	void unKeepKvs(String classname, String... keys){
		PageManager.getInstance().unkeepKeys(classname, keys);
	}

	/**
	 * Passes a null page, so 20003 is filed under the current page; the ID is outside the control
	 * range.
	 */
	void PageContentChange(Object arg1, Object arg2, Object arg3, String... kvs) {
		this.commitEvent( 20003, arg1, arg2, arg3, kvs);
	}

	/**
	 * Repeating the last URL records nothing. The first URL after a native page uses that page's
	 * name as referrer and remembers its class; later URLs use the previous URL.
	 */
	void enterWebPage(String url) {
		if (!StringUtil.isEmpty(url) && !url.equals(PageManager.getInstance().getLastUrl())) {
			String lastRef = "";
			String lastPage = PageManager.getInstance().getCurrentPageName();
			
			if(this.firstPageVisit){
				lastRef = PageManager.getInstance().getLastPageName();
				this.lastPageClassName = PageManager.getInstance().getLastPageClassName();
				this.firstPageVisit = false;
			}else{
				lastRef = PageManager.getInstance().getLastUrl();
			}
			
			PageManager.getInstance().setLastUrl(url);

			this.commitEvent( lastPage, 4006, url, lastRef);
		}

	}
	
	/**
	 * Delegates to TraceFlusher; the engine keeps no state for it.
	 */
	void turnOffLogFriendly(){
		TraceFlusher.getInstance().turnOffLogFriendly();
	}
	
	/**
	 * The context must be set before init, which returns 1 without it.
	 */
	void setGlobalContext(Context globalContext){
		RuntimeInfo.getInstance().setContext(globalContext);
	}
	
	/**
	 * Marks the runtime as an internal client when the YTS class can be loaded; a missing class is
	 * reported and yields false.
	 */
	private boolean checkInternalClient(){
		try {
			Class clientClass = Class.forName("com.taobao.statistic.YTS");
			
			if(clientClass != null){
				RuntimeInfo.getInstance().setInternalClient();
				LogUtil.info("RuntimeInfo", "IsInternalClient=True");
				return true;
			}else{
				return false;
			}
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			YTS.onCaughException(e);
			return false;
		}
	}
	
	
	/**
	 * Returns, and passes to the listener, 0 on success, 1 for a missing context, 2 for an invalid
	 * app key, and 3 when the traces filename is empty or the native layer fails. Only code 3
	 * marks init as finished.
	 */
	synchronized int init(TBS.OnInitFinishListener onInitFinish) {
		
		if (!this.initFinished) {
			if (RuntimeInfo.getInstance().getContext() == null) {
				LogUtil.error("Context", "is null");
				if (onInitFinish != null) {
					onInitFinish.onFinish(1);
				}

				LogUtil.notice("Error",
						"传递给TBS.init或TBS.syncInit的Context为空[解决方法:传递Application的Context给Init或SyncInit]");
				
				return 1;
			}

			// checkAppKey has already notified the listener with 2.
			if (!this.checkAppKey(onInitFinish)) {
				return 2;
			}
			
			// The "usertrack_depository" preferences are wiped on every fresh init.
			SharedPreferences preferences = RuntimeInfo.getInstance()
					.getContext()
					.getSharedPreferences("usertrack_depository",
							Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.clear();
					editor.commit();
				}
			}

			// Any upload service still running from an earlier session is stopped before the trace
			// store is reopened.
			this.stopUploadService();

			// On failure the engine stays disabled but initFinished becomes true, so later init
			// calls take the repeat branch and report 0 without a loaded library.
			if (StringUtil.isEmpty(tracesFilename)
					|| !NDKIIPLayer.java_side_init(RuntimeInfo
							.getInstance().getContext())) {
				this.libraryLoaded = false;
				this.setEnable(false);
				this.initFinished = true;

				if (onInitFinish != null) {
					onInitFinish.onFinish(3);
				}
				return 3;
			} else {
				LibraryManager
						.getInstance().init(
								RuntimeInfo.getInstance()
										.getContext());

				// Put AppKey
				RuntimeInfo.getInstance().setAppKey(
						RuntimeInfo.getInstance().getAppKey());
				// Values set before init are applied again through their setters now that the
				// library manager is initialized.
				RuntimeInfo.getInstance().setAppSecret(
						RuntimeInfo.getInstance().getAppSecret());
				RuntimeInfo.getInstance().setTtid(
						RuntimeInfo.getInstance().getTtid());
				RuntimeInfo.getInstance().setChannel(
						RuntimeInfo.getInstance().getChannel());

		
				// IMSI and IMEI are read once per init and stored in runtime storage.
				RuntimeInfo.getInstance().getStorage()
						.setImsi(PhoneInfoUtil.getImsi(RuntimeInfo.getInstance().getContext()));
				RuntimeInfo.getInstance().getStorage()
						.setImei(PhoneInfoUtil.getImei(RuntimeInfo.getInstance().getContext()));

				if (this.checkInternalClient()) {
					InternalClient.init();
				}
				
				// With exactly one activity, 1009 is deferred to the first commitPageEnter;
				// otherwise it is sent right after the init event below.
				this.pageInitPending = ActivityUtil.hasOneActivity(RuntimeInfo.getInstance().getContext());
				
				LogUtil.info("Traces filename.", tracesFilename);
				NDKIIPLayer.Init(2048, 10240,RuntimeInfo.getInstance().getContext().getPackageName() ,tracesFilename);
				this.libraryLoaded = true;
				// libraryLoaded must be true before setEnable(true), because setEnable refuses
				// while the library is unloaded.
				this.setEnable(true);

				this.registerConnectionReceiver(RuntimeInfo.getInstance()
						.getContext());

				// Get network timestamp.
				TimestampSync.getInstance().setTraceConfig(TraceConfig.getInstance());

				// 同步获取 NTP 网络时间戳。
				TimestampSync.getInstance().sync();

				// PageManager and the session objects are set up before initFinished and the first
				// commits, so those events see initialized page state.
				PageManager.getInstance().init(RuntimeInfo.getInstance().getContext());

				// 初始化SessionManager
				this.sessionManager = SessionManager.getInstance();

				SessionRegistry.getInstance().setSessionManager(this.sessionManager);

				this.initFinished = true;

				this.commitInitEvent();

				if(!ActivityUtil.hasOneActivity(RuntimeInfo.getInstance().getContext())) this.commitEvent("Page_UsertrackInitPage",1009);
				
				if (onInitFinish != null) {
					onInitFinish.onFinish(0);
				}

				// force enable tracelog
				TraceConfig.getInstance().enableTraceLog();

				// A successful init takes one exit lock; the matching uninit gives it back.
				this.addExitLock();

				PerformanceMonitor.setTraceSize(
						NDKIIPLayer.GetTracePackageSize());

				return 0;// 0: 初始化成功.
			}
		} else {
			// A repeat init only takes another lock, re-commits the init event if an uninit has
			// reset it, and reports success.
			this.addExitLock();

			this.commitInitEvent();

			if (onInitFinish != null) {
				onInitFinish.onFinish(0);
			}

			return 0;
		}
	}


	/**
	 * The running check names the upload service class by string, and stopping targets the Yolanda
	 * class.
	 */
	private void stopUploadService() {
		boolean serviceRunning = ServiceUtil.isServiceRunning(RuntimeInfo
				.getInstance().getContext(),
				"com.taobao.statistic.UploadService");

		if (serviceRunning) {
			RuntimeInfo.getInstance()
					.getContext()
					.stopService(
							new Intent(
									RuntimeInfo.getInstance()
											.getContext(),
									Yolanda.class));
		}
	}

	/**
	 * An empty or "-" key fails, notifies the listener with 2, and in debug builds reports the
	 * problem through YTS.
	 */
	private boolean checkAppKey(TBS.OnInitFinishListener onInitFinish) {
		String appKey = RuntimeInfo.getInstance().getAppKey();

		if (StringUtil.isEmpty(appKey) || appKey.equals("-")) {
			LogUtil.info("TBStatistic", "Appkey is empty!");
			if (RuntimeInfo.getInstance().isDebug()) {

				try {
					throw new Exception(
							"Please use the method setKey to set a valid appkey.");
				} catch (Exception e) {
					e.printStackTrace();
					YTS.onCaughException(e);
				}
			}
			if (onInitFinish != null) {
				onInitFinish.onFinish(2);
			}
			return false;
		}
		return true;
	}

	/**
	 * Registers a single connectivity receiver that notifies PageManager and the traffic tracker;
	 * later calls do nothing while it is registered. The app's uid is given to the traffic tracker
	 * first.
	 */
	private void registerConnectionReceiver(Context context) {
		if (context != null) {
			if (!receiverRegistered) {

				uid = context.getApplicationInfo().uid;
				PageTrafficTracker.getInstance().setUid(uid);
				IntentFilter filter = new IntentFilter(
						"android.net.conn.CONNECTIVITY_CHANGE");
				connectionReceiver = new ConnectionChangeReceiver();
				connectionReceiver
						.addListener(PageManager.getInstance())
						.addListener(
								PageTrafficTracker
										.getInstance());
				connectionReceiver.init(RuntimeInfo
						.getInstance().getContext());
				context.registerReceiver(connectionReceiver, filter);
				receiverRegistered = true;
			}
		}
	}

	/**
	 * Sends 1002 on the first start ever recorded on the device and 1003 on later starts, at most
	 * once until uninit clears initCommitted.
	 */
	private void commitInitEvent() {
		synchronized (this) {
			if (!initCommitted) {
				if (RuntimeInfo.getInstance().getContext() != null) {
					// 记录TBS启动次数
					int startCount = this.countStart(RuntimeInfo.getInstance()
							.getContext());
					if (startCount == 0) {
						this.commitEvent(
								"Page_UsertrackInitPage", 1002);
					} else if (startCount > 0) {
						this.commitEvent(
								"Page_UsertrackInitPage", 1003);
					}
				}
			}
			// The flag is set even without a context, so no init event is sent for this cycle.
			this.initCommitted = true;
		}
	}

	/**
	 * The flag is cleared only when unregistering succeeds; a thrown exception is reported and the
	 * receiver counts as registered.
	 */
	private void unregisterConnectionReceiver(Context context) {
		if (context != null) {
			if (receiverRegistered) {
				if (connectionReceiver != null) {
					try {
						context.unregisterReceiver(connectionReceiver);
						receiverRegistered = false;
						LogUtil.info("TBStatistic",
								"unregisterReceiver");
					} catch (Exception e) {
						YTS.onCaughException(e);
					}

				}
			}
		}
	}

	/**
	 * Every call clears the runtime context, but the engine itself is torn down only after init
	 * finished with the library loaded.
	 */
	synchronized void uninit() {
		// 停止引擎，预处理并开启Service进行传输。

		Logger.info("TBStatistic", "un");

		if (this.initFinished && this.libraryLoaded) {
			this.removeExitLock();
			// Clearing this lets a later init commit the init event again.
			this.initCommitted = false;

			// If no page exit event was sent.
			if(!this.pageInitPending){
				// 1010 is sent only if the pending 1009 was already delivered; setting the flag
				// makes the next page enter send 1009.
				this.commitEvent("Page_UsertrackUninitPage", 1010,""+PageManager.getInstance().getForegroundDuration());
				this.pageInitPending = true;
			}

			try {

				if (CrashHandler.getInstance() != null) {
					CrashHandler.getInstance().flushCrashRecords();
				}

				// The session end (1004) carries the session duration in the current page;
				// failures are reported and do not stop the teardown.
				this.commitEvent(
						PageManager.getInstance().getCurrentPageName(), 1004,
						"" + PageManager.getInstance().getSessionDuration());
			} catch (Exception e) {
				YTS.onCaughException(e);
			}

			// 当前是否有多个Activity存在？
			if (this.getExitLockCount() > 0) {

				// Other lock holders remain, so only traffic is committed, traces are flushed and
				// dispatcher threads are cleared; the library, receiver and singletons stay up.
				this.commitTrafficEvent();

				EventDispatcher.getInstance().stopThread();

				TraceFlusher.getInstance().flush(false);

				if (RuntimeInfo.getInstance().isDebug()) {
					LogUtil.info("PerformanceInfo", "commitEvent:"
							+ PerformanceMonitor.getInstance().getCommitEventInfo());

					LogUtil.info("PerformanceInfo", "Upload:"
							+ PerformanceMonitor.getInstance().getUploadInfo());
				}
				// Clear all the threads.
				EventDispatcher.getInstance().clearThread();

				PerformanceMonitor.getInstance().reset();
				PerformanceMonitor.getInstance().release();

				return;
			}

			// Last activity.

			// Unregister broadcast receiver
			this
					.unregisterConnectionReceiver(RuntimeInfo
							.getInstance().getContext());

			// Disable event dispatch.
			EventDispatcher
					.getInstance()
					.setDispatchEnabled(false);

			// Traffic is committed, the dispatcher thread stopped and traces flushed with true
			// before the native layer is unloaded.
			this.commitTrafficEvent();

			EventDispatcher.getInstance().stopThread();

			TraceFlusher.getInstance().flush(true);

			if (RuntimeInfo.getInstance().isDebug()) {
				LogUtil.info("PerformanceInfo", "commitEvent:"
						+ PerformanceMonitor.getInstance().getCommitEventInfo());

				LogUtil.info("PerformanceInfo",
						"Upload:" + PerformanceMonitor.getInstance().getUploadInfo());
			}

			// The size must be read before Uninit closes the native layer.
			long tracesFileSize = NDKIIPLayer
					.GetTracePackageSize();

			NDKIIPLayer.Uninit();

			// The upload is skipped only when no traces were written and the network time is
			// valid; a 0 size with an invalid time still starts the service.
			if ((tracesFileSize == 0)
					&& TimestampSync.getInstance().isValid()) {
				LogUtil.info("TBStatistic",
						"Skip to start upload service,because the traces file size is equals 0.");

			} else {
				this.startUploadService();
			}

			// Force sync stop.
			TimestampSync.getInstance().stopSync(true);
			// The singletons are reset so the next init rebuilds them from scratch.
			TimestampSync.resetInstance();

			PageManager.getInstance().clear();

			SessionManager.resetInstance();

			TraceFlusher.resetInstance();

			PageTrafficTracker.getInstance().reset();

			if (RuntimeInfo.getInstance().isDebug()) {
				PerformanceMonitor.getInstance().release();
			}

			EventDispatcher.getInstance().reset();

			TraceConfig.getInstance().reset();

			LibraryManager
					.getInstance().reset();

			this.enabled = false;
			this.initFinished = false;
			// Clearing instance makes the next getInstance create a new engine with default
			// fields.
			instance = null;
		}

		RuntimeInfo.getInstance().setContext(null);
		RuntimeInfo.getInstance().reset();
		LogUtil.info("TBStatistic", "uninit success");
	}

	/**
	 * finish() must run before the totals are read so the last interval is counted. With mobile
	 * 300 and wifi 700 the event carries "1000", "300" and "700", plus the four rx/tx pairs.
	 */
	private void commitTrafficEvent() {

		PageTrafficTracker.getInstance().finish();

		long mobileTotal = PageTrafficTracker.getInstance()
				.getMobileTotal();

		long wifiTotal = PageTrafficTracker.getInstance()
				.getWifiTotal();

		long total = mobileTotal + wifiTotal;
		
		long mobile_rx = PageTrafficTracker.getInstance().getMobileRx();
		
		long mobile_tx = PageTrafficTracker.getInstance().getMobileTx();
		
		long wifi_rx = PageTrafficTracker.getInstance().getWifiRx();
		
		long wifi_tx = PageTrafficTracker.getInstance().getWifiTx();
		
		
		this.commitEvent(
				"Page_UsertrackUninitPage", 4007, ""
						+ total, "" + mobileTotal, ""
						+ wifiTotal,
					new String[]{
					"mobile_rx="+mobile_rx,
					"mobile_tx="+mobile_tx,
					"wifi_rx="+wifi_rx,
					"wifi_tx="+wifi_tx
					});

	}

	/**
	 * Returns true only when a service start was requested; nothing is started while uploads are
	 * disabled or without a context.
	 */
	private boolean startUploadService() {

		// 启动服务传输
		if (this.uploadEnabled && RuntimeInfo.getInstance().getContext() != null) {
			// A valid network time starts the service in mode 0 with just the traces filename.
			if (TimestampSync.getInstance().isValid()) {

				// 网络时间戳可用。
				RuntimeInfo.getInstance()
						.getContext()
						.startService(
								new Intent(
										RuntimeInfo.getInstance()
												.getContext(),
										Yolanda.class)
										.putExtra(
												"startservicemode",
												0)
										.putExtra(
												"filename",
												tracesFilename));
				LogUtil.info("TBStatistic",
						"Open upload service.[Get network timestamp success!]");

				return true;
			}

			// Without a valid time, mode 1 also passes the session string and trace constants, and
			// only for a valid session with a non-empty session string.
			ArrayList<String> tracesBuffer = TraceConfig
					.getInstance().getTraceConstants();

			// Check if is timeout session.
			if (tracesBuffer != null && PageManager.getInstance().isSessionValid()) {
				String sessionString = PageManager.getInstance()
						.getSessionString();

				if (!StringUtil
						.isEmpty(sessionString)) {

					// 有缓冲数据存在时创建一个服务。
					Intent intent = new Intent(RuntimeInfo
							.getInstance().getContext(),
							Yolanda.class);
					intent.putExtra(
							"filename", tracesFilename);
					intent.putExtra(
							"sessionstring",
							sessionString);
					intent.putStringArrayListExtra(
							"tracesbuffer",
							tracesBuffer);
					intent.putExtra(
							"startservicemode", 1);
					RuntimeInfo.getInstance().getContext()
							.startService(intent);
					
					return true;
				}
			}
		}

		return false;
	}

}
