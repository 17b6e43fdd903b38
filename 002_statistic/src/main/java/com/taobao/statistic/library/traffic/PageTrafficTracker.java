/*
 * Tracks network traffic for the app's uid, keeping its own counters while also feeding the shared
 * counters of TrafficManager. Readings come from TrafficReader.readSnapshot and are credited to
 * the network held in currentNetwork, which onConnectionChange sets. snapshot and refresh move
 * only the shared counters, while finish and a connection change update the local ones as well.
 * uid starts at 0 until setUid changes it.
 */
package com.taobao.statistic.library.traffic;

import android.content.Context;

import com.taobao.statistic.util.StringUtil;
import com.taobao.statistic.library.connection.OnConnectionChangeListener;

import java.util.concurrent.locks.ReentrantLock;

public class PageTrafficTracker
  implements OnConnectionChangeListener
{
  private TrafficCounters counters = new TrafficCounters();
  private static PageTrafficTracker instance = null;
  private static ReentrantLock instanceLock = new ReentrantLock();

  private String currentNetwork = "";

  private int uid = 0;

  public static PageTrafficTracker getInstance() {
    if (instance == null) {
      try {
        instanceLock.lock();
        if (instance == null) {
          instance = new PageTrafficTracker();
        }

      }
      finally {
        instanceLock.unlock();
      }
    }
    return instance;
  }

  private PageTrafficTracker() {
  }

  public void setUid(int uid) {
    this.uid = uid;
  }

  public void finish() {
    TrafficSnapshot snapshot = TrafficReader.readSnapshot(this.uid);
    updateTraffic(false, this.currentNetwork, snapshot);
  }

  public void refresh() {
    snapshot();
  }

  public void snapshot() {
    TrafficSnapshot snapshot = TrafficReader.readSnapshot(this.uid);
    updateTraffic(true, this.currentNetwork, snapshot);
  }

  public TrafficManager getTrafficManager() {
    return TrafficManager.getInstance();
  }

  public void onConnectionChange(Context ctx, String nwType, String nwSubType)
  {
    TrafficSnapshot snapshot = TrafficReader.readSnapshot(this.uid);

    if (snapshot != null) {
      // Traffic since the last reading belongs to the network being left, so it is credited before
      // currentNetwork switches to nwType. On the first change there is no previous network, and
      // nwType is used instead.
      if (!StringUtil.isEmpty(this.currentNetwork))
        updateTraffic(false, this.currentNetwork, snapshot);
      else {
        updateTraffic(false, nwType, snapshot);
      }
    }
    this.currentNetwork = nwType;
  }

  /**
   * Also resets TrafficManager, so both singletons start with zeroed counters on their next use.
   */
  public void reset() {
    instance = null;
    TrafficManager.getInstance().reset();
  }

  // a snapshot only updates the global counters, not this page's counters
  private void updateTraffic(boolean isSnapshot, String network, TrafficSnapshot snapshot)
  {
    if ((snapshot != null) && (!StringUtil.isEmpty(network))) {
      // Only the exact type "Wi-Fi" counts as Wi-Fi; every other non-empty type goes to the mobile
      // counters. An empty network or a null snapshot records nothing.
      if (network.equals("Wi-Fi")) {
        if (!isSnapshot) {
          this.counters.updateWifi(snapshot);
        }

        TrafficManager.getInstance().getCounters().updateWifi(snapshot);
      }
      else {
        if (!isSnapshot) {
          this.counters.updateMobile(snapshot);
        }

        TrafficManager.getInstance().getCounters().updateMobile(snapshot);
      }
    }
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
