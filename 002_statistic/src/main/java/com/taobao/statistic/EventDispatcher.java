/*
 * Queues user events and hands them in batches to EventRecorder on one daemon thread. This happens
 * only while dispatch is enabled and TimeSync reports a valid server time; otherwise events go to
 * DelayEventItemPool. dispatch appends to the shared pendingEvents list, starts the thread on
 * first use and notifies its monitor. The thread swaps the list out under its lock, records each
 * item and returns it to EventItemPool. stopThread asks the thread to finish the queue and exit,
 * and clearThread drops the reference so a later dispatch starts a new thread.
 */
package com.taobao.statistic;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 主要负责将用户放置在事件队列中的事件进行处理，并转发给EventRecorder；
 * 只有在Timestamp获取之后，才进行处理。 
 */
class EventDispatcher {
	
	/**
	 * EventDispatcher单例对象
	 */
	private static EventDispatcher instance = null;
	
	/**
	 * 单例申请与初始化锁对象
	 */
	private static ReentrantLock lock = new ReentrantLock();
	
	/**
	 * 没有来得及处理的事件列表
	 */
	private ArrayList<EventItem> pendingEvents = null; 
	
	/**
	 * When false, dispatch sends every event to DelayEventItemPool instead of the queue.
	 */
	private boolean dispatchEnabled = true;
	
	/**
	 * Clearing instance makes the next getInstance build a new dispatcher. A running
	 * DispatchThread still works on this object's list.
	 */
	void reset() {
		if(pendingEvents != null) {
			pendingEvents.clear();
		}
		instance = null;
	}
	
	/**
	 * 事件处理线程
	 */
	private DispatchThread dispatchThread = null;
	
	/**
	 * EventDispatcher构造方法
	 */
	private EventDispatcher() {
		pendingEvents = new ArrayList<EventItem>();
	}
	
	void setDispatchEnabled(boolean eventDispatchSwitch) {
		dispatchEnabled = eventDispatchSwitch;
		// Every change of the switch, on or off, calls stopDelaying on the delay pool.
		DelayEventItemPool.getInstance().stopDelaying();
	}
	
	/**
	 * 获取EventDispatcher单例对象
	 * @return	EventDispatcher单例对象
	 */
	static EventDispatcher getInstance() {
		// Double-checked creation under the lock, so concurrent first callers share one
		// dispatcher.
		if(null == instance){
			try{
				lock.lock();
				if(null == instance){
					instance = new EventDispatcher();
				}
			}finally{
				lock.unlock();
			}
		}
		return instance;
	}
	
	void stopThread() {
		if(dispatchThread != null) {
			dispatchThread.exit(true);
		}
	}
	
	void clearThread() {
		dispatchThread = null;
	}
	
	/**
	 * 将一个事件放入队列，等待处理线程进行处理
	 * @param eventItem	用户的事件对象
	 */
	void dispatch(EventItem eventItem) {
		if (null != eventItem) {
			/** 如果开关是开的，同时时间同步开关是开启的，那么就继续执行，否则，就将数据缓存 */
			if (dispatchEnabled
					&& TimeSync.getInstance().isValid()){
				// Adding under the list's monitor pairs with the thread's clone-and-clear under
				// the same monitor, so no event slips between the copy and the clear.
				synchronized (pendingEvents) {
					pendingEvents.add(eventItem);
				}
				// Synchronizing on this keeps two first callers from starting two threads.
				synchronized (this) {
					if (null == dispatchThread) {
						dispatchThread = new DispatchThread();
						dispatchThread.setName("Usaertrack:EventDispatchThread");
						dispatchThread.setDaemon(true);
						dispatchThread.start();
					}
				}
				
				// notify wakes the thread if it waits; if it is busy, its next loop test sees the
				// non-empty list.
				synchronized (dispatchThread.monitor) {
					dispatchThread.monitor.notify();
				}
			} else {
				DelayEventItemPool.getInstance().addItem(eventItem);
			}
		}
	}
	
	class DispatchThread extends Thread {
		private volatile boolean exitRequested = false;
		public volatile Integer monitor = new Integer(1);
		
		/**
		 * Waits up to 100 ms for the thread to end, then sets the flag and notifies so that a
		 * waiting thread rechecks exitRequested.
		 */
		public void exit(boolean needJoin) {
			try {
				join(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				YTS.onCaughException(e);
			}
			StatLog.info("EventDispatchThread", "doExit-Continue");
			exitRequested = true;
			synchronized (monitor) {
				monitor.notify();
				StatLog.info("EventDispatchThread", "doExit-Notify");
			}
		}
		
		@Override
		public void run() {

			// Keeps looping after exit is requested until the queue is empty, so events already
			// queued are still recorded.
			while ((exitRequested == false) || (pendingEvents.size() != 0)) {

				if (pendingEvents.size() == 0) {
					synchronized (monitor) {
						while (pendingEvents.size() == 0) {
							try {
								monitor.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
								YTS.onCaughException(e);
							}
							// An exit request ends the wait even with an empty queue, which lets
							// the outer test stop the loop.
							if (exitRequested) {
								break;
							}
						}
					}
				}
				
				ArrayList<EventItem> tempQueue = null;
				
				synchronized (pendingEvents){
					if(pendingEvents.size() > 0){
						// Working on a copy lets dispatch keep adding events while recordEvent
						// runs outside the lock.
						tempQueue = (ArrayList<EventItem>)pendingEvents.clone();
						pendingEvents.clear();
					}
				}
				
				if(tempQueue != null && tempQueue.size() > 0){
					for(EventItem eItem : tempQueue){
						EventRecorder.getInstance().recordEvent(eItem.getPageName(), eItem.getEventId(), eItem.getArg1(), eItem.getArg2(), eItem.getArg3(), eItem.getKvs());
						// Each item returns to the pool after recording, so a caller must not
						// reuse an item once it has been dispatched.
						EventItemPool.getInstance().recycle(eItem);
					}
				}
			}
			StatLog.info("EventDispatchThread", "run-Done");
		}
	}
}
