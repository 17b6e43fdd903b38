/*
 * Learns the server clock once and keeps it as an offset from the local clock. startSync starts a
 * background SyncThread that sends a GET to a timestamp URL and parses data.t from a successful
 * JSON reply. It then calls applyServerTime, which stores the offset, sets synced and notifies the
 * listener. Until then, getServerTime and getServerTimeString return 0 and "". Failed attempts are
 * retried with a doubling delay; once the delay passes 32 s, the thread disables StatisticEngine
 * and stops. EventDispatcher checks isValid before queuing events.
 */
package com.taobao.statistic;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import com.taobao.statistic.library.ResultParser;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

final class TimeSync {
	
	/**
	 * 保存服务端时间与客户端时间的差值，同步前为0。
	 */
	private volatile long timeOffset = 0L;
	
	private static volatile TimeSync instance = null;
	
	private static ReentrantLock lock = new ReentrantLock();
	
	private TimeSyncListener listener = null;
	
	/**
	 * Set only by applyServerTime. It gates both getters and EventDispatcher's queuing.
	 */
	private volatile boolean synced = false;
	
	/**
	 * Only clears the static reference; a running SyncThread still writes to the old object.
	 */
	public static void resetInstance() {
		instance = null;
	}
	
	private TimeSync() {
		// Formatted strings use GMT+8 whatever the device's zone is.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	}
	
	boolean isValid() {
		return synced;
	}
	
	void setListener(TimeSyncListener listener) {
		this.listener = listener;
	}
	
	private SyncThread syncThread = null;
	
	/**
	 * The flag is read only between attempts, so a request or sleep in progress finishes first.
	 * Passing false clears an earlier request.
	 */
	void stopSync(boolean exitFlag) {
		if (syncThread != null) {
			syncThread.requestExit(exitFlag);
		}
	}
	
	/**
	 * Synchronized with the thread's final reset of syncThread, so a new thread starts only after
	 * the old one has cleared the field.
	 */
	synchronized void startSync() {
		if(syncThread == null){
			syncThread = new SyncThread();
			syncThread.setPriority(Thread.NORM_PRIORITY);
			syncThread.start();			
		}
	}
	
	static TimeSync getInstance() {
		if(null == instance){
			try{
				lock.lock();
				if(null == instance){
					instance = new TimeSync();
				}
			}finally{
				lock.unlock();
			}
		}
		return instance;
	}
	
	/**
	 * Field initializers run before the constructor body, so this exists when the constructor sets
	 * its zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private void applyServerTime(long serverSideTimestamp) {
		// Timestamps at or below this constant are ignored and leave synced false.
		if(serverSideTimestamp > 1322100238899L) {
			StatLog.info("Timestamp",""+serverSideTimestamp);
			// The offset is server minus local, so a server 500 ms ahead of the device gives 500,
			// and later reads add it to the local clock.
			timeOffset = serverSideTimestamp  - System.currentTimeMillis();
			synced = true;
			if(listener != null) {
				listener.onTimeSynced();
			}
		}
	}
	
	long getServerTime() {
		if(synced) {
			return System.currentTimeMillis() + timeOffset;
		} 
		return 0;
	}
	
	String getServerTimeString() {
		if(synced) {
			return dateFormat.format(new Date(System.currentTimeMillis()+timeOffset));
		}
		return "";
	}

	class SyncThread extends Thread {
		/**
		 * Built once per thread, so every retry reuses the same URL and request.
		 */
		private final String url = MtopRequestBuilder.buildTimestampUrl();
		private HttpParams params = null; 
		private HttpClient client = null;
		private HttpGet request = null;
		private HttpEntity entity = null; 
		private int retryDelay = 1000;
		private volatile boolean exitRequested = false;


	    public SyncThread()
	    {
	    	params = new BasicHttpParams(); 
	    	// 5 s connect and read timeouts bound each attempt.
	    	HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);       
	    	HttpConnectionParams.setSoTimeout(params, 5 * 1000);    
	    	
	    	client = new DefaultHttpClient(params); 
	    	// 创建HttpGet实例
	    	request = new HttpGet(url);
	    	StatLog.info("TimestampUrl", url);
	    }

		public void requestExit(boolean exitFlag) {
			exitRequested = exitFlag;
		}
		
	    @Override
	    public void run(){
	    	StatLog.info("SyncTimestampThread", "Run");
	    	
	    	while (exitRequested == false) {
	    		try {
					// 请求成功
					HttpResponse response = client.execute(request);
					if (response.getStatusLine().getStatusCode() == 200) {
						// 取得HTTP响应中的消息实体
						entity = response.getEntity(); 
						// A zero length skips parsing, but the 200 status still ends the loop
						// below.
						if (entity.getContentLength() != 0) {
							InputStream is = entity.getContent(); 
							if(is != null) { 
								// An unknown length (-1, as with chunked encoding) reads to the
								// end of stream.
								long remaining = entity.getContentLength() < 0 ? Long.MAX_VALUE : entity.getContentLength();
								ByteArrayOutputStream buffer = new ByteArrayOutputStream();
								byte[] chunk = new byte[1024];
								while (remaining > 0) {
									// Each read is capped by what remains, so a declared length is
									// never read past.
									int n = is.read(chunk, 0, (int) Math.min(chunk.length, remaining));
									if (n == -1) {
										break;
									}
									buffer.write(chunk, 0, n);
									remaining -= n;
								}
								byte[] data = buffer.toByteArray(); 
						        if(data!=null) {   
									String content = new String(data, 0, data.length, "UTF-8");
									Log.i("CallBack", content);
									if(ResultParser.isSuccess(content)) {
										JSONObject json = null;
										try {
											json = new JSONObject(content);
										} catch (JSONException e) {
											e.printStackTrace();
											YTS.onCaughException(e);
										}
										if(json != null && json.has("data")) {
											JSONObject jsonData = null;
											try {
												jsonData = json.getJSONObject("data");
											} catch (JSONException e) {
												e.printStackTrace();
												YTS.onCaughException(e);
											}
											if(jsonData != null && jsonData.has("t")) {
												// Defaults to local time if t cannot be read as a
												// string, which makes the stored offset about zero.
												long serverSideTimestamp = System.currentTimeMillis(); 
												try {
													serverSideTimestamp = Long.parseLong(jsonData.getString("t"));
												} catch (JSONException e) {
													e.printStackTrace();
													YTS.onCaughException(e);
												}
												applyServerTime(serverSideTimestamp);
												StatLog.info("getTimestamp","Success");
											}
										}
									}
								} 
							}
						} 
						// Any 200 reply ends the loop, even when the body gave no timestamp. In
						// that case synced stays false until startSync runs again.
						break;
					} else {
						StatLog.info("GET", "Bad Request!");
					}
				} catch (IOException e) {
					e.printStackTrace();
					YTS.onCaughException(e);
				}

		    	try {
		    		StatLog.info("SyncTimestampThread", "Sleep " + retryDelay);
					sleep(retryDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
					YTS.onCaughException(e);
				}
				// Delays run 1, 2, 4, 8, 16, 32 and 64 s. After the 64 s sleep the test passes, so
				// at most 7 failed attempts happen before the engine is disabled.
				if (retryDelay > 32000) {
		    		StatisticEngine.getInstance().setEnable(false);
		    		break;
		    	} else {
		    		retryDelay *= 2;
		    	}
	    	}
	    	// 释放所有的请求资源
	        client.getConnectionManager().shutdown(); 
	        // Clearing syncThread under the TimeSync monitor lets a later startSync create a new
	        // thread.
	        synchronized (TimeSync.this) {
	        	syncThread = null;
	        }
	    }
	}
}
