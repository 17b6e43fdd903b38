/*
 * Turns uncaught exceptions into crash events and counts caught ones, with an optional toast and
 * an alarm-based restart. withRestart and setToastStyle set up the restart intent, delays and
 * texts ahead of time; init must then run to install this object as the default handler, keeping
 * the previous one. A crash flows through uncaughtException: the on/off switch, daemon-thread
 * dispatch, reportCrash, TBS.uninit, the crash listener, the toast and wait, the restart alarm and
 * last the previous handler. onCaughException folds caught exceptions into crashRecords keyed by
 * an MD5 of their trace text, and flush commits and clears them. A SharedPreferences flag set on a
 * debug crash makes the next init call flushPending.
 */
package com.taobao.statistic.module.network;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import com.taobao.statistic.TBS;
import com.taobao.statistic.base.RuntimeHolder;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.TBSLog;
import com.taobao.statistic.util.Md5Util;

import java.util.Enumeration;
import java.util.Hashtable;

import org.garnevio.android.utils.StringUtils;

/**
 * 崩溃统计工具类: the engine's crash channel. Once init runs it is the process's uncaught
 * exception handler; a crash of a daemon thread goes to that thread's listener (the engine's
 * callback restarts its dispatch thread). Caught exceptions are counted by their stack key and
 * sent at exit (stopSending).
 */
public class NetworkChannel extends RuntimeHolder implements Thread.UncaughtExceptionHandler 
{
	/**
	 * Set only by init, after the handler is installed; isInitialized reports it.
	 */
	private boolean initialized = false;
	private boolean turnedOn = true;   //turnOff: crashes go to the previous handler alone
	private boolean effectEnabled = true;   //toast, wait and restart
	/**
	 * Set by setContinueWhenDaemonThreadUncaughException and never cleared here; a daemon crash
	 * with no listener then returns without any report.
	 */
	private boolean continueWhenDaemonThreadCrash = false;
	/**
	 * Fallback for daemon threads whose name has no entry in daemonListeners.
	 */
	private TBS.CrashHandler.OnDaemonThreadCrashCaughtListener daemonListener = null;
	/**
	 * Keyed by thread name; a Hashtable takes no null keys or values, which is why the setters
	 * drop nulls.
	 */
	private Hashtable<String, TBS.CrashHandler.OnDaemonThreadCrashCaughtListener> daemonListeners =
			new Hashtable<String, TBS.CrashHandler.OnDaemonThreadCrashCaughtListener>();
	private TBS.CrashHandler.OnCrashCaughtListener crashListener = null;    //崩溃错误监听
	private Context context = null;   //上下文
	/**
	 * Stays 0 until withRestart gets a positive value, and while it is 0 no restart intent is
	 * built.
	 */
	private int maxRestartTimes = 0;   //最大重新启动次数
	/**
	 * Null means no alarm is set on a crash, and the exit text is shown unless a custom text was
	 * given.
	 */
	private PendingIntent restartIntent = null;    //重新启动的PendingIntent
	private int toastDuration = 2000;    //提示时间
	private int restartDelay = 2000;   //重启时间
	private String restartToast = "程序开个小差，正在重新启动";    //提示文字
	private String exitToast = "程序开个小差，正在退出";    //退出提示文字
	private boolean hasCustomToast = false;    //开启自定义提示
	/**
	 * Keyed by the MD5 of the trimmed trace text; filled by onCaughException and emptied by flush.
	 */
	private Hashtable<String, CrashInfo> crashRecords = new Hashtable<String, CrashInfo>();   //记录数组
	/**
	 * The handler in place when init ran; uncaughtException ends by passing the crash to it on
	 * every path except a daemon crash absorbed by a listener or the continue flag.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler = null;   //未捕获异常处理

    /**
     * @功能 构造函数
     */
    public NetworkChannel(StatisticEngine aRuntime) {
    	super(aRuntime);
    	// The engine's context serves the toast, the alarm and the crash switch until init
    	// replaces it.
    	context = aRuntime.getContext();
    }
    
    /**
     * @功能 设置崩溃监听对象
     * @param l_listener
     */
    public void setOnCrashCaughtListener(TBS.CrashHandler.OnCrashCaughtListener l_listener) {
    	
        crashListener = l_listener;
    }

    public void setOnDaemonCrashCaughtListener(String threadName, TBS.CrashHandler.OnDaemonThreadCrashCaughtListener listener) {
        if (threadName != null && listener != null) {
            // A second listener for the same thread name replaces the first.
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

    /**
     * The engine's callback: it restarts the dispatch thread when that thread dies.
     */
    public void setCallback(TBS.CrashHandler.OnDaemonThreadCrashCaughtListener callback) {
        // Registered under this fixed name, so it is used only when the dying daemon thread
        // carries exactly that name.
        setOnDaemonCrashCaughtListener("ObjectDispatchThread", callback);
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

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * At exit: sends the counted exceptions; later crashes go to the previous handler alone, as
     * the engine is gone.
     */
    public void stopSending() {
        flush();
        // Counts are committed before turnOff; from then on uncaughtException skips reporting and
        // only forwards crashes to the previous handler.
        turnOff();
    }

    /**
     * @功能 刷新崩溃记录
     */
    public void flush() {
    	
    	//判断记录不为空
        if (null != crashRecords) {
          // onCaughException's put waits, so no record is added between reading and clearing.
          synchronized (crashRecords) {
        	//获取枚举.
            Enumeration<String> keys = crashRecords.keys(); 
            //遍历Md5来记录.
            if(null!=keys){
            	 // Each record becomes one event whose count is the number of times that trace was
            	 // caught, so three identical catches give one event with count 3.
            	 while (keys.hasMoreElements()) {	          	
                     String key = keys.nextElement();
                     if(!StringUtils.isEmpty(key)){
                     	 CrashInfo ei = crashRecords.get(key);
                     	
                          if (null != ei)
                          {
                          	// Traces that mention the statistic package itself are committed as id
                          	// 6002, all others as 2; reportCrash uses 6001 and 1 the same way for
                          	// uncaught crashes.
                          	if (ei.getMessage() != null && ei.getMessage().contains("com.taobao.statistic")) {																					
									//提交事件
									runtime.getExecProxy().commitEvent(
												"CrashHandler",
												6002,
												key,
												ei.getExceptionName(),
												ei.getCount(),
												"StackTrace=====>" + ei.getMessage(),
												"OperatorHistory=====>" + ei.getOperatorHistory());

								} else {
									//提交事件
									runtime.getExecProxy().commitEvent(
												"CrashHandler",
												2,
												key,
												ei.getExceptionName(),
												ei.getCount(),
												"StackTrace=====>" + ei.getMessage(),
												"OperatorHistory=====>" + ei.getOperatorHistory());
								}
						   }
                     }
                 }
            }
            //清除所有记录
            crashRecords.clear();
          }
        }
    }

    /**
     * @功能 重启设置
     * @param restartActivity
     * @param appRestartInterval
     * @param maxRestartTime
     */
    public void withRestart(Activity restartActivity, int appRestartInterval, int maxRestartTime) {

        //最大重启次数
        if (maxRestartTime>0) {
			// Only a positive value replaces the limit; 0 or less keeps the earlier one.
			maxRestartTimes = maxRestartTime;
		}
        //获取崩溃重启的交互接口对象. 
        // The restart intent counts the restarts: an activity so started gets none after
        // maxRestartTimes of them.
        int restartTimes = null != restartActivity ? restartActivity.getIntent().getIntExtra("usertrackrestarttimes", 0) : 0;
        // Example: with maxRestartTimes 3, an activity launched by the third restart carries count
        // 3, so 3 < 3 fails and no fourth restart intent is made; otherwise the new intent carries
        // the count plus one.
        if (context != null &&null!=restartActivity && restartTimes < maxRestartTimes) {
			// Needs both a context and an activity. It reuses that activity's intent, with its flags.
			restartIntent = PendingIntent.getActivity(
					restartActivity.getBaseContext(), 0, new Intent(
							restartActivity.getIntent()).putExtra("usertrackrestarttimes", restartTimes + 1),
					PendingIntent.FLAG_IMMUTABLE);
		}
        //获取应用重启间隔毫秒.
        if (appRestartInterval>=0) {
			// A delay of 0 is accepted; only a negative value keeps the 2000 ms default or the
			// earlier value.
			restartDelay = appRestartInterval;
		} 
        restartActivity = null;
    }

    /**
     * @功能 提示设置
     * @param toastShowInterval
     * @param restartHintToast
     */
    public void setToastStyle(int toastShowInterval, String restartHintToast) {
        //获取提示停留时间毫秒
        if (toastShowInterval>=0) {
			toastDuration = toastShowInterval;
		}
        //获取是否自定义提示，提示文字.
        if (!StringUtils.isEmpty(restartHintToast)) {
			restartToast = restartHintToast;
			// A custom text is shown even when no restart intent exists, that is also when the app
			// only exits.
			hasCustomToast = true;
		}
    }

    /**
     * @功能 初始化
     * @param l_context
     */
    public synchronized void init(Context l_context) {

        context = l_context;
        // 判断崩溃重启开关.
		boolean switch_on = isCrashSwitchEnabled(l_context);
		// The switch is set only by a crash in debug mode, so this branch runs on the first init
		// after such a crash and then resets it, making it one-shot.
		if (switch_on) {
			// 启动遍历traces和上传线程.
			TBSLog.info(2, "CrashHandler","Start to flush trace then upload after application restart.");
			runtime.getCallbackHandler().flushPending();
			// 关闭重启开关.
			disableCrashSwitch(l_context);
		}
        // Saved before replacing it, so that uncaughtException can chain to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        //设置系统的异常处理
        Thread.setDefaultUncaughtExceptionHandler(this);
        initialized = true;
    }

    /**
     * @功能 在系统发生未捕获异常机制是执行
     * @param l_crashThread
     * @param l_exception
     */
    public void uncaughtException(Thread l_crashThread, Throwable l_exception) {

        // When turned off nothing is reported; with no previous handler the crash ends here
        // unhandled by anything else.
        if (!turnedOn) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(l_crashThread, l_exception);
            }
            return;
        }
        // Only daemon threads take this branch; a crash on a non-daemon thread always goes through
        // the full report.
        if (l_crashThread != null && l_crashThread.isDaemon()) {
            // The listener for the thread's name, else the daemon listener. Once one is told, or
            // with continueWhenDaemonThreadCrash, the app goes on.
            TBS.CrashHandler.OnDaemonThreadCrashCaughtListener listener = daemonListeners.get(l_crashThread.getName());
            if (listener == null) {
                listener = daemonListener;
            }
            if (listener != null) {
                listener.OnDaemonThreadCrashCaught(l_crashThread);
            }
            // The listener is called before this check, so a registered listener always absorbs
            // the crash, even without the continue flag.
            if (listener != null || continueWhenDaemonThreadCrash) {
                return;
            }
        }
        // 开启重启开关，进行调试.
        if (runtime.getRuntimeFlags().isDebug()) {
            // Marks the crash for the next init, which then calls flushPending once and clears the
            // mark.
            enableCrashSwitch(context);   
        }
        // 报告 crash
        reportCrash(l_exception);
        // Stack printing depends on the debug-enabled flag, separate from the isDebug flag that
        // sets the crash switch.
        if (runtime.getRuntimeFlags().isDebugEnabled()) {
        	l_exception.printStackTrace();
		}
        //关闭TBS
        TBS.uninit();
        TBSLog.info(2, "CrashHandler", "Uninit Complete");
        // Notify crash listener
        if (crashListener != null)
        {
        	// Called after TBS.uninit, so the engine is already shut down when the listener runs.
        	crashListener.OnCrashCaught();
        }
        // Show toast then sleep to wait
        if (effectEnabled) {
            // The toast runs on its own thread while this thread sleeps toastDuration, so it can
            // appear before the alarm and the previous handler run.
            showRestartToast();
            try {
                Thread.sleep(toastDuration);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 重新启动
            if (restartIntent != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
                        System.currentTimeMillis() + restartDelay, restartIntent);
            }
        }
        // 调用系统默认的异常处理.
        if (defaultHandler != null) {
            // Reached after the report, uninit, listener and any toast wait; the previous handler
            // gets the original thread and exception.
            defaultHandler.uncaughtException(l_crashThread, l_exception);
        } 
    } 
    
    /**
     * @功能 显示重新启动提示
     */
    private void showRestartToast() {
    	
        if (null != context) {
            TBSLog.info(2, "CrashHandler", "Show Error Toast");
            String tmp_toastString = "";
            // A custom text wins; otherwise the restart or exit wording follows whether
            // withRestart built an intent.
            if (hasCustomToast) {
           
                tmp_toastString = restartToast;
            } else if (restartIntent != null) {

                tmp_toastString = restartToast;
            } else {

                tmp_toastString = exitToast;
            }
            final String toastContent = tmp_toastString;
            // A fresh thread with its own Looper lets the Toast be created while the crashing
            // thread is blocked in sleep.
            new Thread() {

                @Override
                public void run() {
                  
                	//准备Looper.
                	Looper.prepare();
                    if (null != context)
                    	
                       //提示内容
                       try{
                    	   Toast.makeText(context,
                        		toastContent, Toast.LENGTH_LONG).show();  
                       }catch(Exception e){
                    	   e.printStackTrace();
                       }                      
                    // loop does not return while the Looper runs, so the thread stays alive to
                    // serve the toast.
                    Looper.loop();
                } 
            }.start();
        }
    }

    /**
     * @功能 在Crash发生时进行报告
     * @param l_exception
     */
    private void reportCrash(Throwable l_exception) {
    	
        if (null != l_exception) {
        
            TBSLog.info(2, "uncaughtException", "ex isn't null.");
            // Only one level of cause is used, for its stack frames and name, while the message
            // text starts with the outer exception.
            Throwable te = l_exception.getCause();
            if (null == te) {
                te = l_exception;
            }
            if (null != te) {
            	//获取异常堆
                StackTraceElement[] stes = te.getStackTrace();
                if (stes.length > 0) {
                    // Example: an outer "java.lang.IllegalStateException: x" with one frame
                    // a.B.c(B.java:10) gives "java.lang.IllegalStateException:
                    // x++a.B.c(B.java:10)".
                    String message = l_exception.toString();
                    for (StackTraceElement steE : stes) {
                        message = message + "++" + steE.toString();
                    }
                    //获取具体的异常对象
                    StackTraceElement ste = stes[0];
                    if (ste == null) {
                        TBSLog.info(2, "uncaughtException", "ste is null.");
                    } else {
                       
                        TBSLog.info(2, "uncaughtException", "ste isn't null.");
                        // Example: "java.lang.IllegalStateException: bad" gives
                        // "java.lang.IllegalStateException"; a text containing "}:" keeps what
                        // follows it, trimmed.
                        String sException = te.toString(); 
                        int kPos = 0;
                        //判断Syntax
                        if ((kPos = sException.indexOf("}:")) > 0) {
                        	//开始截取异常字符串
                            sException = sException.substring(kPos + 2).trim();
                        } else if ((kPos = sException.indexOf(":")) > 0) {
                        	
                            sException = sException.substring(0, kPos);
                        }
                        //判断堆是否过长
                        if (message.length() > 8500) {
                        	
                            // Cut to 8499 characters before hashing, so traces equal in their
                            // first 8499 characters share one MD5.
                            message = message.substring(0, 8499);
                        }
                        //获取Md5字符串.
                        String md5 = Md5Util.md5HexOfString(message);
                        //获取事件操作历史记录
                        String history = runtime.getEventTracker().getActions();
                        // The count argument is null here: an uncaught crash is sent at once as a
                        // single event, not aggregated.
                        if (message.contains("com.taobao.statistic")) {
                        	
                        	//提交事件.
							runtime.getExecProxy().commitEvent("CrashHandler",
                                    6001, 
                                    md5, 
                                    sException, 
                                    null,  
                                    "StackTrace=====>" + message,
                                    "OperatorHistory=====>" + history);
						} else {
							 //提交事件.
							runtime.getExecProxy().commitEvent("CrashHandler",
                                    1, 
                                    md5, 
                                    sException, 
                                    null,  
                                    "StackTrace=====>" + message,
                                    "OperatorHistory=====>" + history);
						}
                    }
                }
            }
        }
    }

    /**
     * @功能 开启崩溃重启的开关
     */
    private void enableCrashSwitch(Context context) {

        if (null != context) {

            SharedPreferences storage =
                    context.getSharedPreferences("crashrestartswitch", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            // Value 1 marks a debug crash; isCrashSwitchEnabled tests for exactly 1.
            editor.putInt("usertrackcrashswitch", 1);
            //最终提交
            editor.commit();
            TBSLog.info(2, "CrashHandler", "crashSwitchOn.");
        }
    }

    /**
     * @功能 关闭开关
     */
    private void disableCrashSwitch(Context context) {

        if (null != context) {
        
            SharedPreferences storage =
                    context.getSharedPreferences("crashrestartswitch", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            editor.putInt("usertrackcrashswitch", 0);
            editor.commit();
            TBSLog.info(2, "CrashHandler", "crashSwitchOff.");
        }
    }

    /**
     * @功能 判断开关是否开启
     * @param context
     * @return
     */
    private boolean isCrashSwitchEnabled(Context context) {
   
        if (null != context) {

            SharedPreferences storage =
                    context.getSharedPreferences("crashrestartswitch", Context.MODE_PRIVATE);
            // A missing preference file or key reads as 0, that is off.
            int state = storage.getInt("usertrackcrashswitch", 0);
            if (state == 1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * @功能 捕获异常
     * @param l_exception
     */
    public void onCaughException(Throwable l_exception) {

    	//异常不为空
        if (null != l_exception) {
         
            TBSLog.info(2, "onCaughException", "ex isn't null.");
            //获取异常原因
            Throwable te = l_exception.getCause();
            if (null == te) {
            	 te = l_exception;
            }
            if (null != te) {
                //获取详细的异常明细堆
                StackTraceElement[] stes = te.getStackTrace();
                // An empty stack gives no record; reportCrash also skips such exceptions.
                if (null != stes && stes.length > 0) {
                    //获取异常堆
                	String message = l_exception.toString();
                    for (StackTraceElement steE : stes) {
                        message = message + "++" + steE.toString();
                    }
                    //获取具体的异常对象
                    StackTraceElement ste = stes[0];
                    if (!(ste == null)) {
                        TBSLog.info(2, "onCaughException", "ste isn't null.");
                        String sException = te.toString();
                        int kPos = 0;
                        //判断是否是Syntax类型的异常
                        if (null != sException) {
                            if ((kPos = sException.indexOf("}:")) > 0) {

                                // Same name extraction as reportCrash, with an extra null guard.
                                sException = sException.substring(kPos + 2).trim();
                            } else if ((kPos = sException.indexOf(":")) > 0) {

                                sException = sException.substring(0, kPos);
                            }
                        }
                        //判断堆是否过长
                        if (message.length() > 8500) {

                            message = message.substring(0, 8499);
                        }
                        //获取一个MD5  
                        String md5 = Md5Util.md5HexOfString(message);
                        //获取操作历史记录
                        String history = runtime.getEventTracker().getActions();
                        //判断MD5是否为空
                        if (!StringUtils.isEmpty(md5)) {
                        	//判断记录中是否存在当前的MD5
                            if (crashRecords.containsKey(md5)) {
                                //提取出来＋1
                                CrashInfo ei = crashRecords.get(md5);
                                if (null != ei)
                                {
                                	// Repeats keep the first occurrence's name, trace and operator
                                	// history; only the count grows.
                                	ei.setCount(ei.getCount() + 1);
                                }
                            } else {
                               //重新添加日志
                                CrashInfo ei = new CrashInfo(sException, message, history);
                                // A new trace starts at count 1 from the CrashInfo constructor.
                                crashRecords.put(md5, ei);
                            }
                        }
                        
                        // Logged only in debug mode, with hash, name, full trace and history.
                        if (runtime.getRuntimeFlags().isDebug())
                        {
                        	TBSLog.info(2, "onCaughException", String
                                    .format(
                                    		"md5:%s\nexception:%s\nstacktrace:%s\noperatorhistory:%s\n",
                                            md5, sException, message, history));
                        }
                    } else {
                    	 TBSLog.info(2, "onCaughException", "ste is null.");
                    }
                }
            } 
        }
    }
    
    /**
     * @功能 崩溃信息
     */
    class CrashInfo 
	{
		String exception;    //异常类型
		String stackTrace;   //异常堆信息
		String operatorHistory;   //操作历史记录
		int count;    //数量
		
		/**
		 * @功能 构造函数
		 * @param sException
		 * @param message
		 * @param history
		 */
		public CrashInfo(String sException,String message,String history)
		{
			exception = sException;
			stackTrace = message;
			operatorHistory = history;
			// Starts at 1 because a record is created by its first catch.
			count = 1;
		}
		
		/**
		 * @功能 获取异常类型.
		 * @return
		 */
		public String getExceptionName()
		{
			return exception;
		}
		
		/**
		 * @功能 获取操作历史.
		 * @return
		 */
		public String getOperatorHistory()
		{
			return operatorHistory;
		}
		
		/**
		 * @功能 获取具体的堆信息
		 * @return
		 */
		public String getMessage()
		{
			return stackTrace;
		}
		
		/**
		 * @功能 获取数量
		 * @return
		 */
		public int getCount()
		{
			return count;
		}
		
		/**
		 * @功能 设置数量
		 * @param num
		 */
		public void setCount(int num)
		{
			count = num;
		}
	}
}
