/*
 * Splits one uid's network traffic into Wi-Fi and mobile totals. Each cumulative snapshot from
 * TrafficSnapshots.takeSnapshot(uid) goes to a TrafficTracker under the access name held in
 * currentAccess, so traffic seen at a network change is charged to the network used before it. Set
 * the uid before any snapshot, since it starts at 0.
 */
package com.taobao.statistic.librarys.traffic;

import android.content.Context;

import com.taobao.statistic.librarys.connection.ConnectionListener;
import com.taobao.statistic.util.StringUtils;

public class TrafficMonitor implements ConnectionListener{

	private TrafficTracker tracker = new TrafficTracker();
	private String currentAccess = "";
	private int uid = 0;
	
	public void setUid(int uid) {
		this.uid = uid;
	}
	
	/**
	 * 按当前网络类型记录一次流量快照
	 */
	public void finish(){
		TrafficItem trafficItem = TrafficSnapshots.takeSnapshot(uid);
		recordTraffic(false, currentAccess, trafficItem);
	}
	
	/*
	 * 重置流量值
	 */
	public void reset(){
		// Zeroes the totals and the baseline, then records a snapshot that only becomes the new
		// baseline; when currentAccess is empty the snapshot is dropped and no baseline is set.
		tracker.clear();
		TrafficItem trafficItem = TrafficSnapshots.takeSnapshot(uid);
		recordTraffic(false, currentAccess, trafficItem);
	}

	@Override
	public void onAccessChanged(Context context 
			,String pAccess, String pAccessSubType) {
		TrafficItem trafficItem = TrafficSnapshots.takeSnapshot(uid);
		if(trafficItem != null){
			// Before the first change currentAccess is empty, so the snapshot is filed under the
			// new access and only sets the first baseline.
			if (!StringUtils.isEmpty(currentAccess)) {
				recordTraffic(false,currentAccess,trafficItem);
			} else {
				recordTraffic(false,pAccess,trafficItem);
			}
		}
		currentAccess = pAccess;
	}

	private void recordTraffic(boolean isPageFinish,String pAccess, TrafficItem pTrafficItem) {
		if (pTrafficItem != null) {
			if (!StringUtils.isEmpty(pAccess)) {
				// Only the exact name Wi-Fi feeds the Wi-Fi bucket; any other non-empty name
				// counts as mobile, and an empty name drops the snapshot.
				if (pAccess.equals("Wi-Fi")) {
					if (!isPageFinish) {
						tracker.addWifiTraffic(pTrafficItem);
					}
				} else {
					if (!isPageFinish) {
						tracker.addMobileTraffic(pTrafficItem);
					}
				}
			}
		}
	}
	
	/**
	 * 得到移动网络总流量.
	 * 返回bytes大小
	 * @return
	 */
	public long getMobileTotal(){
		return tracker.getMobileTotal();
	}
	
	/**
	 * 得到无线网络总流量
	 * 返回bytes大小
	 * @return
	 */
	public long getWifiTotal(){
		return tracker.getWifiTotal();
	}
	
	/**
	 * 得到移动网络总接收流量
	 * 返回bytes大小
	 * @return
	 */
	public long getMobileRxBytes(){
		return tracker.getMobileRxBytes();
	}
	
	/**
	 * 得到移动网络总发送流量
	 * 返回bytes大小
	 * @return
	 */
	public long getMobileTxBytes(){
		return tracker.getMobileTxBytes();
	}
	
	/**
	 * 得到无线网络接收流量
	 * 返回bytes大小
	 * @return
	 */
	public long getWifiRxBytes(){
		return tracker.getWifiRxBytes();
	}
	
	/**
	 * 得到无线网络发送流量
	 * 返回bytes大小
	 * @return
	 */
	public long getWifiTxBytes(){
		return tracker.getWifiTxBytes();
	}

}
