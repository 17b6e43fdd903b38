/*
 * Queues objects from any thread and hands them one at a time, in FIFO order, to a listener on a
 * single daemon worker thread. add starts the worker lazily and notifies queueLock. The worker
 * sleeps on queueLock while the queue is empty or dispatching is paused, and each object stays at
 * the queue head until its dispatch returns. shutdown flags the worker to drain the remaining
 * objects and waits briefly for it to finish.
 */
package org.garnevio.android.library.dispatch;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AsyncDispatcher<T> {

	private AsyncDispatcher<T>.DispatchThread dispatchThread = null;
	private ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<T>();
	private Object queueLock = new Object();
	private Object threadLock = new Object();
	private DispatchListener<T> listener = null;
	/**
	 * While false, queued objects wait until this turns true and the worker is notified.
	 */
	private boolean dispatchNow = true;
	private T currentObject = null;
	private CountDownLatch exitLatch = null;
	private boolean closing = false;
	private volatile boolean shutdown = false;
	
	
	public AsyncDispatcher(DispatchListener<T> listener, boolean dispatchNow) {
		this.listener = listener;
		this.dispatchNow = dispatchNow;
	}
	
	/**
	 * Only changes the flag; a paused worker keeps sleeping until the next add or wakeUp notifies
	 * it.
	 */
	public void setDispatchNow(boolean canDispatch){
		if (!shutdown){
			this.dispatchNow = canDispatch;
		}
	}
	
	public int size() {
		if (queue != null) {
			return queue.size();
		}
		return 0;
	}
	
	public boolean isShutdown(){
		return shutdown;
	}
	
	public void wakeUp() {
		if (shutdown || dispatchThread == null)
			return;
		synchronized (this.queueLock) {
			this.queueLock.notify();
		}
	}

	public void startThread() {
		if (shutdown)
			return;
		// Removes the object a previous worker was dispatching, so the new worker starts after it
		// instead of dispatching it again.
		if (currentObject != null) {
			if (queue.contains(currentObject)) {
				queue.remove(currentObject);
			}
		}
		synchronized (threadLock) {
			try {
				dispatchThread = new DispatchThread();
				dispatchThread.setName("ObjectDispatchThread");
				dispatchThread.setDaemon(true);
				dispatchThread.start();
			} catch (Exception e) {

			}
		}
	}

	public void add(T object) {
		if (shutdown)
			return;
		if (closing) {
			return;
		}
		if (listener == null) {
			return;
		}
		if (object == null) {
			return;
		}

		synchronized (threadLock) {
			try {
				if (dispatchThread == null) {
					dispatchThread = new DispatchThread();
					dispatchThread.setName("ObjectDispatchThread");
					dispatchThread.setDaemon(true);
					dispatchThread.start();
				}
			} catch (Exception e) {

			}
		}
		
		synchronized (this.queueLock) {
			queue.offer(object);
			queueLock.notify();
		}
	}
	
	public void shutdown(){
		if (shutdown){
			return;
		}
		shutdown = true;
		closing = true;
		Thread now = Thread.currentThread();
		// The name check keeps the worker from waiting on its own latch when the listener itself
		// calls shutdown.
		if (dispatchThread != null && now != null) {
			if (!now.getName().equals(dispatchThread.getName())) {
				synchronized (this.queueLock) {
					exitLatch = new CountDownLatch(1);
					dispatchThread.setExit(true);
					queueLock.notify();
				}
				try {
					// Waits at most three seconds for the drain; after that shutdown returns even
					// if objects remain.
					exitLatch.await(3000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
	}

	class DispatchThread extends Thread {

		private volatile boolean exitFlag = false;

		public void setExit(boolean exit) {
			exitFlag = exit;
		}

		@Override
		public void run() {
			for (;;) {
				T object;
				if (exitFlag) {
					// drain what is left before signalling the waiting shutdown
					while (!queue.isEmpty()) {
						object = queue.peek();
						if (object != null) {
							currentObject = object;
							listener.dispatch(object);
							currentObject = null;
							queue.remove(object);
						}
					}
					if (exitLatch != null) {
						exitLatch.countDown();
					}
					return;
				}
				if (!exitFlag && (!dispatchNow || queue.isEmpty())) {
					synchronized (queueLock) {
						// Rechecked under the lock so that a notify sent between the outer check
						// and wait is not lost.
						if (!exitFlag && (!dispatchNow || queue.isEmpty())) {
							try {
								queueLock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				if(dispatchNow){
					// The head stays queued while it is dispatched, so startThread can drop it.
					while (!queue.isEmpty()) {
						object = queue.peek();
						if (object != null) {
							currentObject = object;
							listener.dispatch(object);
							currentObject = null;
							queue.remove(object);			
						}
					}
				}				
			}
		}

	}

}
