/*
 * Accumulates Wi-Fi and mobile byte totals from successive cumulative readings, adding each
 * reading's growth over the previous one to the bucket the caller names. Both add methods share
 * one baseline, lastSnapshot, so the order of readings across buckets matters. Every method
 * synchronizes on the instance.
 */
package org.garnevio.android.library.traffic;

public class TrafficTracker {

	private TrafficSnapshot mobileTraffic = null;
	private TrafficSnapshot wifiTraffic = null;
	private TrafficSnapshot lastSnapshot = null;

	public TrafficTracker() {
		mobileTraffic = new TrafficSnapshot();
		wifiTraffic = new TrafficSnapshot();
	}

	public synchronized long getMobileTotal() {
		if (mobileTraffic != null) {
			return mobileTraffic.getTotal();
		}
		return 0;
	}

	public synchronized long getWifiTotal() {
		if (wifiTraffic != null) {
			return wifiTraffic.getTotal();
		}
		return 0;
	}
	
	public synchronized long getMobileRx(){
		if(mobileTraffic != null){
			return mobileTraffic.getRx();
		}
		return 0;
	}
	
	public synchronized long getMobileTx(){
		if(mobileTraffic != null){
			return mobileTraffic.getTx();
		}
		return 0;
	}
	
	public synchronized long getWifiRx(){
		if(wifiTraffic != null){
			return wifiTraffic.getRx();
		}
		return 0;
	}
	
	public synchronized long getWifiTx(){
		if(wifiTraffic != null){
			return wifiTraffic.getTx();
		}
		return 0;
	}

	public void addMobile(TrafficSnapshot snapshot) {
		synchronized (this) {
			if (snapshot != null) {
				if (lastSnapshot != null) {
					// Each difference adds to the totals. For example, rx 1000 then 1500 adds 500.
					long rxDelta = snapshot.getRx() - lastSnapshot.getRx();
					long txDelta = snapshot.getTx() - lastSnapshot.getTx();
					// A delta is counted only when both directions grew; otherwise the reading
					// just becomes the new baseline, so rx going from 1000 to 1500 with tx
					// unchanged adds nothing.
					if (txDelta > 0 && rxDelta > 0) {
						mobileTraffic.setRx(mobileTraffic.getRx() + rxDelta);
						mobileTraffic.setTx(mobileTraffic.getTx() + txDelta);
					}
				}
				lastSnapshot = snapshot;
			}
		}
	}

	public void addWifi(TrafficSnapshot snapshot) {
		synchronized (this) {
			if (snapshot != null) {
				if (lastSnapshot != null) {
					long rxDelta = snapshot.getRx() - lastSnapshot.getRx();
					long txDelta = snapshot.getTx() - lastSnapshot.getTx();
					if (txDelta > 0 && rxDelta > 0) {
						wifiTraffic.setRx(wifiTraffic.getRx() + rxDelta);
						wifiTraffic.setTx(wifiTraffic.getTx() + txDelta);
					}
				}
				lastSnapshot = snapshot;
			}
		}
	}

	public void clear() {
		synchronized (this) {
			if (mobileTraffic != null) {
				mobileTraffic.setRx(0);
				mobileTraffic.setTx(0);
			}
			if (wifiTraffic != null) {
				wifiTraffic.setRx(0);
				wifiTraffic.setTx(0);
			}
			// Dropping the baseline makes the next add record only a reading, not a delta.
			lastSnapshot = null;
		}
	}

}
