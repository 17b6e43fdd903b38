/*
 * Holds sent and received byte counts, used both for a single reading and for accumulated totals.
 */
package org.garnevio.android.library.traffic;

public class TrafficSnapshot {
	private long tx = 0;
	private long rx = 0;

	public long getTx() {
		return tx;
	}

	public void setTx(long tx) {
		this.tx = tx;
	}

	public long getRx() {
		return rx;
	}

	public void setRx(long rx) {
		this.rx = rx;
	}

	public long getTotal() {
		return rx + tx;
	}

}
