/*
 * Receives a broadcast carrying encrypted device identifiers and decrypts them. It accepts the
 * result only if the four identifiers are non-empty and the checksum recomputed by DeviceInfo
 * matches the one sent. An accepted device is either handed to waiting threads or saved through
 * DeviceInfo. A waiting thread first registers a CountDownLatch with addLatch. When a valid device
 * arrives, it is stored in the shared static field, every registered latch is released and the
 * list is emptied, so each latch is released at most once. Waiting threads then read the device
 * through getFoundDevice.
 */
package com.taobao.statistic.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.garnevio.android.utils.CryptoUtils;
import org.garnevio.android.utils.StringUtils;

public class BFoundIt extends BroadcastReceiver {
    /**
     * Latches of callers waiting for a device reply; a Vector, so single adds and the size check
     * are themselves synchronized.
     */
    private static List<CountDownLatch> pendingLatches = new Vector<CountDownLatch>();
    /**
     * Volatile, so a thread released by its latch sees the device written just before the
     * countdown.
     */
    private static volatile Device foundDevice = null;

    /**
     * Static synchronized, so it shares the class lock with the release block in onReceive; a null
     * latch is ignored.
     */
    public static synchronized void addLatch(CountDownLatch latch) {
        if (latch != null) {
            pendingLatches.add(latch);
        }
    }

    public static Device getFoundDevice() {
        return foundDevice;
    }

    public synchronized void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            String imei = intent.getStringExtra("e");
            String imsi = intent.getStringExtra("s");
            String deviceId = intent.getStringExtra("d");
            String utdid = intent.getStringExtra("u");
            // A missing checksum extra reads as 0, which then must equal the recomputed checksum
            // to be accepted.
            long checkSum = intent.getLongExtra("S", 0L);
            if (!StringUtils.isEmpty(imei) && !StringUtils.isEmpty(imsi) && !StringUtils.isEmpty(deviceId) && !StringUtils.isEmpty(utdid)) {
                try {
                    imei = CryptoUtils.decrypt(DeviceInfo.encryptionKey, imei);
                    imsi = CryptoUtils.decrypt(DeviceInfo.encryptionKey, imsi);
                    deviceId = CryptoUtils.decrypt(DeviceInfo.encryptionKey, deviceId);
                    utdid = CryptoUtils.decrypt(DeviceInfo.encryptionKey, utdid);
                } catch (Exception e) {
                    // Any decryption failure drops the whole broadcast; no partial device is
                    // built.
                    e.printStackTrace();
                    return;
                }

                // Checked again because decryption can yield empty strings even from non-empty
                // input.
                if (!StringUtils.isEmpty(imei) && !StringUtils.isEmpty(imsi) && !StringUtils.isEmpty(deviceId) && !StringUtils.isEmpty(utdid)) {
                    Device device = new Device();
                    device.setImei(imei);
                    device.setImsi(imsi);
                    device.setDeviceId(deviceId);
                    device.setUtdid(utdid);
                    device.setCheckSum(checkSum);
                    long createTimestamp = intent.getLongExtra("t", 0L);
                    // A missing or non-positive timestamp leaves the Device's own default
                    // untouched, and the checksum is computed over that state.
                    if (createTimestamp > 0L) {
                        device.setCreateTimestamp(createTimestamp);
                    }

                    // Only accept the device if its checksum matches the one that was sent along
                    long computedCheckSum = DeviceInfo.computeCheckSum(device);
                    if (computedCheckSum == checkSum) {
                        // With no waiting caller the device is persisted instead of published, so
                        // foundDevice keeps its previous value.
                        if (pendingLatches.size() > 0) {
                            // Written before any countdown, so a released waiter never reads the
                            // old value.
                            foundDevice = device;
                            // addLatch holds the class lock, so no latch is added while these
                            // are counted down and cleared.
                            synchronized (BFoundIt.class) {
                                Iterator<CountDownLatch> iterator = pendingLatches.iterator();

                                while (iterator.hasNext()) {
                                    CountDownLatch latch = iterator.next();
                                    latch.countDown();
                                }

                                pendingLatches.clear();
                            }
                        } else {
                            DeviceInfo.saveDevice(device, context);
                        }
                    }

                }
            }
        }
    }
}
