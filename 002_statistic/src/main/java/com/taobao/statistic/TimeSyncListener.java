/*
 * Callback that TimeSync invokes when applyServerTime accepts a server timestamp.
 */
package com.taobao.statistic;

interface TimeSyncListener {
	
	/**
	 * 服务端时间同步监听接口，在时间同步完成之后被调用。
	 */
	void onTimeSynced();
}
