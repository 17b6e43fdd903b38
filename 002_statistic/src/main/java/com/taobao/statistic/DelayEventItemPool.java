/*
 * Holds event items back while the statistics clock is not yet usable and releases them once it
 * is. A lazily created singleton either queues an item in a shared vector or commits it straight
 * to TraceManager. onTimeSynced, called as a TimeSyncListener, commits the queued items, returns
 * them to EventItemPool and flushes the engine. Every access to the vector goes through the static
 * poolLock. getTraceConstants turns the same queue into trace strings without draining it, and
 * reset empties the queue and drops the singleton.
 */
package com.taobao.statistic;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @功能 事件项目的延迟池
 */
public class DelayEventItemPool implements TimeSyncListener {
	
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance that
     * another thread published.
     */
    private static volatile DelayEventItemPool instance = null;    //实例化
    private static ReentrantLock lock = new ReentrantLock();    //建立同步
    private static ReentrantLock poolLock = new ReentrantLock();    //池锁
    private Vector<EventItem> items = new Vector<EventItem>();    //事件项目载体
    /**
     * Starts true, and while it is set addItem queues every item whatever the clock state; only
     * stopDelaying clears it.
     */
    private boolean delaying = true;    //延迟
    
    /**
     * @功能 构造函数
     */
    private DelayEventItemPool() {
    	
    }
    
    /**
     * @功能 停止延迟
     */
    void stopDelaying() {
    	
        delaying = false;
    }
    
    /**
     * @功能 重置内部属性
     */
    void reset() {
    	
        if (items != null) {

            poolLock.lock();
            try {
                items.clear();
            } finally {
                poolLock.unlock();
            }
        }
        // With the instance dropped, the next getInstance builds a new pool with an empty vector
        // and delaying back on, while callers that kept the old reference still use the old
        // object.
        instance = null;
    }

    /**
     * @功能 获取实例化
     * @return
     */
    static DelayEventItemPool getInstance() {
    	
        // Double-checked creation: the unlocked test skips the lock once the pool exists, and the
        // second test under the lock stops two racing threads from both constructing it.
        if (instance == null) {
            try {

                lock.lock();
                if (instance == null) {
                	
                    instance = new DelayEventItemPool();
                }
            }
            finally {
            
                lock.unlock();
            }
        }
        return instance;
    }
    
    /**
     * @功能 添加事件项目
     * @param eventItemObject
     */
    void addItem(EventItem eventItemObject) {
    	
        if (eventItemObject != null){
        	
            // For example, after stopDelaying and with a valid clock the item is committed at once
            // and never enters the vector.
            if (delaying || !TimeSync.getInstance().isValid()) {
                //建立同步
                try {

                    poolLock.lock();
                    // The duplicate check relies on EventItem equality, so an item already queued
                    // is not added twice.
                    if (!items.contains(eventItemObject)) {

                        StatLog.info("DelayEventItemPool", "addItem");
                        //添加事件项目.
                        items.add(eventItemObject);
                    }
                }finally{
                	
                	poolLock.unlock();
                }
            } else {
            	//提交一个事件的各个属性
                TraceManager.getInstance().commitEvent(eventItemObject.getPageName(),
                        eventItemObject.getEventId(),
                        eventItemObject.getArg1(),
                        eventItemObject.getArg2(),
                        eventItemObject.getArg3(),
                        eventItemObject.getKvs());
            }
        }
    }

    /**
     * @功能 时间同步完成时提交延迟的事件项目.
     */
    public void onTimeSynced() {
    	//建立同步
        try {

            poolLock.lock();
            // Drains while delaying, or when items were queued for invalid time after delaying
            // stopped, and only with valid time; otherwise the items stay queued. It does not
            // clear delaying itself.
            if(delaying || !items.isEmpty()){
            	
                //时间有效
                if (TimeSync.getInstance().isValid()) {
                	
                    StatLog.info("DelayEventItemPool", "doMore");
                    
                    //开始进行迭代操作
                    for(EventItem eventItem : items){
                    	
                    	TraceManager.getInstance().commitEvent(eventItem.getPageName(), eventItem.getEventId(),
                                 eventItem.getArg1(), eventItem.getArg2(),eventItem.getArg3(), eventItem.getKvs());
                        
                    	// Each item is recycled only after commitEvent has read its fields, and
                    	// the vector is cleared right after the loop.
                    	EventItemPool.getInstance().recycle(eventItem);
                    }
                    //清空记录
                    items.clear();
                    //刷新
                    StatisticEngine.getInstance().flush();
                }
            }
        }finally{
        	
        	poolLock.unlock();
        }
    }
    
    /**
     * @功能 转化为原始Traces跟踪
     * @return
     */
	ArrayList<String> getTraceConstants() {
		
		ArrayList<String> buffer = null;
		
		try {

			poolLock.lock();
			// On an empty queue buffer stays null, so callers get null rather than an empty list.
			if (items.size() > 0) {
			
				buffer = new ArrayList<String>(items.size());
				//遍历
				for (EventItem item : items) {
				
					String traceConstant = TraceManager.buildTrace(PageNameResolver
									.getInstance().resolve(item.getPageName()),
							item.getEventId(), item.getArg1(),
							item.getArg2(), item.getArg3(),
							item.getKvs());

					// Items for which buildTrace returns null are skipped, so the list can be
					// shorter than the queue.
					if (traceConstant != null) {
					
						buffer.add(traceConstant);
					}
				}
			}
		} finally {
		
			poolLock.unlock();
		}
		return buffer;
	}
}
