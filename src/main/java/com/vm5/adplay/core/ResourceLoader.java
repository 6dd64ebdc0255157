/*
 * Downloads ad files on a fixed-size thread pool and reports each outcome to a Handler as
 * MSG_RESOURCE_LOADED or MSG_RESOURCE_LOADED_FAILED, with the resource id in arg1 and the ad id as
 * obj. pendingTasks counts downloads that were submitted but not yet reported, so callers can poll
 * getPendingTaskNumber to see when a batch is finished. A resId of -99 is left out of that count
 * both on submit and on report. After release, loadResource does nothing, and late results are
 * still counted but are no longer sent.
 */
package com.vm5.adplay.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.vm5.adplay.Constants;
import com.vm5.network.FileDownloadClient;
import com.vm5.utils.AdLog;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;

public class ResourceLoader {
    public static final String TAG = "ResourceLoader";
    private static final int DEFAULT_TIMEOUT_MS = 3 * 1000;
    private boolean released = false;

    private ExecutorService executor;
    private Handler handler;
    private Context context;

    /**
     * The counter is atomic because loadResource increments it on the caller's thread while
     * results decrement it from download callbacks.
     */
    private AtomicInteger pendingTasks;

    /**
     * @param context
     * @param h        receives the load results
     * @param parallel number of download threads
     */
    public ResourceLoader(Context context, Handler h, int parallel) {
        this.pendingTasks = new AtomicInteger(0);
        this.handler = h;
        this.context = context;
        // parallel must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
        this.executor = Executors.newFixedThreadPool(parallel);
    }

    public void loadResource(String url, int resId, String path, String adid) {
        AdLog.d(TAG, "loadResource: url = " + url + ", resId = " + resId + ", path = " + path);
        if (executor != null) {
            // The counter is incremented before submit, so a fast task cannot report before it has
            // been counted.
            if (resId != -99) {
                pendingTasks.incrementAndGet();
            }
            executor.submit(new DownloadTask(url, resId, path, adid));
        }
    }

    public void loadAdResources(LinkedHashMap<String, AdResource> ad_list) {
        Iterator<Map.Entry<String, AdResource>> iter = ad_list.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, AdResource> entry = iter.next();
            String adid = entry.getKey();
            AdResource adres = entry.getValue();

            // Each resource of each ad is submitted as its own task.
            for (String res_name : adres.getAllResourceNames()) {
                loadResource(adres.getUrlByName(res_name), adres.getResIdByName(res_name), adres.getPathByName(res_name), adid);
            }
        }
    }

    public void release() {
        AdLog.d(TAG, "release resourceloader");
        // shutdownNow interrupts running tasks and discards queued ones. Discarded tasks never
        // report, so they never decrement pendingTasks.
        cancelAllTasks();

        // With the handler cleared, notifyResult sends nothing, and with the executor cleared,
        // loadResource ignores new requests.
        handler = null;
        context = null;
        executor = null;
    }

    public void cancelAllTasks() {
        if (executor != null) {
            // The executor field stays set after this call, so a later loadResource submits to a
            // shut-down pool and gets RejectedExecutionException. release avoids this by clearing
            // the field.
            executor.shutdownNow();
        }
    }

    public int getPendingTaskNumber() {
        return pendingTasks.get();
    }

    private void notifyResult(int resId, boolean success, String url, String adid) {
        if (resId != -99) {
            pendingTasks.decrementAndGet();
        }
        if (handler != null) {
            // arg2 is always 0; only the message code tells success apart from failure.
            Message msg = success ? handler.obtainMessage(Constants.MSG_RESOURCE_LOADED, resId, 0, adid) : handler.obtainMessage(Constants.MSG_RESOURCE_LOADED_FAILED, resId, 0, adid);
            handler.sendMessage(msg);
        }
    }

    private class DownloadTask implements Runnable {

        private String url;
        private int resId;
        private String path;
        private String adId;

        public DownloadTask(String url, int resId, String path, String adid) {
            this.url = url;
            this.resId = resId;
            this.path = path;
            this.adId = adid;
            AdLog.d(TAG, "DownloadFileRunnable " + "resid: " + this.resId + ", url: " + this.url + ", adid: " + this.adId);
        }

        @Override
        public void run() {
            // Tasks that return here report a failure.
            if (context == null || url == null || path == null) {
                AdLog.e(TAG, "DownloadFileRunnable will not execute.");
                notifyResult(resId, false, url, adId);
                return;
            }

            final File file = new File(path);
            // The false argument asks the handler to overwrite the target file rather than append
            // to it. The outcome is reported from the callbacks below, not when run returns.
            FileDownloadClient.get(url, new FileAsyncHttpResponseHandler(file, false) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    AdLog.e(TAG, "FileDownloadClient failed: " + url + ", " + statusCode + ", " + throwable.getMessage());
                    notifyResult(resId, false, url, adId);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    AdLog.d(TAG, "FileDownloadClient success: " + file.getAbsolutePath());
                    notifyResult(resId, true, url, adId);
                }
            });
        }
    }
}
