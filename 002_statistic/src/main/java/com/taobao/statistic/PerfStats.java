/*
 * Keeps in-memory counters for two timed operations, a start/complete pair and a receive pair, and
 * formats them as short report strings. Each pair shares one start timestamp, so a completion is
 * always timed from the most recent start call. All mutators and reports lock the single instance.
 * The two static helpers build a JSON object from upload or boot figures and send it through
 * TBS.Ext.commitEvent with event id 6003.
 */
package com.taobao.statistic;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 性能统计类，用以静态记录SDK本身的运行性能
 */
class PerfStats {
	
	private long startCount = 0l;
	
	private long completeCount = 0l;
	
	private long doCompleteCount = 0l;
	
	private long maxCost = 0l;
	
	/**
	 * Seed for the minimum: costs of 200 ms or more leave it at 200.
	 */
	private long minCost = 200l;
	
	private long totalCost = 0l;
	
	private long recvCount = 0l;
	
	private long recvCompleteCount = 0l;
	
	private long maxRecvCost = 0l;
	
	/**
	 * Seed for the receive minimum: costs of 3000 ms or more leave it at 3000.
	 */
	private long minRecvCost = 3000l;
	
	private long totalRecvCost = 0l;
	
	private long startTime = 0l;
	
	private long recvStartTime = 0l;
	
	private static PerfStats instance = null;
	
	private static ReentrantLock lock = new ReentrantLock();
	
	private PerfStats() {
		
	}
	
	static PerfStats getInstance() {
		if(null == instance){
			try{
				lock.lock();
				if(null == instance){
					instance = new PerfStats();
				}
			}finally{
				lock.unlock();
			}
		}
		return instance;
	}
	
	void onStart() {
		synchronized (this) {
			startTime = System.currentTimeMillis();
			startCount++;
		}
	}
	
	void onComplete() {
		synchronized (this) {
			completeCount++;
			long timestamp = System.currentTimeMillis();
			// Measured from the most recent onStart, whichever operation that call belonged to.
			long cost = timestamp - startTime;
			if(cost > maxCost) {
				maxCost = cost;
			}
			if(cost < minCost) {
				minCost = cost;
			}
			totalCost += cost;
		}
	}
	
	synchronized void onDoComplete() {
		doCompleteCount++;
	}
	
	void onRecvStart() {
		synchronized (this) {
			recvStartTime = System.currentTimeMillis();
			recvCount++;
		}
	}
	
	void onRecvComplete() {
		synchronized (this) {
			recvCompleteCount++;
			long timestamp = System.currentTimeMillis();
			long cost = timestamp - recvStartTime;
			if(cost > maxRecvCost) {
				maxRecvCost = cost;
			}
			if(cost < minRecvCost) {
				minRecvCost = cost;
			}
			totalRecvCost += cost;
		}
	}
	
	String getStartReport() {
		synchronized (this) {
			long avg = 0;
			// The average is total cost over completed count in whole milliseconds, so 3
			// completions costing 450 ms in total give 150.
			if(totalCost != 0) {
				avg = totalCost / completeCount;
			}
			return String.format("Start:%d,Comp:%d,Do_Comp:%d,Max:%d,Min:%d,Avg:%d",
		          startCount,
		          completeCount,
		          doCompleteCount,
		          maxCost,
		          startCount>0? minCost : 0,
		          avg);
		}
	}
	
	String getRecvReport() {
		synchronized (this) {		
			long avg = 0;
			if(totalRecvCost != 0) {
				avg = totalRecvCost / recvCompleteCount;
			}	
			return String.format("T:%d,C:%d,Max:%d,Min:%d,Avg:%d",
		          recvCount,
		          recvCompleteCount,
		          maxRecvCost,
		          recvCount>0? minRecvCost : 0,
		          avg);
		}
	}
	
	/**
	 * Restores each counter and both minimum seeds. startTime and recvStartTime keep their values.
	 */
	synchronized void reset() {
		startCount = 0l;
		completeCount = 0l;
		maxCost = 0l;
		maxRecvCost = 0l;
		recvCount = 0l;
		recvCompleteCount = 0l;
		minRecvCost = 3000l;
		minCost = 200l;
		totalCost = 0l;
		totalRecvCost = 0l;
		doCompleteCount = 0l;
	}
	
	/**
	 * Drops the static instance so the next getInstance starts from zero counts. Callers that
	 * still hold this object keep seeing its old counts.
	 */
	void clearInstance() {
		synchronized (this) {
			instance = null;
		}
	}
	
	/**
	 * On success, uploadSuccess is added as a boolean true. On failure, the string "true" is added
	 * under uploadFail. fileClean is added only when true. For example, a failed, uncleaned upload
	 * sends packageSize, uploadTimeConsume, timeFromLast and uploadFail.
	 */
	static void commitUploadInfo(long packageSize, long uploadTimeConsume, long uploadTimeConsumeFromLast, boolean uploadSuccess, boolean fileClean) {
		JSONObject pInfo = new JSONObject();
		try {
			pInfo.put("packageSize",  packageSize);
			pInfo.put("uploadTimeConsume", uploadTimeConsume);
			pInfo.put("timeFromLast", uploadTimeConsumeFromLast);
			if(uploadSuccess) {
				pInfo.put("uploadSuccess", uploadSuccess);	
			} else {
				pInfo.put("uploadFail", "true");
			}
			if(fileClean) {
				pInfo.put("fileClean", fileClean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			TBS.CrashHandler.onCaughException(e);
		}
		// Also reached after a JSONException, so the event carries whichever keys were added
		// before it.
		if(pInfo != null) {
			TBS.Ext.commitEvent("Page_UserTrack", 6003, pInfo.toString());
		}
	}
	
	/**
	 * Sends the file size seen at boot as a single-key event under the same id 6003.
	 */
	static void commitBootInfo(long fileSize) {
		JSONObject pInfo = new JSONObject();
		try {
			pInfo.put("fileSizeOnBoot", fileSize);
		} catch (JSONException e) {
			e.printStackTrace();
			TBS.CrashHandler.onCaughException(e);
		}
		if(pInfo != null) {
			TBS.Ext.commitEvent("Page_UserTrack", 6003, pInfo.toString());
		}
	}
}
