/*
 * Splits one uid's traffic into Wi-Fi and mobile totals. It takes a snapshot on every connection
 * change and credits the growth since the previous snapshot to the network that was active before
 * the change. uid stays 0 until setUid is called.
 */
package org.garnevio.android.library.traffic;

import android.content.Context;

import org.garnevio.android.library.connection.OnConnectionChangeListener;
import org.garnevio.android.utils.StringUtils;

public class TrafficRecorder implements OnConnectionChangeListener {

	private TrafficTracker tracker = new TrafficTracker();
	private String lastAccess = "";
	private int uid = 0;

	public void setUid(int value) {
		this.uid = value;
	}

	public void finish() {
		TrafficSnapshot snapshot = TrafficReader.getUidSnapshot(uid);
		record(false, lastAccess, snapshot);
	}

	public void reset() {
		tracker.clear();
		TrafficSnapshot snapshot = TrafficReader.getUidSnapshot(uid);
		record(false, lastAccess, snapshot);
	}

	@Override
	public void onConnectionChange(Context context, String access,
			String accessSubType) {
		TrafficSnapshot snapshot = TrafficReader.getUidSnapshot(uid);
		if (snapshot != null) {
			// Traffic since the last snapshot belongs to the previous network; on the first change
			// there is no previous one, so the new access is used, which in a fresh tracker only
			// sets the baseline.
			if (!StringUtils.isEmpty(lastAccess)) {
				record(false, lastAccess, snapshot);
			} else {
				record(false, access, snapshot);
			}
		}
		lastAccess = access;
	}

	private void record(boolean isPageFinish, String access,
			TrafficSnapshot snapshot) {
		if (snapshot != null && !StringUtils.isEmpty(access)) {
			// Only the exact string Wi-Fi counts as Wi-Fi; any other nonempty access is counted as
			// mobile.
			if (access.equals("Wi-Fi")) {
				if (!isPageFinish) {
					tracker.addWifi(snapshot);
				}
			} else {
				if (!isPageFinish) {
					tracker.addMobile(snapshot);
				}
			}
		}
	}
	
	public long getMobileTotal(){
		return tracker.getMobileTotal();
	}
	
	public long getWifiTotal(){
		return tracker.getWifiTotal();
	}
	
	public long getMobileRx(){
		return tracker.getMobileRx();
	}
	
	public long getMobileTx(){
		return tracker.getMobileTx();
	}
	
	public long getWifiRx(){
		return tracker.getWifiRx();
	}
	
	public long getWifiTx(){
		return tracker.getWifiTx();
	}	

}
