/*
 * Downloads the resource files of batches of ads into a local cache, one batch at a time.
 * loadResources wraps each batch in a LoadTask and hands it to a lazily created SerialExecutor.
 * The executor runs tasks in submission order on one background thread and tracks the current one
 * so cancelLoading can stop it. A task skips files that already exist and sends per-ad analytics
 * events. On success or failure it calls the listener that was registered when the batch was
 * queued. The listener and executor are static, so every caller shares one queue and one callback
 * target.
 */
package com.vm5.adnsdk;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ResourceLoader {

    private static final String TAG = "ResourceLoader";
    /**
     * Read once in each loadResources call, so changing it later does not affect batches that are
     * already queued.
     */
    private static ResourceLoadListener listener = null;
    /**
     * Volatile so that the double-checked creation in loadResources publishes a fully built
     * executor to other threads.
     */
    private static volatile SerialExecutor executor = null;

    interface ResourceLoadListener {
        public void onResourcesLoaded(List<AdObject> adObjects);
        public void onResourcesFailed(List<AdObject> adObjects);
    }

    public static void setListener(ResourceLoadListener l) {
        listener = l;
    }

    public static void loadResources(List<AdObject> adObjects, String rootPath, boolean notifyListener) {
        if (executor == null) {
            synchronized (ResourceLoader.class) {
                if (executor == null) {
                    executor = new SerialExecutor();
                }
            }
        }
        // The listener is captured into the task at this moment, and the task keeps it even if
        // setListener is called again before the task runs.
        executor.execute(new LoadTask(adObjects, rootPath, notifyListener, listener));
    }

    /**
     * Cancels the task that scheduleNext most recently took off the queue, which is the one
     * running or about to run. Queued tasks still run. With no such task it does nothing.
     */
    public static void cancelLoading() {
        LoadTask task = executor != null ? executor.getCurrentTask() : null;
        if (task != null) {
            task.cancel();
        }
    }

    static class LoadTask implements Runnable {
        List<AdObject> adObjects;
        String rootPath;
        ResourceLoadListener listener;
        /**
         * Listener callbacks are made only when the caller passed notifyListener as true.
         * Otherwise the batch downloads without reporting back.
         */
        boolean notifyListener;
        /**
         * Volatile because cancel is called from another thread while downloadResource checks this
         * flag on the executor thread between reads.
         */
        private volatile boolean cancelled = false;

        public LoadTask(List<AdObject> adObjects, String rootPath, boolean notifyListener, ResourceLoadListener listener) {
            this.adObjects = adObjects;
            this.rootPath = rootPath;
            this.listener = listener;
            this.notifyListener = notifyListener;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Copies the batch while holding the list's own monitor, which is the lock a
         * Collections.synchronizedList uses, such as the list ResourceManager2 passes in. It
         * deletes the main cache file of every resource in the batch, including files downloaded
         * earlier by this task or present before it started. Cover files are left in place.
         */
        private void deleteResourceFiles() {
            ArrayList<AdObject> copy;
            synchronized (adObjects) {
                copy = new ArrayList<AdObject>(adObjects);
                if (copy == null) {
                    return;
                }
            }
            for (AdObject ad : copy) {
                for (Resource resource : ad.getResources()) {
                    String cachePath = resource.getCachePath();
                    if (!TextUtils.isEmpty(cachePath)) {
                        File f = new File(cachePath);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            }
        }

        /**
         * Ads are processed in list order, and the first failed or cancelled download returns at
         * once. Example: with ads A and B, where A's second resource fails, A gets LOAD_RES then
         * LOAD_RES_FAIL, B gets no events, and onResourcesLoaded is never called.
         */
        @Override
        public void run() {
            for (AdObject ad : adObjects) {
                AnalyticClient.submitEvent(PayloadBuilder.adStateEvent(ad, PayloadBuilder.EventName.LOAD_RES));
                for (Resource resource : ad.getResources()) {
                    // An existing file is treated as complete and skipped. The exception path
                    // deletes its partial file, so a later batch fetches it again.
                    File file = new File(resource.getCachePath());
                    if (!file.exists()) {
                        Logger.info(TAG, "Download file ( " + resource.getPath() + " ) at " + resource.getCachePath());
                        if (!downloadResource(ad, resource.getPath(), resource.getCachePath())) {
                            return;
                        }
                    }
                    // The cover is fetched only after the main file is in place, and it is
                    // likewise skipped when its cache file already exists.
                    if (resource.hasCover() && !new File(resource.getCoverCachePath()).exists()) {
                        Logger.info(TAG, "Download cover file ( " + resource.getCoverUrl() + " ) at " + resource.getCoverCachePath());
                        if (!downloadResource(ad, resource.getCoverUrl(), resource.getCoverCachePath())) {
                            return;
                        }
                    }
                }
                // Sent only once every resource and cover of this ad is on disk.
                AnalyticClient.submitEvent(PayloadBuilder.adStateEvent(ad, PayloadBuilder.EventName.LOAD_RES_SUCCESS));
            }
            // Reached only if no download in the whole batch failed or was cancelled.
            if (listener != null && notifyListener) {
                listener.onResourcesLoaded(adObjects);
            }
        }

        /**
         * Called for each failure inside downloadResource. Because run returns right after a
         * failure, a batch produces at most one failure callback.
         */
        private void reportFailure(AdObject ad, String msg) {
            AnalyticClient.submitEvent(PayloadBuilder.adStateEventWithReason(ad, PayloadBuilder.EventName.LOAD_RES_FAIL, msg));

            if (listener != null && notifyListener) {
                listener.onResourcesFailed(adObjects);
            }
        }

        /**
         * Returns true only after the whole body has been written to localPath. Non-200 responses
         * and exceptions are reported through reportFailure; an exception also removes the partly
         * written file. Cancellation is not reported, so no listener callback follows it.
         */
        private boolean downloadResource(AdObject ad, String url, String localPath) {
            URL urlInstance = null;
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                urlInstance = new URL(url);
                connection = (HttpURLConnection) urlInstance.openConnection();
                connection.connect();

                // No file is created for a non-200 status, because the output stream is opened
                // only after this check.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    reportFailure(ad, "Connection failed");
                    return false;
                }

                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(localPath);
                byte[] buffer = new byte[4096];
                int bytesRead;
                // Each read returns at most 4096 bytes, so a 10,000-byte body takes at least three
                // reads, such as 4096, 4096 and 1808. The cancel flag is checked after each read
                // and before that chunk is written.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    if (cancelled) {
                        inputStream.close();
                        outputStream.close();
                        deleteResourceFiles();
                        return false;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                }
                inputStream.close();
                outputStream.close();
                return true;
            } catch (Exception e) {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception ignored) {
                }
                // Deletes the target even when nothing had been written yet.
                new File(localPath).delete();
                reportFailure(ad, "Exception occurred");
                return false;
            } finally {
                // Runs on every path, including the early returns for a bad status and for
                // cancellation.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Runs submitted tasks one after another on a single background thread. Each task's LoadTask
     * is kept in a parallel queue, so the running one can be found for cancellation.
     */
    static class SerialExecutor implements Executor {
        final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
        final Queue<LoadTask> loadTasks = new ArrayDeque<LoadTask>();
        final Executor threadPool = Executors.newSingleThreadExecutor();
        /**
         * Null when nothing has been handed to the pool. execute uses this to decide whether it
         * must start the queue itself.
         */
        Runnable activeRunnable;
        LoadTask currentTask;

        public SerialExecutor() {}

        public LoadTask getCurrentTask() {
            return currentTask;
        }

        /**
         * Cancels the current task through the static executor and empties both queues, so tasks
         * still waiting there never run.
         */
        public void reset() {
            cancelLoading();
            tasks.clear();
            loadTasks.clear();
            activeRunnable = null;
            currentTask = null;
        }

        /**
         * Each runnable must be a LoadTask, because it is also cast and queued in loadTasks. Both
         * queues get one entry per call and are polled together, which keeps currentTask matched
         * to the wrapper handed to the pool. A null runnable is ignored.
         */
        @Override
        public synchronized void execute(final Runnable r) {
            if (r != null) {
                tasks.offer(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            r.run();
                        } finally {
                            // Because scheduleNext runs in finally, the next task starts even when
                            // the current one throws. When the queue is empty, scheduleNext sets
                            // activeRunnable back to null, so the next execute restarts the queue.
                            scheduleNext();
                        }
                    }
                });
                loadTasks.offer((LoadTask) r);
                if (activeRunnable == null) {
                    scheduleNext();
                }
            }
        }

        /**
         * Synchronized with execute, so a finishing task and a newly arriving one cannot both
         * start the queue.
         */
        protected synchronized void scheduleNext() {
            activeRunnable = tasks.poll();
            currentTask = loadTasks.poll();
            if (activeRunnable != null) {
                threadPool.execute(activeRunnable);
            }
        }
    }

}
