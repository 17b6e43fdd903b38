/*
 * Buffers session and trace bytes in memory and hands them in batches to NDKIIPLayer.WriteData on
 * a background worker thread. sessionBuffer holds only the latest session record, while
 * traceBuffer collects length-prefixed trace records. On each new trace, WriteTraceStrategy
 * decides whether the buffered batch is handed off first. writeDataToCLayer copies both buffers
 * into a task, puts the session back for later batches, queues the task and wakes the worker. It
 * starts a new worker when none exists or the last one was asked to exit.
 */
package com.taobao.statistic;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import com.taobao.statistic.strategy.WriteTraceStrategy;
import com.taobao.statistic.util.ByteEncoder;
import com.taobao.statistic.util.RingBuffer;

/**
 * 磁盘写入代理层（带流入流量控制抽象能力）。
 * 引入此代理，增加了一块缓存空间，和基于流入流量控制策略的抽象层。
 */
class WriteDataHelper {
	private RingBuffer traceBuffer = new RingBuffer(10*1024);
	private RingBuffer sessionBuffer = new RingBuffer(2*1024);
	
	/**
	 * Volatile so that the unlocked null test in getInstance sees a fully built object.
	 */
	private static volatile WriteDataHelper instance = null;
	private static ReentrantLock lock = new ReentrantLock();
	
	private WriteTracesThread writeThread = null;
	private WriteDataSuccessListener successListener = null;
	
	/**
	 * Limits: 10240 bytes of Java buffer, matching traceBuffer's capacity; a fill ratio of 0.3; a
	 * 60000 ms interval; 6000 as the limit for NDKIIPLayer.GetTracePackageSize; and 20 votes over
	 * that limit.
	 */
	private WriteTraceStrategy traceStrategy = new WriteTraceStrategy(10*1024, 0.3, 1*60*1000, 6*1000, 20);
	
	static WriteDataHelper getInstance(){
		if(instance == null){
			try {
			lock.lock();
				if (instance == null) {
					instance = new WriteDataHelper();
				}
			} finally {
				lock.unlock();
			}
		}
		
		return instance;
	}
	
	void setSuccessListener(WriteDataSuccessListener listener) {
		this.successListener = listener;
	}
	
	interface WriteDataSuccessListener {
		void onWriteDataSuccess();
	}
	
	/**
	 * Keeps exactly one session record. A null or empty session is ignored, and with shouldAsyn
	 * set an already buffered session is left as it is.
	 */
	synchronized void writeSessionData(byte[] session, boolean shouldAsyn) {
		if(session == null || session.length <= 0){
			return;
		}
		
		if(shouldAsyn && sessionBuffer.available() > 0){
			return;
		}
		
		if(sessionBuffer.available() > 0){
			// shouldAsyn is always false here because of the return above, so the choice rests on
			// traceBuffer alone. If traces are waiting, they are first handed off with the old
			// session; otherwise the old session is dropped.
			if(shouldAsyn || traceBuffer.available() <= 0){
				sessionBuffer.flush();
			}else{
				writeDataToCLayer(false);
			}
			
		}
		
		// Grows the buffer to the record's size so the whole session fits in one write.
		if(sessionBuffer.capacity() < session.length){
			sessionBuffer = new RingBuffer(session.length);
		}
		
		// Clears the old session that writeDataToCLayer wrote back, so only the new one remains.
		if(sessionBuffer.available() > 0){
			sessionBuffer.flush();
		}

		if(sessionBuffer.available() == 0){
			sessionBuffer.write(session, 0, session.length);
		}
		
		StatLog.info("writeSession", "Session Buffer Size:" + sessionBuffer.available());
	}
	
	synchronized void writeTraceData(byte[] trace) {
		if(trace == null || trace.length <= 0){
			return;
		}
		
		// Size traceBuffer would reach with this record; the 4 covers the length prefix written
		// below. For example, 3000 buffered bytes and a 200-byte trace give 3204, which is checked
		// against the 10240 limit.
		int traceBufferLength = trace.length + 4 + traceBuffer.available();
		traceStrategy.vote(traceBufferLength, NDKIIPLayer.GetTracePackageSize());
		
		// The batch is handed off before this record is added, so the new trace starts the next
		// batch. The vote is used up even when writeDataToCLayer returns early for lack of a
		// session.
		if(traceStrategy.consumeVote()){
			StatLog.info("WriteDataHelper", "writeTraceStrategy.getVote[OK]");
			StatLog.info("WriteDataHelper", traceStrategy.getInfo());
			writeDataToCLayer(false);
		}else{
			if(GlobalConfig.getInstance().isDebug()){
				StatLog.info("WriteDataHelper", traceStrategy.getInfo());
			}
		}
		
		// Each record goes in as its length followed by its bytes.
		byte[] traceLengthBytes = ByteEncoder.intToBytes(trace.length);
		if(traceLengthBytes != null){
			traceBuffer.write(traceLengthBytes, 0, traceLengthBytes.length);
			traceBuffer.write(trace, 0, trace.length);
		}
	}
	
	/**
	 * Passing true makes the worker finish its queue and stop; writes done after that stop request
	 * do not call the success listener.
	 */
	void flushData(final boolean notify) {
		writeDataToCLayer(notify);
	}
	
	void notifyWriteSuccess(){
		if(successListener != null){
			successListener.onWriteDataSuccess();
		}
	}
	
	private synchronized void writeDataToCLayer(boolean notifyWriteSuccess) {
		StatLog.info("_writeDataToCLayer", "in");
		if(sessionBuffer.available() == 0){
			StatLog.info("WriteDataHelper", "Can't write data to clayer because Session is null.");
			return;
		}
		if(traceBuffer.available() == 0){
			StatLog.info("WriteDataHelper", "Skip write data to clayer because traces buffer is null.");
			return;
		}
		
		StatLog.info("SessionBufferSize", "" + sessionBuffer.available());

		// The session is read out, cleared, then written back through writeSessionData so later
		// trace batches still have one. The nested call reenters this object's monitor.
		byte[] session = new byte[sessionBuffer.available()];
		sessionBuffer.read(session, 0, session.length);
		sessionBuffer.flush();
		
		writeSessionData(session, true);
		
		byte[] traces = new byte[traceBuffer.available()];
		traceBuffer.read(traces, 0, traces.length);
		
		if(session.length > 0 && traces.length > 0){
			// The worker starts on the first write, and again after one was asked to exit. It is a
			// daemon, so it does not keep the process alive.
			if(writeThread==null || writeThread.exitRequested){
				/**
				 * 初始化循环write线程，每次数据flush时，synchronized保护后enqueue，
				 * doExit,notify唤醒，run #wait()后开始取出队尾去处理一个数据，且会全部处理完，
				 * 下一轮循环时doExit的exitRequest会跳出循环。
				 */
				writeThread = new WriteTracesThread();
				writeThread.setName("Usertrack:WriteTracesThread");
				writeThread.setDaemon(true);
				writeThread.start();
			}
			writeThread.enqueue(session, traces);
			
			// doExit joins the worker for up to 100 ms on the calling thread, still holding this
			// object's lock, before it flags the exit.
			if(notifyWriteSuccess == true){
				if(writeThread != null){
					writeThread.doExit(true);
				}
			}
			
			//写入后，唤醒子线程去写入
			synchronized (writeThread.waitLock) {
				writeThread.waitLock.notify();
				StatLog.info("WriteTracesThread", "Notify");
			}
		}else{
			StatLog.error("WriteDataHelper", "CircularBuffer read error.");
		}
	}
	
	/**
	 * 将所有TraceBuffer写入的线程
	 */
	private class WriteTracesThread extends Thread {
		private ArrayList<WriteTask> pendingTasks = new ArrayList<WriteTask>();
		private volatile boolean exitRequested = false;
		
		class WriteTask {
			byte[] sessionBuffer = null;
			byte[] tracesBuffer = null;
			
			public byte[] getSessionBuffer() {
				return sessionBuffer;
			}
			public byte[] getTracesBuffer() {
				return tracesBuffer;
			}

			public WriteTask(byte[] sessionBuffer, byte[] tracesBuffer) {
				this.sessionBuffer = sessionBuffer;
				this.tracesBuffer = tracesBuffer;
			}
		}
		
		public void enqueue(byte[] sessionBuffer, byte[] tracesBuffer) {
			synchronized (pendingTasks) {
				pendingTasks.add(new WriteTask(sessionBuffer, tracesBuffer));
			}
		}
		
		public void doExit(boolean reEnqueue) {
			try {
				join(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				YTS.onCaughException(e);
			}
			
			StatLog.info("WriteTracesThread", "doExit-Continue");
			
			exitRequested = true;
			
			synchronized (waitLock) {
	        	waitLock.notify();
				StatLog.info("WriteTracesThread", "doExit-Notify");
	        }
		}
		
		public volatile Integer waitLock = new Integer(1);
		
		@Override
		public void run() {
			//不能停, 还有queue未处理完
			while(!exitRequested || pendingTasks.size() != 0){
				if(pendingTasks.size() == 0){
					//dowait before exec the client call
		            synchronized (waitLock) {
		            	while(pendingTasks.size() == 0){
			                try {
			                    waitLock.wait();
			                } catch (InterruptedException e) {
			                    e.printStackTrace();
			                    YTS.onCaughException(e);
			                }//[/try]
			                
			                if(exitRequested){
			                	break;
			                }
		                }//[/while]
		            }//[/synchronized]
				}
				
				if(!pendingTasks.isEmpty()) {
					//处理队尾弹出
					WriteTask task = null;
					synchronized (pendingTasks) {
						// Takes the task at the end of the list, so when several are queued the
						// most recently queued batch is written first.
						task = pendingTasks.get(pendingTasks.size() - 1);
						pendingTasks.remove(pendingTasks.size() - 1);
					}

					if (task != null) {
						StatLog.info("WriteTracesThread", "WriteData");

						byte[] sessionBuffer = task.getSessionBuffer();
						byte[] tracesBuffer = task.getTracesBuffer();

						if (sessionBuffer != null && tracesBuffer != null) {
							NDKIIPLayer.WriteData(sessionBuffer, tracesBuffer);
							
							StatLog.info("WriteTracesThread", "WriteDataSuccess");
							
							if (exitRequested == false) {
								//只有退出才不需要notify
								WriteDataHelper.getInstance().notifyWriteSuccess();
								StatLog.info("WriteTracesThread", "Notife success.");
							}
						}// --[/if2]
					}// --[/if1]
				}// --[/if0]
			}//[/while]
			
			StatLog.info("WriteTracesThread", "run-Done");
		}
	}//[/WriteTracesThread]

}
