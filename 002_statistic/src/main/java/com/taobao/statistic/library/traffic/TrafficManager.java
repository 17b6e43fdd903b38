/*
 * Holds the app-wide traffic totals in one lazily created shared instance. PageTrafficTracker
 * writes into them through the package-private getCounters, and callers read them through the
 * getters.
 */
package com.taobao.statistic.library.traffic;

import java.util.concurrent.locks.ReentrantLock;

public class TrafficManager
{
  private TrafficCounters counters = new TrafficCounters();
  private static volatile TrafficManager instance = null;
  private static ReentrantLock instanceLock = new ReentrantLock();

  private int uid = 0;

  public static TrafficManager getInstance() {
    if (instance == null) {
      try {
        instanceLock.lock();

        if (instance == null) {
          instance = new TrafficManager();
        }

      }
      finally {
        instanceLock.unlock();
      }
    }
    return instance;
  }

  private TrafficManager() {
  }

  TrafficCounters getCounters() {
    return this.counters;
  }

  public void reset()
  {
    // Only the static reference is cleared. The next getInstance builds a new manager with zeroed
    // counters, while code still holding the old one keeps its totals.
    instance = null;
  }

  public long getMobileTotal()
  {
    return this.counters.getMobileTotal();
  }

  public long getWifiTotal()
  {
    return this.counters.getWifiTotal();
  }

  public long getMobileRx()
  {
    return this.counters.getMobileRx();
  }

  public long getMobileTx()
  {
    return this.counters.getMobileTx();
  }

  public long getWifiRx()
  {
    return this.counters.getWifiRx();
  }

  public long getWifiTx()
  {
    return this.counters.getWifiTx();
  }
}
