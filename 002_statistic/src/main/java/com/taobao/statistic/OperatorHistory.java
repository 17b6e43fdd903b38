/*
 * Keeps a bounded, lazily created history of user actions. recordEvent turns an event id into a
 * short action text and hands it to ActionHistory, and getHistory joins the most recent texts into
 * one comma-separated string.
 */
package com.taobao.statistic;

import com.taobao.statistic.library.ActionHistory;

import java.util.concurrent.locks.ReentrantLock;

/**
 * @功能 事件操作历史记录
 */
class OperatorHistory extends ActionHistory {

    private static OperatorHistory instance = null;     //唯一实例化
    private static ReentrantLock lock = new ReentrantLock();    //线程锁
    private final String separator = ",";    //分隔符
    private final int maxActionCount = 50;    //Action最大数量
    
    /**
     * @功能 构造函数
     */
    private OperatorHistory() {

        // Passes a text-size limit of 1024 and the action cap of 50 to the base class before any
        // action is recorded.
        setMaxTextSize(1024);
        setMaxActions(maxActionCount);
    }
    
    /**
     * @功能 获取唯一实例
     * @return
     */
    static OperatorHistory getInstance() {
        
        //同步
        if (instance == null) {
            try {

                lock.lock();
                if (instance == null) {

                    instance = new OperatorHistory();
                }
            }
            finally {

                lock.unlock();
            }
        }
        return instance;
    }

    /**
     * @功能 记录事件，如进入窗口、选择控件等
     */
    void recordEvent(String pageName, int eventId, String controlName, String actionName, String param, String... args) {
       
        //根据事件生成动作描述.
    	String action = "";
        // Only these four ids produce text, and any other id leaves action empty while it is still
        // passed to addAction; for example, 2102 with controlName "list" and param "3" gives
        // "Selected:list index:3".
        switch (eventId) {
            case 2001:  //进入一个activity或者page
                action = "EnterPage:" + pageName;
                break;
            case 1010:   //进入后台
                action = "ToBackground";
                break;
            case 2101:  //UI点击事件
                action = "-:" + controlName;
                break;
            case 2102:  //Ui点击事件带一个值.
                action = "Selected:" + controlName + " index:" + param;
                break;
        }
        this.addAction(action);
    }

    /**
     * @功能 获取事件操作历史记录
     */
    String getHistory() {
        
        // Asks for as many recent actions as the cap allows, so up to every kept action appears in
        // the joined string.
        return this.joinRecent(maxActionCount, separator);
    }
}
