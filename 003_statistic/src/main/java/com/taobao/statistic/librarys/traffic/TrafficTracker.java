/*
 * Turns successive cumulative traffic snapshots into running mobile and Wi-Fi totals by adding the
 * difference from the previous snapshot. Both add methods share one baseline, so a delta is
 * measured from the last snapshot whichever bucket it went to. Every method holds the instance
 * lock, and clear drops the baseline so the next snapshot adds nothing.
 */
package com.taobao.statistic.librarys.traffic;

public class TrafficTracker {
	private TrafficItem mobileTraffic = null;
	private TrafficItem wifiTraffic = null;
	/**
	 * Previous snapshot, shared by both buckets; null until the first add or after clear.
	 */
	private TrafficItem lastItem = null;

	public TrafficTracker() {
		mobileTraffic = new TrafficItem();
		wifiTraffic = new TrafficItem();
	}

	public synchronized long getMobileTotal() {
		if (mobileTraffic != null) {
			return mobileTraffic.getTotalBytes();
		}
		return 0L;
	}

	public synchronized long getWifiTotal() {
		if (wifiTraffic != null) {
			return wifiTraffic.getTotalBytes();
		}
		return 0L;
	}

	public synchronized long getMobileRxBytes() {
		if (mobileTraffic != null) {
			return mobileTraffic.getRxBytes();
		}
		return 0l;
	}

	public synchronized long getMobileTxBytes() {
		if (mobileTraffic != null) {
			return mobileTraffic.getTxBytes();
		}
		return 0l;
	}

	public synchronized long getWifiRxBytes() {
		if (wifiTraffic != null) {
			return wifiTraffic.getRxBytes();
		}
		return 0l;
	}

	public synchronized long getWifiTxBytes() {
		if (wifiTraffic != null) {
			return wifiTraffic.getTxBytes();
		}
		return 0l;
	}

	public void addMobileTraffic(TrafficItem pTrafficItem) {
		synchronized (this) {
			if (pTrafficItem != null) {
				if (lastItem != null) {
					// Example: last rx=100, tx=50 and new rx=180, tx=70 adds rx=80, tx=20.
					long rx = pTrafficItem.getRxBytes() - lastItem.getRxBytes();
					long tx = pTrafficItem.getTxBytes() - lastItem.getTxBytes();
					// A delta is added only when both directions grew.
					if (tx > 0 && rx > 0) {
						mobileTraffic.setRxBytes(mobileTraffic.getRxBytes() + rx);
						mobileTraffic.setTxBytes(mobileTraffic.getTxBytes() + tx);
					}
				}
				// The baseline moves even when the delta is skipped: last rx=100, tx=50 then
				// rx=180, tx=50 gives tx=0, so those 80 rx bytes are never added.
				lastItem = pTrafficItem;
			}
		}
	}

	public void addWifiTraffic(TrafficItem pTrafficItem) {
		synchronized (this) {
			if (pTrafficItem != null) {
				if (lastItem != null) {
					// Same delta rule as mobile traffic, measured against the same shared
					// baseline.
					long rx = pTrafficItem.getRxBytes() - lastItem.getRxBytes();
					long tx = pTrafficItem.getTxBytes() - lastItem.getTxBytes();

					if (tx > 0 && rx > 0) {
						wifiTraffic.setRxBytes(wifiTraffic.getRxBytes() + rx);
						wifiTraffic.setTxBytes(wifiTraffic.getTxBytes() + tx);
					}
				}
				lastItem = pTrafficItem;
			}
		}
	}

	public void clear() {
		synchronized (this) {
			if (mobileTraffic != null) {
				mobileTraffic.setRxBytes(0);
				mobileTraffic.setTxBytes(0);
			}

			if (wifiTraffic != null) {
				wifiTraffic.setRxBytes(0);
				wifiTraffic.setTxBytes(0);
			}

			lastItem = null;
		}
	}
}
