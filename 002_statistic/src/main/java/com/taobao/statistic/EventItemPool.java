/*
 * Recycles EventItem objects. obtain hands out an idle item or a new one and tracks it as in use,
 * and recycle moves it back to the idle list. trim halves the idle list when it has grown large.
 * All three run under the pool's monitor, because obtain and recycle are synchronized and trim is
 * called only from recycle.
 */
package com.taobao.statistic;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

class EventItemPool {
	
	private static EventItemPool instance = null;
	
	private static ReentrantLock lock = new ReentrantLock();
	
	private Vector<EventItem> inUseItems = null;
	
	private Vector<EventItem> idleItems = null;
	
	/**
	 * Time of the last trim. It starts at 0, so the first trim is not held back by the 15 s gap.
	 */
	private long lastTrimTime = 0l;
	
	static EventItemPool getInstance() {
		if (null == instance) {
			try {
				lock.lock();
				if (null == instance) {
					instance = new EventItemPool();
				}
			} finally {
				lock.unlock();
			}
		}
		return instance;
	}
	
	private EventItemPool() {
		inUseItems = new Vector<EventItem>();
		idleItems = new Vector<EventItem>();
	}
	
	synchronized EventItem obtain() {
		if (0 < idleItems.size()) {
			EventItem eItem = idleItems.elementAt(0);
			inUseItems.add(eItem);
			idleItems.remove(eItem);
			return eItem;
		}
		
		EventItem newToUse = new EventItem();
		inUseItems.add(newToUse);
		return newToUse;
	}
	
	synchronized void recycle(EventItem eventItemObject) {
		if (null != eventItemObject) {
			// Items that are not tracked as in use, such as ones already recycled, are ignored but
			// still trigger a trim.
			if (inUseItems.contains(eventItemObject)) {
				if (!idleItems.contains(eventItemObject)) {
					idleItems.add(eventItemObject);
				}
				inUseItems.remove(eventItemObject);
			}
			trim();
		}
	}
	
	private void trim() {
		long currentTimestamp = System.currentTimeMillis();
		// If the clock moved backwards, the reference is reset so the 15 s gap is measured from
		// now.
		if (currentTimestamp < lastTrimTime) {
			lastTrimTime = currentTimestamp;
		}
		
		// Trims only when there are more than 10 idle items, more than 15 s have passed and idle
		// exceeds twice in use. For example, 12 idle and 5 in use drops 6 items from the front,
		// leaving 6.
		if (10 < idleItems.size()) {
			if (currentTimestamp - lastTrimTime > 15000
			&& idleItems.size() > inUseItems.size() * 2) {
				int releaseCount = idleItems.size() / 2;
				if (releaseCount > 0) {
					for (int i = 0; i < releaseCount; i++) {
						if (0 < idleItems.size()) {
							idleItems.remove(0);
						}
					}
				}
				lastTrimTime = currentTimestamp;
			}
		}
	}
	
}
