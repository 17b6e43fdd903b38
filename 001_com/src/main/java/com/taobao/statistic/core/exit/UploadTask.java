/*
 * Starts the final upload on exit in one of two ways. In direct-upload mode a new thread creates a
 * DataUploader, uploads and destroys it. Otherwise, while holding the shared uploader's lock
 * object, it marks the service as running and writes "SRV" into the package service-lock store for
 * each pending handler. It then starts the Yolanda service with the event queue's URL, the
 * resource identifier and the debug, log and delay flags.
 */
package com.taobao.statistic.core.exit;

import android.content.ComponentName;
import android.content.Intent;

import com.taobao.statistic.core.StatisticEngine;
import com.taobao.statistic.core.TBSLog;
import com.taobao.statistic.core.store.KeyValueStore;
import com.taobao.statistic.module.data.DataUploader;
import com.taobao.statistic.module.data.Yolanda;

import org.garnevio.android.library.chain.Action;

import java.util.List;

public class UploadTask extends Action {
    private StatisticEngine runtime = null;

    public UploadTask(StatisticEngine runtime) {
        this.runtime = runtime;
    }

    @Override
    public void execute() {
        if (runtime.getConfig().isDirectUpload()) {
            try {
                // The thread is started and never joined, so execute returns before the upload
                // ends; exceptions thrown inside run are not caught by this try.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DataUploader dataUploader = DataUploader.create(runtime);
                        dataUploader.upload();
                        dataUploader.destroy();
                    }
                });
                t.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            KeyValueStore ppc = runtime.getLocalStore().getPackageServiceLockConfig();
            if (ppc != null) {
                DataUploader dataUploader = runtime.getDataUploader();
                if (dataUploader != null) {
                    // Marking the service as running and writing the handler entries happen inside
                    // one synchronized block on the uploader's lock object.
                    synchronized (dataUploader.getLockObject()) {
                        dataUploader.markServiceRunning();
                        // Pending handlers are read from the local store and then filtered by the
                        // record manager; only those left are marked.
                        List<String> resourceHandlers =
                                runtime.getRecordManager().filterHandlers(DataUploader.getPendingHandlers(runtime.getLocalStore()));
                        // With a null or empty list nothing is written and no commit happens.
                        if (resourceHandlers != null && resourceHandlers.size() > 0) {
                            for (String handler : resourceHandlers) {
                                ppc.putString(handler, "SRV");
                                // save start service.
                                TBSLog.info(2, "ServiceLock", "Commit:" + handler);
                            }
                            // One commit after the loop persists all handler entries together.
                            ppc.commit();
                        }
                    }
                }
            }

            try {
                // The service starts even when the lock store or data uploader is null.
                startUploadService(runtime.getEventQueue().getUrl());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startUploadService(String url) {
        Intent intent = new Intent(runtime.getContext(), Yolanda.class);
        intent.putExtra("url", url);
        intent.putExtra("resourceIdentifier", runtime.getConfig().getResourceIdentifier());
        // isDev is added only in debug mode and then carries the test-mode flag, while logSwitch
        // is always added and mirrors the debug flag.
        if (runtime.getRuntimeFlags().isDebug()) {
            intent.putExtra("isDev", runtime.getRuntimeFlags().isTestMode());
        }
        if (runtime.getRuntimeFlags().isDebug()) {
            intent.putExtra("logSwitch", true);
        } else {
            intent.putExtra("logSwitch", false);
        }

        // delay is added only when true; otherwise the extra is absent rather than false.
        if (runtime.getConfig().isDelayUpload()) {
            intent.putExtra("delay", true);
        }


        KeyValueStore commPPC = runtime.getLocalStore().getCommonConfig();
        if(commPPC != null){
            // ISYRunning holds the current time in milliseconds and is committed before the
            // service is started.
            commPPC.putLong("ISYRunning", System.currentTimeMillis());
            commPPC.commit();
            TBSLog.info(2, "BackgroundUpload", "set ISYRunning=true");
        }


        ComponentName component = runtime.getContext().startService(intent);
        // startService returns null when no matching service is found; that case is only logged,
        // while thrown failures reach the catch in execute.
        if (component == null) {
            TBSLog.info(2, "BackgroundUpload", "Start Upload Service Fail.");
        }
    }

    @Override
    public boolean validate(Object object) {
        return true;
    }
}
