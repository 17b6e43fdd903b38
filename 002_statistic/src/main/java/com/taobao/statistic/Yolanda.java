/*
 * Runs as an Android service that writes the statistics handed over in its start intent and then
 * uploads them. handleCommand needs a non-empty "filename" extra and a "startservicemode" extra;
 * it loads the native layer once, then either starts a time sync and waits for onTimeSynced or
 * goes straight to the upload thread. onTimeSynced writes the session string and the stamped,
 * encoded traces through WriteDataHelper, flushes, and starts the upload thread, which retries
 * with growing delays. Each failing path, and the end of the upload thread, calls shutdown, which
 * unloads the native layer if it was loaded and stops the service.
 */
package com.taobao.statistic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.taobao.statistic.library.DepositoryStore;
import com.taobao.statistic.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;

public class Yolanda extends Service implements TimeSyncListener 
{
    /**
     * Compared with the "startservicemode" extra; any other value selects the direct upload
     * instead of a time sync.
     */
    private final int syncTimeMode = 0x0001;    //标记时间同步
    private UploadThread uploadThread = null;   //上传线程
    /**
     * Set only after a successful native init; handleCommand uses it to avoid initialising twice,
     * and shutdown uses it to decide whether TimeSync and the native layer need stopping.
     */
    private boolean libraryLoaded = false;  //标志库加载或者卸载
    /**
     * The last start or bind intent; onTimeSynced reads the session and trace extras from it, so
     * handleCommand has to store it before starting the time sync.
     */
    private Intent intent = null;     //意图
    private Timer timer = null;     //计时
    
    /**
     * @功能 创建服务
     */
    @Override
    public void onCreate() {
        
        super.onCreate();
        //初始化仓库.
        DepositoryStore.getInstance().init(this); 
        StatLog.setEnabled(true);
        StatLog.setDebug(true);
        StatLog.info("UploadService", "In");
    }

    /**
     * @功能 摧毁服务
     */
    @Override
    public void onDestroy() {

        StatLog.info("UploadService", "Destroy");
        DepositoryStore.getInstance().reset();
        UploadManager.release(); 
        super.onDestroy();
    }

    /**
     * @功能 绑定服务
     */
    public IBinder onBind(Intent intent) {
       
        this.intent = intent;
        StatLog.info("UploadService", "OnBind!");
        // Returning null gives binders no interface, and the intent is only kept for later use.
        return null;
    }

    /**
     * @功能 关闭服务
     */
    void shutdown() {
        
        // Native teardown happens only when handleCommand actually loaded the library, while
        // stopSelf runs in every case.
        if (libraryLoaded) {
            //停止时间同步
            TimeSync.getInstance().stop(true);
            StatLog.info("UploadThread", "_stopService");
            //卸载库
            NDKIIPLayer.Uninit();
            StatLog.info("UploadService", "Uninit NDKTBSEngine.");
        }
        //释放服务
        stopSelf();
        StatLog.info("UploadService", "StopSelf!");
    }

    /**
     * @功能 上传线程
     */
    private class UploadThread extends Thread 
    {
        /**
         * Doubled after each failed attempt, so sleeps of 1500, 3000, 6000 and 12000 ms follow
         * four failed uploads; after the 12000 ms sleep the value exceeds 6000 and the loop ends,
         * so at most four uploads are tried, with 22.5 s of waiting in all.
         */
        private int retryDelay = 1500;     //重试间隔
        
        /**
         * @功能 运行
         */
        @Override
        public void run() {
            
            while (true) {
                
                StatLog.info("UploadThread", "Run");
                //尝试上传
                if (UploadManager.getInstance().upload(true)) {
                    
                    StatLog.info("UploadService", "Upload Success");
                    break;
                }
                //休眠后重试
                try {
                    
                    StatLog.info("UploadService", "Sleep " + retryDelay);
                    this.sleep(retryDelay);
                }
                catch (InterruptedException e) {
                    
                    // An interrupt is only logged and reported, and the loop goes on to the
                    // timeout check and the next attempt.
                    e.printStackTrace();
                    YTS.onCaughException(e);
                }
                //上传超时.
                if (retryDelay > 6000) {
                    
                    StatLog.info("UploadThread", "Timeout");
                    break;
                }
                //更新时间
                retryDelay *= 2;
            }
            //关闭.
            shutdown();
        }
    }
    
    /**
     * @功能 启动服务时处理命令
     */
    public void onStart(Intent intent, int startId) {
        
        StatLog.info("UploadService", "onStart!");
        this.handleCommand(intent);
    }
    
    /**
     * @功能 处理命令
     * @param intent
     */
    void handleCommand(Intent intent) {
    	
    	StatLog.info("UploadService", "HandleCommand!");
    	this.intent = intent;  
    	//测试引擎库文件是否存在.
    	File libraryFile = new File("/data/data/com.taobao.taobao/files/libndk-tbsengine-3.0.so");
    	// Only logs whether the engine library file exists, and the result does not change what
    	// follows.
    	if (null!=libraryFile && libraryFile.exists())
    	{
    		Log.v(libraryFile.getPath(), "exist.");
    	}else{
    		Log.v(libraryFile.getPath(), "!exist.");
    	}
    	//获取文件名.
    	if (null!=intent && intent.hasExtra("filename")) 
    	{   	
    		String filename = intent.getStringExtra("filename");
    		//文件名为空.
    		if (StringUtil.isEmpty(filename)) 
    		{
    			StatLog.info("handleCommand", "Filename is null.");
    	    }else
    	    {
    	    	//包含操作模式.
        		if (intent.hasExtra("startservicemode"))
        		{
        			//加载库.
        			if (!libraryLoaded && NDKIIPLayer.java_side_init(this)) 
        			{  				
        				NDKIIPLayer.Init(0x800L, 0x2800L, this.getPackageName(), filename);
        				StatLog.info("UploadService", "Load library Success!");
        				libraryLoaded = true;
        			}
        			//处理库.
        			if (libraryLoaded) {
						int mode = intent.getIntExtra("startservicemode", 0);
						StatLog.info("UploadService", "StartServiceMode = " + mode);
						if (mode == syncTimeMode) {
							TimeSync.getInstance().setListener(this);
							TimeSync.getInstance().syncTimestamp();
							StatLog.info("UploadService", "syncTImestamp");
						} else {
							startUploadThread();
						}
						// Returning here is the only way past the shutdown below once a filename
						// is present, so each other path ends the service.
						return;
					}
        		}
    	    }
        }else
        {
        	StatLog.info("handleCommand", "No filename Intent key.");
        }
    	//处理失败，关闭服务
    	shutdown();
    }

    /**
     * @功能 开始一个新的上传线程
     */
    private void startUploadThread() {
        
        uploadThread = new UploadThread();
        // As a daemon, this thread does not keep the process alive on its own.
        uploadThread.setDaemon(true);
        uploadThread.start();
        StatLog.info("UploadService", "Start upload thread.");
    }

    /**
     * @功能 时间同步完成后写入数据并上传
     */
    public void onTimeSynced() {
        
    	StatLog.info("UploadService", "DoMode!");
        //获取Session记录
    	String sessionString = intent.getStringExtra("sessionstring");
        if (!StringUtil.isEmpty(sessionString)) {
            StatLog.info("UploadService", "Has Session String!");
            //获取Traces缓冲
            ArrayList<String> traces = intent.getStringArrayListExtra("tracesbuffer");
            if(null!=traces){
            	StatLog.info("UploadService", "Has traces buffer!");
            	//开始写session data文件.
            	try {
            		WriteDataHelper.getInstance().writeSessionData(sessionString.getBytes("UTF-8"), false);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				    YTS.onCaughException(e);
				}
            	//开始写traces data文件.
                StatLog.info("Traces count", "" + traces.size());
                for (String traceContent : traces) {
                	//内容为空.
                    if (StringUtil.isEmpty(traceContent)) {
                        StatLog.verbose("TraceContent", "Empty");
                    } else {
                    	String timeString = TimeSync.getInstance().getTimeString();
                    	long timestamp = TimeSync.getInstance().getTimestamp();
                    	//判断时间是否合理.
                    	if (timestamp > 1322100238899L && !StringUtil.isEmpty(timeString)) {
                    		StringBuilder sb = new StringBuilder(200);
                            sb.append(timeString).append("||").append(timestamp).append("||").append(traceContent);
                            String fullTraceContent = sb.toString();
                            StatLog.verbose("TraceContent", fullTraceContent);
                            byte[] encodedTrace = null;
        					//开始写traces data文件.
                            if (fullTraceContent.contains("||1||") || fullTraceContent.contains("||2||") || fullTraceContent.contains("||6001||") || fullTraceContent.contains("||6002||") || fullTraceContent.contains("||1005||")) {
        						encodedTrace = TraceManager.encodeTrace(1, fullTraceContent);
        					} else {
        						encodedTrace = TraceManager.encodeTrace(-1, fullTraceContent);
        					}
                            // 写入traces
                            if (encodedTrace != null) {
        						WriteDataHelper.getInstance().writeTraceData(encodedTrace);
        					}
                        }
                    }
                }
                //清空Traces缓冲.
                traces.clear();
                // Flushing comes before the upload thread starts, so everything written above has
                // been handed to WriteDataHelper before the upload begins.
                WriteDataHelper.getInstance().flushData(true);
                StatLog.info("UploadService", "Flush");
                //启动上传线程
            	this.startUploadThread();
            	return;
            }
        }
        //未知失败，关闭服务
        shutdown();
    }
}
