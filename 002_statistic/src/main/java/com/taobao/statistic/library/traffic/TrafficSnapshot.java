/*
 * Holds a received count and a sent count, used both for one cumulative reading and for running
 * totals; getTotal adds the two.
 */
package com.taobao.statistic.library.traffic;

public class TrafficSnapshot
{
  private long tx = 0L;
  private long rx = 0L;

  public long getTx() {
    return this.tx;
  }

  public void setTx(long tx) {
    this.tx = tx;
  }

  public long getRx() {
    return this.rx;
  }

  public void setRx(long rx) {
    this.rx = rx;
  }

  public long getTotal() {
    return this.rx + this.tx;
  }
}
