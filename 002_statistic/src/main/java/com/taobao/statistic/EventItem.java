package com.taobao.statistic;

/**
 * 常规事件记录对象
 */
class EventItem {
	
	//页面名称
	private String pageName = "-";
	//事件ID
	private int eventId = -1;
	//参数1
	private String arg1 = "-";
	//参数2
	private String arg2 = "-";
	//参数3
	private String arg3 = "-";
	//其它自定义参数，与上面4个参数拼成Key-Value-Pair
	private String[] kvs = null;	
	
	/**
	 * 给常规事件记录对象赋值
	 * @param classNameOrPageName	Activity的类或页面名称
	 * @param eventID				页面事件ID
	 * @param arg1					参数1
	 * @param arg2					参数2
	 * @param arg3					参数3
	 * @param kvs					事件的KVS属性
	 */
	void set(String classNameOrPageName, int eventID, String arg1, String arg2, String arg3, String ... kvs) {
	    // Fields keep the "-" and -1 defaults only until the first set; pooled items carry old
	    // values until set again.
	    this.pageName = classNameOrPageName;
	    this.eventId = eventID;
	    this.arg1 = arg1;
	    this.arg2 = arg2;
	    this.arg3 = arg3;
	    // The varargs array is kept by reference, so a caller passing an explicit array shares it
	    // with this item.
	    this.kvs = kvs;
	}
	
	/**
	 * 获取页面名称
	 * @return	返回页面名称
	 */
	public String getPageName() {
		return pageName;
	}
	
	/**
	 * 获取页面EventID
	 * @return	返回EventID
	 */
	public int getEventId() {
		return eventId;
	}
	
	/**
	 * 获取页面参数1
	 * @return 返回页面参数1
	 */
	public String getArg1() {
		return arg1;
	}
	
	/**
	 * 获取页面参数2
	 * @return	返回页面参数2
	 */
	public String getArg2() {
		return arg2;
	}
	
	/**
	 * 获取页面参数3
	 * @return	返回页面参数3
	 */
	public String getArg3() {
		return arg3;
	}
	
	/**
	 * 获取事件的kvs dict
	 * @return	返回事件的kvs
	 */
	public String[] getKvs() {
		return kvs;
	}
}
