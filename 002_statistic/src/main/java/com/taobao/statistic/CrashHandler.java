package com.taobao.statistic;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import com.taobao.statistic.util.Md5Util;
import com.taobao.statistic.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 崩溃统计工具类
 */
class CrashHandler implements Thread.UncaughtExceptionHandler 
{
	/**
	 * Created when the class loads. The constructor then captures the default handler before init
	 * replaces it with this object.
	 */
	private static CrashHandler instance = new CrashHandler();   //实例化
	private TBS.OnCrashCaughtListener crashListener = null;    //崩溃错误监听
	private Context context = null;   //上下文
	private int maxRestartTimes = 0;   //最大重新启动次数
	private PendingIntent restartIntent = null;    //重新启动的PendingIntent
	private int toastDuration = 2000;    //提示时间
	private int restartDelay = 2000;   //重启时间
	private String restartToast = "程序开个小差，正在重新启动";    //提示文字
	private String exitToast = "程序开个小差，正在退出";    //退出提示文字
	private boolean hasCustomToast = false;    //开启自定义提示
	private Hashtable<String, CrashInfo> crashRecords = new Hashtable<String, CrashInfo>();   //记录数组
	private Thread.UncaughtExceptionHandler defaultHandler = null;   //未捕获异常处理

    /**
     * @功能 构造函数
     */
    private CrashHandler() {
    	
        // Must capture the previous handler. Capturing after init would make the handler forward
        // to itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    
    /**
     * @功能 设置崩溃监听对象
     * @param l_listener
     */
    void setOnCrashCaughtListener(TBS.OnCrashCaughtListener l_listener) {
    	
        crashListener = l_listener;
    }
    
    /**
     * @功能 获取实例化
     * @return
     */
    static CrashHandler getInstance() {

        return instance;
    }

    /**
     * @功能 刷新崩溃记录
     */
    void flushCrashRecords() {
    	
    	//判断记录不为空
        if (null != crashRecords) {
        	//获取枚举.
            Enumeration<String> keys = crashRecords.keys(); 
            //遍历Md5来记录.
            if(null!=keys){
            	 while (keys.hasMoreElements()) {	          	
                     String key = keys.nextElement();
                     if(!StringUtil.isEmpty(key)){
                     	 CrashInfo ei = crashRecords.get(key);
                     	
                          if (null != ei)
                          {
                          	// Stacks mentioning this library's package are sent as 6002, all
                          	// others as 2.
                          	if (ei.getMessage() != null && ei.getMessage().contains("com.taobao.statistic")) {																					
									//提交事件
									TBS.Ext.commitEvent(
												"CrashHandler",
												6002,
												key,
												ei.getExceptionName(),
												ei.getCount(),
												"StackTrace=====>" + ei.getMessage(),
												"OperatorHistory=====>" + ei.getOperatorHistory());

								} else {
									//提交事件
									TBS.Ext.commitEvent(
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

    /**
     * @功能 初始化
     * @param l_context
     * @param restartActivity
     * @param toastShowInterval
     * @param appRestartInterval
     * @param restartHintToast
     * @param maxRestartTime
     */
    CrashHandler init(Context l_context, Activity restartActivity, int toastShowInterval, int appRestartInterval, String restartHintToast, int maxRestartTime) {

        context = l_context;
        //最大重启次数
        if (maxRestartTime>0) {
			maxRestartTimes = maxRestartTime;
		}
        //获取崩溃重启的交互接口对象. 
        if (context != null &&null!=restartActivity) {
			// Needs both a context and an activity. It reuses that activity's intent and flags.
			restartIntent = PendingIntent.getActivity(
					restartActivity.getBaseContext(), 0, new Intent(
							restartActivity.getIntent()), restartActivity
							.getIntent().getFlags());
		}
        //获取提示停留时间毫秒
        if (toastShowInterval>=0) {
			toastDuration = toastShowInterval;
		}
        //获取应用重启间隔毫秒.
        if (appRestartInterval>=0) {
			restartDelay = appRestartInterval;
		} 
        //获取是否自定义提示，提示文字.
        if (!StringUtil.isEmpty(restartHintToast)) {
			restartToast = restartHintToast;
			hasCustomToast = true;
		}
        restartActivity = null;
        // 判断崩溃重启开关.
		boolean switch_on = isCrashSwitchEnabled(l_context);
		// The switch is set by uncaughtException only in debug mode. The next init flushes once
		// and then clears it.
		if (switch_on) {
			// 启动遍历traces和上传线程.
			StatLog.info("CrashHandler","Start to flush trace then upload after application restart.");
			StatisticEngine.getInstance().flush();
			// 关闭重启开关.
			disableCrashSwitch(l_context);
		}
        //设置系统的异常处理
        Thread.setDefaultUncaughtExceptionHandler(this);
        
        //返回当前对象
        return this;
    }

    /**
     * @功能 在系统发生未捕获异常机制是执行
     * @param l_crashThread
     * @param l_exception
     */
    public void uncaughtException(Thread l_crashThread, Throwable l_exception) {

        // 开启重启开关，进行调试.
        if (GlobalConfig.getInstance().isDebug()) {
            // commit() writes to storage synchronously, so the flag is stored before the process
            // goes down.
            enableCrashSwitch(context);   
        }
        // 报告 crash
        reportCrash(l_exception);
        if (GlobalConfig.getInstance().isUncaughtTraceEnabled()) {
        	l_exception.printStackTrace();
		}
        //关闭TBS
        TBS.uninit();
        StatLog.info("CrashHandler", "Uninit Complete");
        // Notify crash listener
        if (crashListener != null)
        {
        	crashListener.OnCrashCaught();
        }
        // Show toast then sleep to wait
        showRestartToast();
        try {
            Thread.sleep(toastDuration);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            YTS.onCaughException(e);
        }
        // 调用系统默认的异常处理.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(l_crashThread, l_exception);
        } 
    } 
    
    /**
     * @功能 显示重新启动提示
     */
    private void showRestartToast() {
    	
        if (null != context) {
            StatLog.info("CrashHandler", "Show Error Toast");
            String tmp_toastString = "";
            // The restart text is used when it is custom or a restart intent exists; otherwise the
            // exit text.
            if (hasCustomToast) {
           
                tmp_toastString = restartToast;
            } else if (restartIntent != null) {

                tmp_toastString = restartToast;
            } else {

                tmp_toastString = exitToast;
            }
            final String toastContent = tmp_toastString;
            // The toast runs on a new thread with its own Looper, since the crashing thread may
            // have none. Looper.loop() does not return, so this thread runs until the process
            // ends.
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
                    	   YTS.onCaughException(e);
                       }                      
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
        
            StatLog.info("uncaughtException", "ex isn't null.");
            Throwable te = l_exception.getCause();
            if (null == te) {
                te = l_exception;
            }
            if (null != te) {
            	//获取异常堆
                StackTraceElement[] stes = te.getStackTrace();
                // An empty stack means nothing is reported.
                if (stes.length > 0) {
                    // The message is the outer exception's text followed by "++frame" for each
                    // frame of the chosen stack.
                    String message = l_exception.toString();
                    for (StackTraceElement steE : stes) {
                        message = message + "++" + steE.toString();
                    }
                    //获取具体的异常对象
                    StackTraceElement ste = stes[0];
                    if (ste == null) {
                        StatLog.info("uncaughtException", "ste is null.");
                    } else {
                       
                        StatLog.info("uncaughtException", "ste isn't null.");
                        // The name is the text after "}:" if present, otherwise the text before
                        // the first colon. For example "java.lang.NullPointerException: x" becomes
                        // "java.lang.NullPointerException".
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
                        	
                            // Messages over 8500 characters are cut to 8499 before hashing. Equal
                            // long traces therefore share an MD5.
                            message = message.substring(0, 8499);
                        }
                        //获取Md5字符串.
                        String md5 = Md5Util.md5HexOfString(message);
                        //获取事件操作历史记录
                        String history = OperatorHistory.getInstance().getHistory();
                        // Crashes inside this library are sent as 6001, all others as 1.
                        if (message.contains("com.taobao.statistic")) {
                        	
                        	//提交事件.
							TBS.Ext.commitEvent("CrashHandler",
                                    6001, 
                                    md5, 
                                    sException, 
                                    null,  
                                    "StackTrace=====>" + message,
                                    "OperatorHistory=====>" + history);
						} else {
							 //提交事件.
							TBS.Ext.commitEvent("CrashHandler",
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
            editor.putInt("usertrackcrashswitch", 1);
            //最终提交
            editor.commit();
            StatLog.info("CrashHandler", "crashSwitchOn.");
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
            StatLog.info("CrashHandler", "crashSwitchOff.");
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
            // A missing key reads as 0, which means off.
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
    void onCaughException(Throwable l_exception) {

    	//异常不为空
        if (null != l_exception) {
         
            StatLog.info("onCaughException", "ex isn't null.");
            //获取异常原因
            Throwable te = l_exception.getCause();
            if (null == te) {
            	 te = l_exception;
            }
            if (null != te) {
                //获取详细的异常明细堆
                StackTraceElement[] stes = te.getStackTrace();
                if (null != stes && stes.length > 0) {
                    //获取异常堆
                	String message = l_exception.toString();
                    for (StackTraceElement steE : stes) {
                        message = message + "++" + steE.toString();
                    }
                    //获取具体的异常对象
                    StackTraceElement ste = stes[0];
                    if (!(ste == null)) {
                        StatLog.info("onCaughException", "ste isn't null.");
                        String sException = te.toString();
                        int kPos = 0;
                        //判断是否是Syntax类型的异常
                        if (null != sException) {
                            if ((kPos = sException.indexOf("}:")) > 0) {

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
                        String history = OperatorHistory.getInstance().getHistory();
                        //判断MD5是否为空
                        if (!StringUtil.isEmpty(md5)) {
                        	//判断记录中是否存在当前的MD5
                            if (crashRecords.containsKey(md5)) {
                                //提取出来＋1
                                CrashInfo ei = crashRecords.get(md5);
                                if (null != ei)
                                {
                                	ei.setCount(ei.getCount() + 1);
                                }
                            } else {
                               //重新添加日志
                                CrashInfo ei = new CrashInfo(sException, message, history);
                                crashRecords.put(md5, ei);
                            }
                        }
                        
                        if (GlobalConfig.getInstance().isDebug())
                        {
                        	StatLog.info("onCaughException", String
                                    .format(
                                    		"md5:%s\nexception:%s\nstacktrace:%s\noperatorhistory:%s\n",
                                            md5, sException, message, history));
                        }
                    } else {
                    	 StatLog.info("onCaughException", "ste is null.");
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
