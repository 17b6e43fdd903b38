/*
 * Accumulates received and sent counts per network type from a series of cumulative readings. Each
 * update subtracts the previous reading stored in lastSnapshot and adds the difference to the
 * mobile or Wi-Fi totals. That single baseline is shared by both update methods, so a Wi-Fi update
 * measures from whichever reading came last, mobile or not. All reads and updates synchronize on
 * the instance.
 */
package com.taobao.statistic.library.traffic;

public class TrafficCounters
{
  private TrafficSnapshot mobileCounter = null;

  private TrafficSnapshot wifiCounter = null;

  private TrafficSnapshot lastSnapshot = null;

  public TrafficCounters() {
    // Both totals start at zero, since a new TrafficSnapshot has rx and tx of 0.
    this.mobileCounter = new TrafficSnapshot();
    this.wifiCounter = new TrafficSnapshot();
  }

  public synchronized long getMobileTotal() {
    if (this.mobileCounter != null) {
      return this.mobileCounter.getTotal();
    }
    return 0L;
  }

  public synchronized long getWifiTotal()
  {
    if (this.wifiCounter != null) {
      return this.wifiCounter.getTotal();
    }
    return 0L;
  }

  public synchronized long getMobileRx()
  {
    if (this.mobileCounter != null) {
      return this.mobileCounter.getRx();
    }
    return 0L;
  }

  public synchronized long getMobileTx()
  {
    if (this.mobileCounter != null) {
      return this.mobileCounter.getTx();
    }
    return 0L;
  }

  public synchronized long getWifiRx()
  {
    if (this.wifiCounter != null) {
      return this.wifiCounter.getRx();
    }
    return 0L;
  }

  public synchronized long getWifiTx()
  {
    if (this.wifiCounter != null) {
      return this.wifiCounter.getTx();
    }
    return 0L;
  }

  public void updateMobile(TrafficSnapshot current)
  {
    synchronized (this) {
      if (current != null) {
        // The first reading only sets the baseline and adds nothing.
        if (this.lastSnapshot != null) {
          // Deltas add to the stored values: a previous rx of 1000 and a current rx of 1500 add
          // 500. The values change only when both deltas are positive, but the baseline still
          // moves to current.
          long rxSpan = current.getRx() - this.lastSnapshot.getRx();
          long txSpan = current.getTx() - this.lastSnapshot.getTx();

          if ((txSpan > 0L) && (rxSpan > 0L)) {
            this.mobileCounter.setRx(this.mobileCounter.getRx() + rxSpan);
            this.mobileCounter.setTx(this.mobileCounter.getTx() + txSpan);
          }
        }

        this.lastSnapshot = current;
      }
    }
  }

  public void updateWifi(TrafficSnapshot current)
  {
    synchronized (this) {
      if (current != null) {
        if (this.lastSnapshot != null) {
          long rxSpan = current.getRx() - this.lastSnapshot.getRx();
          long txSpan = current.getTx() - this.lastSnapshot.getTx();

          // As in updateMobile, a reading where either count did not grow, such as after the
          // source counters restart, adds nothing but still becomes the new baseline.
          if ((txSpan > 0L) && (rxSpan > 0L)) {
            this.wifiCounter.setRx(this.wifiCounter.getRx() + rxSpan);
            this.wifiCounter.setTx(this.wifiCounter.getTx() + txSpan);
          }
        }

        this.lastSnapshot = current;
      }
    }
  }
}
