package com.taobao.statistic.librarys.traffic;

/**
 * Holds a traffic quantity, with separate counters for tx (transmit)
 * and rx (receive)
 */
public class TrafficItem {
	private long txBytes = 0;
	private long rxBytes = 0;

	/**
	 * @return number of transmitted bytes counted
	 */
	public long getTxBytes() {
		return txBytes;
	}

	/**
	 * Set number of transmitted bytes counted
	 */
	public void setTxBytes(long txBytes) {
		this.txBytes = txBytes;
	}

	/**
	 * @return number of received bytes counted
	 */
	public long getRxBytes() {
		return rxBytes;
	}

	/**
	 * Set number of received bytes counted
	 */
	public void setRxBytes(long rxBytes) {
		this.rxBytes = rxBytes;
	}

	/**
	 * 得到总共的流量
	 * 
	 * @return
	 */
	public long getTotalBytes() {
		// Example: rx=80 and tx=20 gives 100.
		return rxBytes + txBytes;
	}

}
