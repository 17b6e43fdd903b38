/*
 * Keeps string values in the app's private SharedPreferences file "usertrack_depository" behind
 * one lazily created shared instance. init must supply a Context first; until then put does
 * nothing and get returns an empty string. reset drops the instance, so the next getInstance call
 * builds a fresh one that needs init again.
 */
package com.taobao.statistic.library;

import android.content.Context;
import android.content.SharedPreferences;

import org.garnevio.android.utils.StringUtils;

import java.util.concurrent.locks.ReentrantLock;

public class DepositoryStore
{
  private static DepositoryStore instance = null;
  private static ReentrantLock instanceLock = new ReentrantLock();
  private Context context = null;

  public static DepositoryStore getInstance() {
    if (instance == null) {
      try {
        // The null check repeats inside the lock so two threads racing here create just one
        // instance.
        instanceLock.lock();
        if (instance == null) {
          instance = new DepositoryStore();
        }

      }
      finally {
        instanceLock.unlock();
      }
    }
    return instance;
  }

  public void init(Context ctx) {
    this.context = ctx;
  }

  public void put(String key, Object data) {
    if ((!StringUtils.isEmpty(key)) && (this.context != null)) {
      SharedPreferences preferences = this.context.getSharedPreferences("usertrack_depository", Context.MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          // Every value is stored as text through StringUtils.asString. commit() writes
          // synchronously.
          editor.putString(key, StringUtils.asString(data));
          editor.commit();
        }

      }

    }

  }

  public String get(String key)
  {
    String value = "";

    if ((!StringUtils.isEmpty(key)) && (this.context != null)) {
      SharedPreferences preferences = this.context.getSharedPreferences("usertrack_depository", Context.MODE_PRIVATE);

      if (preferences != null) {
        // A missing key reads as an empty string, the same result as a null or empty key.
        value = preferences.getString(key, "");
      }

    }

    return value;
  }

  public void reset() {
    instance = null;
  }
}
