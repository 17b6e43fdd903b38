/*
 * Answers a device query by loading the locally stored device and rebroadcasting its identifiers,
 * encrypted, under the action "TBS.FoundIT". The extra keys match the ones BFoundIt reads. Only a
 * stored device with a non-zero checksum that matches its recomputed value is sent. The query is
 * aborted first, so receivers later in the ordered broadcast do not see it.
 */
package com.taobao.statistic.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.garnevio.android.utils.CryptoUtils;
import org.garnevio.android.utils.StringUtils;

public class BQueryWhoHasOne extends BroadcastReceiver {
    /**
     * Holds DeviceInfo.deviceLock while encrypting and sending. A null context or device, any
     * empty ciphertext or an encryption exception means nothing is sent, and the caller is not
     * told.
     */
    static void broadcastDevice(Context context, Device device) {
        if (context != null && device != null) {
            synchronized (DeviceInfo.deviceLock) {
                Intent sendIntent = new Intent();
                sendIntent.setAction("TBS.FoundIT");

                try {
                    String imei = CryptoUtils.encrypt(DeviceInfo.encryptionKey, device.getImei());
                    String imsi = CryptoUtils.encrypt(DeviceInfo.encryptionKey, device.getImsi());
                    String deviceId = CryptoUtils.encrypt(DeviceInfo.encryptionKey, device.getDeviceId());
                    String utdid = CryptoUtils.encrypt(DeviceInfo.encryptionKey, device.getUtdid());
                    if (!StringUtils.isEmpty(imei) && !StringUtils.isEmpty(imsi) && !StringUtils.isEmpty(deviceId) && !StringUtils.isEmpty(utdid)) {
                        sendIntent.putExtra("e", imei);
                        sendIntent.putExtra("s", imsi);
                        sendIntent.putExtra("d", deviceId);
                        sendIntent.putExtra("u", utdid);
                        sendIntent.putExtra("t", device.getCreateTimestamp());
                        sendIntent.putExtra("S", device.getCheckSum());
                        // Only receivers holding this permission get the reply.
                        context.sendOrderedBroadcast(sendIntent, "com.taobao.statistic.permission.DEVICE_STATE");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            Device device = DeviceInfo.loadDevice(context);
            // Answer the query only with a stored device whose checksum is valid
            if (device != null && device.getCheckSum() != 0L && device.getCheckSum() == DeviceInfo.computeCheckSum(device)) {
                // Stops the ordered query from reaching lower-priority receivers once this one can
                // answer.
                this.abortBroadcast();
                broadcastDevice(context, device);
            }

        }
    }
}
