/*
 * Android Service that uploads record packages in the background, started by an intent carrying
 * "url" and "resourceIdentifier". handleIntent checks a process-wide lock table keyed "Lock_" plus
 * the identifier, refuses a second start for the same identifier within three minutes, and
 * otherwise runs an UploadThread. The thread builds its own ConfigStore and RecordManager, posts
 * packages for up to 60 seconds with a short backoff on failure, and on success removes the
 * package's handlers from the service lock store. When done it clears that store, resets the
 * ISYRunning marker, has the service drop the table entry through releaseLock, and stops the
 * service.
 */
package com.taobao.statistic.module.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.taobao.statistic.util.ResponseParser;
import com.taobao.statistic.core.Config;
import com.taobao.statistic.core.ConfigStore;
import com.taobao.statistic.core.TBSLog;
import com.taobao.statistic.core.store.KeyValueStore;
import com.taobao.statistic.module.record.RecordManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.garnevio.android.utils.StringUtils;

/**
 * 发送数据的后台业务，负责数据打包并提交到采集服务器
 */
public class Yolanda extends Service implements UploadListener {
    private final int defaultValue = 1;
    private UploadThread uploadThread = null;
    private boolean logEnabled = false;
    private String logPrefix = "TBSEngine:";
    /**
     * Static, so starts from different intents in this process share it; entries hold an empty
     * owner id and the start time.
     */
    private static Hashtable<String, UploadLock> uploadLocks = new Hashtable<String, UploadLock>();
    /**
     * Set only when a thread is started, so releaseLock removes the entry that this start created.
     */
    private String lockKey = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopService() {
        if (logEnabled) Log.i("BackgroundUpload", logPrefix + "StopSelf");
        stopSelf();
    }

    /*
     * 获取后台服务挂起的事件句柄
     */
    public static ArrayList<String> getPendingHandlers(ConfigStore hardConfig) {
        // Reloads the service lock store and returns each non-empty key as a handler name; a
        // missing config, store or data set yields an empty list rather than null.
        ArrayList<String> handlerArray = new ArrayList<String>();
        if (hardConfig != null) {
            KeyValueStore serviceLockStore = hardConfig.getPackageServiceLockConfig();
            if (serviceLockStore != null) {
                serviceLockStore.reload();
                Map<String, ?> data = serviceLockStore.getAll();
                if (data != null) {
                    for (Iterator iterator = data.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, ?> entry = (Map.Entry<String, ?>) iterator.next();
                        String handler = entry.getKey();
                        if (!StringUtils.isEmpty(handler)) {
                            handlerArray.add(handler);
                        }
                    }
                }
            }
        }
        return handlerArray;
    }

    /*
     * 负责执行后台数据上传
     */
    private class UploadThread extends Thread {
        /**
         * Doubles after each failed or empty round, giving waits of 1000, 2000 and 4000 ms, after
         * which the loop ends.
         */
        private int retryDelay = 1000;
        private String url = "";
        private RecordManager recordManager = null;
        private ConfigStore hardConfig = null;
        private UploadListener listener = null;

        public UploadThread(String anUrl, String aResourceIdentifier, boolean isDelay) {
            url = anUrl;
            // A fresh ConfigStore is built under ".UTSystemConfig" plus the package name; run()
            // releases it at the end.
            String dir = ".UTSystemConfig" + File.separator + Yolanda.this.getPackageName();
            hardConfig = new ConfigStore(Yolanda.this, aResourceIdentifier, dir);
            Config config = null;
            // Without the delay flag the RecordManager gets a null Config.
            if (isDelay) {
                config = new Config();
                config.setDelayed(true);
            }
            recordManager = new RecordManager(hardConfig, config);
        }

        public void setCompleteListener(UploadListener aListener) {
            listener = aListener;
        }

        public void run() {
            long startTime = System.currentTimeMillis();
            int status = -1;

            //需要提前获取的标记
            KeyValueStore serviceLockStore = hardConfig.getPackageServiceLockConfig();
            RecordManager.RecordPackage pkg = null;
            // The time limit is checked only between rounds, so a slow post or sleep can run past
            // 60 seconds.
            while (System.currentTimeMillis() - startTime <= 60 * 1000 && recordManager != null) {
                // A new package is fetched only after the previous one succeeded or when none is
                // held, so a failure retries the same package.
                if (pkg == null) {
                    pkg = recordManager.getRecordPackage(true, getPendingHandlers(hardConfig));
                }
                // No package left ends the run.
                if (pkg == null) {
                    break;
                }
                byte[] bContent = pkg.getData();
                boolean isFail = false;

                if (bContent != null && bContent.length > 0) {
                    if (logEnabled) {
                        Log.i("BackgroundUpload", logPrefix + "UploadSize-->" + bContent.length);
                        if (pkg.getHandlers() != null) {
                            Iterator<String> iterator = pkg.getHandlers().iterator();
                            while (iterator.hasNext()) {
                                TBSLog.info(2, "BackgroundUpload", "Upload:" + iterator.next());
                            }
                        }
                    }
                    Map<String, Object> req = new HashMap<String, Object>();
                    req.put("resources", bContent);

                    byte[] response = HttpPoster.post(2, url, req);
                    // A null or empty response is not marked as a failure, but it still falls
                    // through to the backoff sleep.
                    if (response != null && response.length > 0) {
                        String content = null;
                        try {
                            content = new String(response, 0, response.length, "UTF-8");
                            if (logEnabled) Log.i("BackgroundUpload", logPrefix + content);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (ResponseParser.isSuccess(content)) {
                            List<String> handlers = pkg.getHandlers();
                            // The handlers are read before the package is released; each name is
                            // then removed from the reloaded store, so only finished handlers
                            // leave it.
                            recordManager.releaseRecordPackage(pkg);
                            if (logEnabled) Log.i("BackgroundUpload", logPrefix + "ReleaseRecordPackage");
                            if (serviceLockStore != null && handlers != null && handlers.size() > 0) {
                                serviceLockStore.reload();
                                for (String handler : handlers) {
                                    serviceLockStore.remove(handler);
                                }
                                serviceLockStore.commit();
                            }
                            // Clearing pkg and continuing skips the backoff, so successful uploads
                            // run back to back; retryDelay is not reset.
                            pkg = null;
                            status = 1;
                            continue;
                        } else {
                            isFail = true;
                        }
                    }
                }

                if (isFail) {
                    if (status == 1 || status == -1) {
                        status = 0;
                    }
                }
                try {
                    sleep(retryDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Trace: sleep 1000, and the delay becomes 2000; sleep 2000, still not above 2000,
                // so it becomes 4000; sleep 4000, now above 2000, so the loop breaks after seven
                // seconds of waiting in all.
                if (retryDelay > 2000) {
                    break;
                } else retryDelay *= 2;
            }
            // Whatever remains in the store is dropped after the run, including handlers whose
            // packages were not sent.
            if (serviceLockStore != null) {
                serviceLockStore.clear();
                serviceLockStore.commit();
            }
            KeyValueStore commonStore = hardConfig.getCommonConfig();
            if (commonStore != null) {
                // Resetting the marker to 0 lets the foreground uploader's stale-lock check treat
                // the service as not running.
                commonStore.putLong("ISYRunning", 0l);
                commonStore.commit();
                TBSLog.info(2, "BackgroundUpload", "set ISYRunning=0l");
            }
            // The store is released and nulled, so this thread must not run again.
            hardConfig.release();
            hardConfig = null;

            // The listener is this service; it removes the lock table entry, so a later start need
            // not wait three minutes.
            if (listener != null) listener.releaseLock();
            stopService();
        }
    }


    /**
     * 接收用户请求
     */
    public void onStart(Intent intent, int startId) {
        // Every start goes through handleIntent; an intent missing either required extra just
        // stops the service.
        handleIntent(intent);
    }

    void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("url") && intent.hasExtra("resourceIdentifier")) {
            if (intent.hasExtra("logSwitch")) {
                // logSwitch changes logging only when present, and isDev can only switch dev mode
                // on.
                logEnabled = intent.getBooleanExtra("logSwitch", false);
            }
            if (intent.hasExtra("isDev") && intent.getBooleanExtra("isDev", false)) {
                TBSLog.setDevMode(true);
            }
            boolean delayStrategy = false;
            // The extra's presence alone enables the delayed strategy; its value is not read.
            if (intent.hasExtra("delay")) {
                delayStrategy = true;
            }
            final String url = intent.getStringExtra("url");
            String resourceIdentifier = intent.getStringExtra("resourceIdentifier");
            if (!StringUtils.isEmpty(resourceIdentifier)) {
                logPrefix = String.format("TBSEngine(%s):", resourceIdentifier);
            }
            if (logEnabled) Log.i("BackgroundUpload", logPrefix + "ResourceIdentifier-->" + resourceIdentifier);
            if (!StringUtils.isEmpty(url)) {
                boolean allowStart = true;
                // The lock is per resource identifier; a null identifier gives "Lock_null".
                String lockKey = "Lock_" + resourceIdentifier;
                // The check and the insert happen under the table's monitor, so two
                // near-simultaneous starts cannot both launch a thread.
                synchronized (uploadLocks) {
                    if (uploadLocks.containsKey(lockKey)) {
                        UploadLock lock = uploadLocks.get(lockKey);
                        if (lock != null) {
                            long now = System.currentTimeMillis();
                            // Example: an entry made at t=0 refuses a start at t=100000 ms; at
                            // t=200000 ms the entry is at least 180000 ms old, so it is removed
                            // and the start proceeds.
                            if ((now - lock.getTimestamp()) < 3 * 60 * 1000) {
                                allowStart = false;
                            } else if ((now - lock.getTimestamp()) >= 3 * 60 * 1000) {
                                uploadLocks.remove(lockKey);
                            }
                        }
                    }
                    if (!allowStart) {
                        if (logEnabled)
                            Log.i("BackgroundUpload", logPrefix
                                    + "Within three minutes,you can not start the background service multiple times for the same resource identification upload.");
                        // A refused start stops the service.
                        stopService();
                    } else {
                        if (logEnabled) Log.i("BackgroundUpload", logPrefix + "StartUploadThread");
                        this.lockKey = lockKey;
                        // The owner id is empty because entries here are compared only by age.
                        UploadLock uploadLock = new UploadLock("", System.currentTimeMillis());
                        uploadLocks.put(lockKey, uploadLock);
                        uploadThread = new UploadThread(url, resourceIdentifier, delayStrategy);
                        uploadThread.setCompleteListener(this);
                        // A daemon thread does not keep the process alive on its own.
                        uploadThread.setDaemon(true);
                        uploadThread.start();
                    }
                }
            } else {
                stopService();
            }
        } else {
            stopService();
        }
    }

    public void releaseLock() {
        // Does nothing when no thread has been started here or the entry is already gone.
        if (!StringUtils.isEmpty(lockKey) && uploadLocks.containsKey(lockKey)) {
            uploadLocks.remove(lockKey);
            if (logEnabled) Log.i("BackgroundUpload", logPrefix + "Remove Background Upload Lock:" + lockKey);
        }
    }
}
