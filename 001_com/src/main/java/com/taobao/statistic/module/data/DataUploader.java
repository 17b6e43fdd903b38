/*
 * Uploads record packages from the app process to the URL given by the engine's event queue.
 * upload() takes a per-resource lock in a process-wide table so that one instance sends at a time,
 * clears a stale background-service marker, and then loops. On each pass it writes the package's
 * handlers to the app lock store, posts the data, and releases the package from the RecordManager
 * on a success response. The loop ends on lost network, destroy, about 50 KB sent, a second
 * failure or a running background service. destroy() persists the sequence counter and frees the
 * lock unless an upload is running; in that case upload() frees it on exit.
 */
package com.taobao.statistic.module.data;

import android.content.Context;

import com.taobao.statistic.base.RuntimeHolder;
import com.taobao.statistic.util.ResponseParser;
import com.taobao.statistic.core.ConfigStore;
import com.taobao.statistic.core.EventQueue;
import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.TBSLog;
import com.taobao.statistic.core.store.KeyValueStore;
import com.taobao.statistic.module.record.RecordManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.garnevio.android.utils.NetworkUtils;
import org.garnevio.android.utils.StringUtils;

/*
 * 负责创建连接,提供上传数据的能力
 */
public class DataUploader extends RuntimeHolder {
    //提交锁对象
    private Object commitLock = new Object();
    //上传的最大尺寸
    private static int maxUploadSize = 50 * 1024;

    /**
     * Supplies the common store, which holds the sequence counter and the ISYRunning marker, and
     * the app and service lock stores.
     */
    private ConfigStore hardConfig = null;
    private Context mContext = null;

    /**
     * Shared by every instance in the process, created lazily by acquireUploadLock and keyed by
     * lockKey, so instances for the same resource identifier contend for one entry.
     */
    private static Hashtable<String, UploadLock> uploadLocks = null;
    /**
     * True while upload() runs between taking the lock and finishing; destroy() leaves the lock in
     * place while it is set, so upload() can release it itself.
     */
    private boolean uploading = false;

    /**
     * Set once by destroy(); upload() returns early when it is set, and releases the lock at the
     * end if it became set meanwhile.
     */
    private boolean destroyed = false;
    private Object destroyLock = new Object();

    /**
     * Only markServiceRunning() sets it and nothing in this class clears it, so once set it stops
     * handler commits, stale-marker clearing and the upload loop for this instance.
     */
    private boolean serviceRunning = false;

    /**
     * Computed lazily by hashCode(); zero means not yet computed.
     */
    private int hashValue = 0;
    /**
     * Shared across instances, so two instances created in the same millisecond get different
     * values; it wraps from 10000 back to 1.
     */
    private static int hashSeed = 1;
    private static Object hashLock = new Object();
    /**
     * Filled through hashCode() during construction and used as the owner id stored in UploadLock
     * entries.
     */
    private String instanceId = "" + hashCode();
    /**
     * One lock entry per resource identifier: "Lock_" plus that identifier.
     */
    private String lockKey = null;
    private static Object staticLock = new Object();
    /**
     * Loaded from the "USeq" key at construction and written back by destroy().
     */
    private int uploadSeq = 0;

    /**
     * Source of the upload URL; upload() refuses to run without it.
     */
    private EventQueue urlWrapper = null;

    public DataUploader(StatisticEngine aRuntime) {
        super(aRuntime);
        mContext = aRuntime.getContext();
        hardConfig = aRuntime.getLocalStore();
        lockKey = "Lock_" + aRuntime.getConfig().getResourceIdentifier();
        urlWrapper = aRuntime.getEventQueue();
        KeyValueStore store = hardConfig.getCommonConfig();
        if (store != null) {
            // Without a common store the counter keeps its initial 0.
            uploadSeq = store.getInt("USeq");
        }
    }

    /**
     * Returns null instead of an instance when the runtime, its context, its local store or its
     * resource identifier is missing, so callers must check the result.
     */
    public static DataUploader create(StatisticEngine aRuntime) {
        if (aRuntime != null && aRuntime.getContext() != null &&
                aRuntime.getLocalStore() != null && aRuntime.getConfig().getResourceIdentifier() != null) {
            return new DataUploader(aRuntime);
        }
        return null;
    }


    /**
     * 获取服务业务启动的锁同步对象
     */
    public Object getLockObject() {
        // Callers can synchronize on this object to exclude commitHandlers and
        // clearStaleServiceLock, which hold it while they test serviceRunning and write the
        // stores.
        return commitLock;
    }

    public void markServiceRunning() {
        serviceRunning = true;
    }

    /**
     * Reloads the app lock store and returns each non-empty key as a handler name; with no config,
     * store or data the list is empty rather than null.
     */
    public static ArrayList<String> getPendingHandlers(ConfigStore hardConfig) {
        ArrayList<String> handlerArray = new ArrayList<String>();
        if (hardConfig != null) {
            KeyValueStore appLockConfig = hardConfig.getPackageAppLockConfig();
            if (appLockConfig != null) {
                appLockConfig.reload();
                Map<String, ?> data = appLockConfig.getAll();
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
     * 销毁对象
     */
    public void destroy() {
        // Shares destroyLock with upload() so that the destroyed flag and the lock release see a
        // consistent state.
        synchronized (destroyLock) {
            destroyed = true;
            mContext = null;
            KeyValueStore cfgStore = hardConfig.getCommonConfig();
            if (cfgStore != null) {
                // Persists the sequence counter before the lock is touched.
                cfgStore.putInt("USeq", uploadSeq);
                cfgStore.commit();
            }
            //如果当前没有发生上传
            if (!uploading && uploadLocks != null) {
                //开始释放锁
                UploadLock lock = uploadLocks.get(lockKey);
                // Only the instance that owns the entry removes it, so destroying an idle instance
                // cannot drop a lock that another instance holds.
                if (lock != null && lock.getOwnerId().equals(instanceId)) {
                    uploadLocks.remove(lockKey);
                    TBSLog.info(2, "Upload", "Release Upload Lock(destroy):" + lockKey);
                }
            }
        }
    }

    /*
     * 获取上传锁，上传需要按顺序进行，要保证前一次上传完成后，才能开始下次上传
     */
    private boolean acquireUploadLock() {
        //判断是否锁是否存在
        boolean allowUpload = true;
        // The table is created under a static lock so that two first callers cannot each build
        // their own; the first caller also seeds it with its own lock.
        synchronized (staticLock) {
            if (uploadLocks == null) {
                uploadLocks = new Hashtable<String, UploadLock>();
                //直接创建锁
                uploadLocks.put(lockKey, new UploadLock(instanceId, System.currentTimeMillis()));
            }
        }

        if (uploadLocks != null) {
            // The owner check, expiry and replacement run under the table's monitor so that two
            // instances cannot both take the lock.
            synchronized (uploadLocks) {
                // Example: another instance took the lock at t=0. A call at t=81000 ms sees 81000
                // > 80000, drops the entry and proceeds, while a call at t=60000 ms is refused.
                UploadLock lock = uploadLocks.get(lockKey);
                //锁非空并且不是本实例则需要进行本轮判定
                if (lock != null && !lock.getOwnerId().equals(instanceId)) {
                    //锁已过期清空
                    if (System.currentTimeMillis() - lock.getTimestamp() > 80 * 1000l) {
                        allowUpload = true;
                        TBSLog.info(2, "Upload", "Release UploadLock by strategy.");
                        uploadLocks.remove(lockKey);
                    } else {
                        allowUpload = false;
                    }
                }
                if (allowUpload) {
                    // An allowed call rewrites the entry with this instance and the current time,
                    // so the same owner renews its timestamp on every upload and keeps the lock
                    // between calls.
                    uploadLocks.put(lockKey, new UploadLock(instanceId, System.currentTimeMillis()));
                }
            }
        }
        return allowUpload;
    }

    /**
     * Removes the entry without checking the owner; it is reached from upload() only after
     * destroy() ran during the upload.
     */
    private void releaseUploadLock() {
        if (uploadLocks != null) {
            uploadLocks.remove(lockKey);
            TBSLog.info(2, "Upload", "Release Upload Lock:" + lockKey);
        }
    }

    /**
     * 清除因为上次上传进程异常而遗留的上传锁
     */
    private void clearStaleServiceLock() {
        // Checked once without the lock and again inside it, so the usual case after the service
        // starts skips synchronizing.
        if (!serviceRunning) {
            synchronized (commitLock) {
                if (!serviceRunning && hardConfig != null) {
                    KeyValueStore cfgStore = hardConfig.getCommonConfig();
                    if (cfgStore != null) {
                        //标记业务是否在运行
                        long serviceRunning = 0l;
                        try {
                            // The marker is compared with the current time in milliseconds; a
                            // value that cannot be read is treated as 0, meaning no service is
                            // marked running.
                            serviceRunning = cfgStore.getLong("ISYRunning");
                        } catch (Exception exp) {
                            serviceRunning = 0l;
                        }
                        long tick = System.currentTimeMillis();
                        // Clears the service lock store and resets the marker when there is no
                        // marker or it is over five minutes old. Example: a marker of 1000 with
                        // now at 400000 gives 399000 > 300000, so it is cleared; a marker later
                        // than now is kept.
                        if (serviceRunning == 0 || (tick > serviceRunning && ((tick - serviceRunning) > 5 * 60 * 1000))) {
                            KeyValueStore serviceStore = hardConfig.getPackageServiceLockConfig();
                            if (serviceStore != null) {
                                serviceStore.clear();
                                serviceStore.commit();
                                TBSLog.info(2, "Upload", "Clear Service Hold Lock");
                            }
                            cfgStore.putLong("ISYRunning", 0l);
                            cfgStore.commit();
                        }
                    }
                }
            }
        }
    }

    /*
     * 提交事件队列
     */
    private void commitHandlers(KeyValueStore handlerStore, RecordManager.RecordPackage pkg) {
        // Skips all work once the background service is known to run; the check repeats under
        // commitLock because the flag may be set in between.
        if (handlerStore != null && pkg != null && !serviceRunning) {
            //更新APP状态的事件队列
            synchronized (commitLock) {
                //后台可能已经开始运行
                if (!serviceRunning) {
                    // The store is replaced rather than merged: it ends up holding exactly this
                    // package's non-empty handler names, each with the value "APP".
                    handlerStore.clear();
                    ArrayList<String> handlers = pkg.getHandlers();
                    if (handlers != null) {
                        for (String handler : handlers) {
                            if (!StringUtils.isEmpty(handler)) {
                                handlerStore.putString(handler, "APP");
                                TBSLog.info(2, "UploadLock", "Commit:" + handler);
                            }
                        }
                    }
                    handlerStore.commit();
                }
            }
        }
    }


    /*
     * 发起进行上传
     */
    public void upload() {
        // A destroyed instance never starts a new upload.
        synchronized (destroyLock) {
            if (destroyed) {
                return;
            }
        }
        if (urlWrapper == null) {
            TBSLog.error(2, "Upload", "UrlWrapper is null.");
            return;
        }
        // Fails while another instance holds a lock younger than 80 seconds.
        boolean uploadAllowed = acquireUploadLock();

        if (!uploadAllowed) {
            TBSLog.info(2, "Upload", "Skip:Because uploadLock exist.");
            return;
        }
        // Tells destroy() not to release the lock while this call runs.
        uploading = true;
        int status = -1;
        boolean reUploadFlag = false;

        RecordManager recordManager = null;
        if (runtime != null) {
            recordManager = runtime.getRecordManager();
        }
        // With no RecordManager there is nothing to send; uploading is reset so that destroy() can
        // release the lock.
        if (recordManager == null) {
            uploading = false;
            return;
        }

        //清除后台遗留的锁，确保每次启动上传进程再清除锁
        clearStaleServiceLock();

        KeyValueStore appLockStore = null;
        if (hardConfig != null) {
            appLockStore = hardConfig.getPackageAppLockConfig();
        }

        //累计上传字节数
        int uploadCount = 0;
        // Passes the handlers held in the background service's lock store, through
        // Yolanda.getPendingHandlers, not this class's app-lock variant.
        RecordManager.RecordPackage pkg = recordManager.getRecordPackage(false, Yolanda.getPendingHandlers(hardConfig));
        // Stops when destroy() has nulled the context, the network drops, no package is left, or
        // 51200 bytes are counted. Example with 20000-byte packages: after two the count is 40000,
        // so a third is sent, and 60000 then ends the loop; one package may pass the limit.
        while (mContext != null && NetworkUtils.isNetworkAvailable(mContext) && pkg != null && maxUploadSize > uploadCount) {

            //提交挂起的句柄
            commitHandlers(appLockStore, pkg);

            //取消本次上传
            if (serviceRunning) {
                TBSLog.info(2, "Upload", "Skip:Because the startUploadService module was running.");
                //标记数据上传停止
                uploading = false;
                // Going through destroy() after clearing uploading lets it persist the counter and
                // release the lock this instance owns.
                destroy();
                return;
            }

            //开始进行逐包发送
            byte[] bContent = pkg.getData();
            boolean isFail = false;

            // An empty package skips the post and the byte count, but still clears the app lock
            // store and fetches the next package.
            if (bContent != null && bContent.length > 0) {
                TBSLog.info(1, "Upload", "UploadSize:" + bContent.length);

                String url = null;
                try {
                    // A failing getUrl() leaves url null, which skips the post but still counts
                    // the bytes and moves on.
                    url = urlWrapper.getUrl();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!StringUtils.isEmpty(url)) {
                    TBSLog.info(1, "Upload", "url:" + url);
                    Map<String, Object> requestParams = new HashMap<String, Object>();
                    requestParams.put("resources", bContent);
                    // The package bytes go in the "resources" field of the request.
                    byte[] bResult = HttpPoster.post(2, url, requestParams);
                    if (bResult != null) {
                        try {
                            String strResult = new String(bResult, 0, bResult.length, "UTF-8");
                            TBSLog.info(1, "Upload", strResult);
                            //清除已经上传的数据包
                            if (ResponseParser.isSuccess(strResult)) {
                                // Only a response that ResponseParser accepts removes the package;
                                // otherwise the package stays stored.
                                recordManager.releaseRecordPackage(pkg);
                                status = 1;
                                TBSLog.info(1, "Upload", "ReleaseRecordPackage");
                            } else {
                                isFail = true;
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        TBSLog.info(2, "Upload", "Response content is null.");
                        // A null response counts as a failure, just like a rejected one.
                        isFail = true;
                    }
                    if (isFail) {
                        if (status == 0) {
                            status = 2;
                        } else {
                            status = 0;
                        }
                    }
                    //第二次上传生效
                    //上传失败则默认重试一次，目的是在网络不通时停止不必要的动作
                    if (isFail) {
                        // reUploadFlag is not reset after a success, so a second failure anywhere
                        // in this call, not only on the same package, ends the loop.
                        if (reUploadFlag) {
                            TBSLog.info(1, "Upload", "Poor network connection, automatically exit the Upload");
                            break;
                        } else {
                            reUploadFlag = true;
                            // continue leaves pkg unchanged, so the same package is posted again
                            // on the next pass, after its handlers are committed again.
                            continue;
                        }
                    }
                }
                // Reached after a success or when no URL was available; failed posts never add to
                // the count.
                uploadCount = uploadCount + bContent.length;
            }
            // The handlers are dropped once the package is done, before the next package records
            // its own.
            if (appLockStore != null) {
                appLockStore.clear();
                appLockStore.commit();
            }
            pkg = recordManager.getRecordPackage(false, Yolanda.getPendingHandlers(hardConfig));
        }
        //清除APP锁
        if (appLockStore != null) {
            // Leaves the app lock store empty whenever the loop ends without the early return.
            appLockStore.clear();
            appLockStore.commit();
        }

        //标记数据上传停止
        uploading = false;
        //如果在上传过程中已经有destroy指令执行，则销毁锁
        synchronized (destroyLock) {
            // destroy() skipped the release while uploading was true, so the lock is freed here;
            // if the instance is not destroyed, the entry stays with it for its next call.
            if (destroyed) {
                releaseUploadLock();
            }
        }
        if (destroyed)
            TBSLog.info(2, "Upload", "RunDown:" + lockKey);
        else
            TBSLog.info(2, "Upload", "Complete:" + lockKey);
    }

    @Override
    public int hashCode() {
        // Double-checked lazy init: the value is computed once per instance under the static
        // hashLock so that hashSeed increments are not lost. Example: time mod 10000000 = 4321000
        // and hashSeed 3 give 4321000 + 1011 = 4322011.
        if (hashValue == 0) {
            synchronized (hashLock) {
                if (hashValue == 0) {
                    hashValue = (int) (System.currentTimeMillis() % 10000000) + 337 * hashSeed;
                    hashSeed++;
                    if (hashSeed == 10000) {
                        hashSeed = 1;
                    }
                }
            }
        }
        return hashValue;
    }
}
