/*
 * Loads ad images as bitmaps for a listener, keyed by ad key. displayAdView asks the listener for
 * a map of keys to urls. If every url is already in the memory cache, it hands the bitmaps back at
 * once on the calling thread. Otherwise it queues an AdViewLoadTask on a five-thread pool. That
 * task asks the listener again for urls and then for decode conditions, fills each key from the
 * cache or from a file decode, and posts onFinished to the UI thread. The cache, request and
 * response maps are pooled: they are taken with obtain* and returned with recycle*. loadingTasks
 * links each listener to its pending task so the task can be cancelled.
 */
package com.soldelia.management;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.Pools;
import android.util.Log;

import com.vm5.adnsdk.BitmapUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * for loading BitMap for the Image of ads.
 * fast and easy to display ads image on your AdView.
 */
public class AdViewLoader {

    private static final String TAG = "AdViewLoader";
    private static final int MAX_THREADS = 5;

    private MemoryCache memoryCache = new MemoryCache();
    /**
     * Holds one pending task per listener. A later miss for the same listener replaces the entry,
     * and a task removes its entry only while the entry still maps to that task.
     */
    private ConcurrentHashMap<AdViewLoaderListener, AdViewLoadTask> loadingTasks = new ConcurrentHashMap<>();

    /**
     * Each loader has its own pools, and each pool keeps up to 10 idle maps.
     */
    private final Pools.SynchronizedPool<AdViewCacheMap> cacheMapPool =
            new Pools.SynchronizedPool<>(10);
    private final Pools.SynchronizedPool<AdViewRequestMap> requestMapPool =
            new Pools.SynchronizedPool<>(10);
    private final Pools.SynchronizedPool<AdViewResponseMap> responseMapPool =
            new Pools.SynchronizedPool<>(10);

    private ExecutorService executor;

    /**
     * On a cache hit, displayAdView calls onCache and then onFinished on the caller's thread. On a
     * miss, onCache is called twice: once by displayAdView and again on a worker thread, followed
     * by onPrepare.
     */
    public interface AdViewLoaderListener {

        public AdViewCacheMap onCache();

        /**
         * Receives the map that onCache returned just before, and returns the ad keys with the
         * decode conditions to load.
         */
        public AdViewRequestMap onPrepare(AdViewCacheMap caches);

        /**
         * The map is recycled as soon as this returns, so the listener must copy anything it needs
         * to keep.
         */
        public void onFinished(AdViewResponseMap responseMap);

    }

    // Map for adsKey& image url
    public class AdViewCacheMap {

        private HashMap<String, String> urls = new HashMap<>();

        AdViewCacheMap() {

        }

        public void init() {
            urls.clear();
        }

        public String get(String key) {
            return urls.get(key);
        }

        public String put(String key, String value) {
            return urls.put(key, value);
        }

        public String remove(String key) {
            return urls.remove(key);
        }

        public Set<String> keySet() {
            return urls.keySet();
        }
    }

    // Map for adsKey& AdImageCondition
    public class AdViewRequestMap {

        private HashMap<String, AdImageCondition> conditions = new HashMap<>();

        AdViewRequestMap() {

        }

        /**
         * This runs only when the map is taken back out of the pool. At that point every condition
         * still held is returned to the AdImageCondition pool, so those conditions must no longer
         * be used.
         */
        public void init() {
            for (String key : conditions.keySet()) {
                AdImageCondition.recycleAdImageCondition(conditions.get(key));
            }
            conditions.clear();
        }

        public AdImageCondition get(String key) {
            return conditions.get(key);
        }

        public AdImageCondition put(String key, AdImageCondition value) {
            return conditions.put(key, value);
        }

        public AdImageCondition remove(String key) {
            return conditions.remove(key);
        }

        public Set<String> keySet() {
            return conditions.keySet();
        }
    }

    // Map for adsKey& Bitmap
    public class AdViewResponseMap {

        private HashMap<String, Bitmap> bitmaps = new HashMap<>();

        AdViewResponseMap() {

        }

        public void init() {
            bitmaps.clear();
        }

        public Bitmap get(String key) {
            return bitmaps.get(key);
        }

        public Bitmap put(String key, Bitmap value) {
            return bitmaps.put(key, value);
        }

        public Bitmap remove(String key) {
            return bitmaps.remove(key);
        }

        public Set<String> keySet() {
            return bitmaps.keySet();
        }

        /**
         * Copies the entries into this map, so this map stays valid after the source is recycled;
         * any key already present is overwritten.
         */
        public void putAll(AdViewResponseMap map) {
            for (String key : map.keySet()) {
                bitmaps.put(key, map.get(key));
            }
        }
    }

    public AdViewLoader() {
        this.executor = Executors.newFixedThreadPool(MAX_THREADS);
    }

    /**
     * find the related image urls in the MemoryCache.
     */
    public boolean findInCache(AdViewCacheMap caches) {
        // Returns false at the first url that has no cached bitmap; for example, with {a→u1, b→u2}
        // and only u1 cached, the result is false. An empty map counts as a hit.
        for (String key : caches.keySet()) {
            String url = caches.get(key);
            if (this.memoryCache.get(url) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * get caches bitmap from memory cache.
     */
    public AdViewResponseMap getCache(AdViewCacheMap caches) {
        // If a url is no longer cached when it is looked up here, its key is stored with a null
        // bitmap.
        AdViewResponseMap responses = obtainResponseMap();
        for (String key : caches.keySet()) {
            String url = caches.get(key);
            responses.put(key, this.memoryCache.get(url));
        }
        return responses;
    }

    /**
     * display AdView with the loaders image could be found the cache,
     * otherwise submit a new task to decode the images.
     */
    public boolean displayAdView(Context context, final AdViewLoaderListener loaderListener) {
        boolean hit = false;

        if (loaderListener != null) {
            AdViewCacheMap caches = loaderListener.onCache();

            if (findInCache(caches)) { // cache hit!
                AdViewResponseMap responses = getCache(caches);
                loaderListener.onFinished(responses);

                // The listener's map is returned to the pool on both branches. On a miss, the task
                // gets a fresh map by calling onCache again.
                recycleCacheMap(caches);
                recycleResponseMap(responses);

                hit = true;
            } else {
                recycleCacheMap(caches);

                // The task is registered before it is submitted, so cancelDisplayAdView can find
                // it even before a worker thread picks it up.
                AdViewLoadTask task = new AdViewLoadTask(context, loaderListener);
                loadingTasks.put(loaderListener, task);
                executor.submit(task);
            }
        }
        return hit;
    }

    /**
     * AdViewLoadTask will evaluate it's canceled flag when task running on UIThread.
     * onFinished will not be called once cancel is called.
     */
    public void cancelDisplayAdView(AdViewLoaderListener loaderListener) {
        if (loaderListener != null) {
            // A listener with no pending task is ignored. Cancelling only stops onFinished from
            // being called; the decoding still runs and still fills the memory cache.
            AdViewLoadTask task = loadingTasks.get(loaderListener);
            if (task != null) {
                task.cancel();
            }
        }
    }

    // ==================== Object Pool for Map ====================

    public AdViewCacheMap obtainCacheMap() {
        // A map taken from the pool is emptied by init; a newly built map starts empty.
        AdViewCacheMap instance = cacheMapPool.acquire();
        if (instance != null) {
            instance.init();
        } else {
            instance = new AdViewCacheMap();
        }
        return instance;
    }

    public void recycleCacheMap(AdViewCacheMap instance) {
        if (instance != null) {
            cacheMapPool.release(instance);
        }
    }

    public AdViewRequestMap obtainRequstMap() {
        AdViewRequestMap instance = requestMapPool.acquire();
        if (instance != null) {
            // For request maps, init also returns the previous conditions to the AdImageCondition
            // pool.
            instance.init();
        } else {
            instance = new AdViewRequestMap();
        }
        return instance;
    }

    public void recycleRequestMap(AdViewRequestMap instance) {
        if (instance != null) {
            requestMapPool.release(instance);
        }
    }

    public AdViewResponseMap obtainResponseMap() {
        AdViewResponseMap instance = responseMapPool.acquire();
        if (instance != null) {
            instance.init();
        } else {
            instance = new AdViewResponseMap();
        }
        return instance;
    }

    public void recycleResponseMap(AdViewResponseMap instance) {
        if (instance != null) {
            responseMapPool.release(instance);
        }
    }

    // ==================== Clear Resource ====================

    // Clears memory cache.
    public void clearCache() {
        this.memoryCache.clear();
    }

    // Release All Resources.
    public void release() {
        // Every pending task is cancelled first so that no further onFinished runs. shutdown still
        // lets already queued tasks run, but after it a cache miss in displayAdView fails at
        // submit.
        this.clearCache();

        // Clear all LoadTask
        Iterator<AdViewLoaderListener> iter = loadingTasks.keySet().iterator();
        while(iter.hasNext()) {
            AdViewLoaderListener listener = iter.next();
            AdViewLoadTask task = loadingTasks.get(listener);
            if (task != null) {
                task.cancel();
            }
        }
        this.loadingTasks.clear();

        this.executor.shutdown();
    }

    /**
     * AdView Image Loading Task.
     */
    class AdViewLoadTask implements Runnable {

        /**
         * Set by cancel on the caller's thread and read in the UI-thread runnable just before
         * onFinished.
         */
        private boolean cancelled;
        /**
         * Must be an Activity, because run casts it in order to post to the UI thread. Any other
         * Context ends up in the catch block.
         */
        private Context context;
        private AdViewLoaderListener listener;

        public AdViewLoadTask(Context context, AdViewLoaderListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run()
        {
            if (listener != null) {
                AdViewCacheMap caches = null;
                AdViewRequestMap requests = null;
                AdViewResponseMap responses = null;
                try {
                    // This is the second onCache call for this display, and it runs on a worker
                    // thread.
                    caches = listener.onCache();
                    requests = listener.onPrepare(caches);
                    responses = obtainResponseMap();

                    // cache + file
                    Bitmap bitmap;
                    // Each condition's url is used both as the memory-cache key and as the
                    // argument to decodeBitmapFromFile.
                    for (String key : requests.keySet()) {

                        AdImageCondition condition = requests.get(key);

                        bitmap = memoryCache.get(condition.getUrl());
                        if (bitmap == null) {

                            bitmap = BitmapUtils.decodeBitmapFromFile(condition.getUrl(),
                                    condition.getReqWidth(), condition.getReqHeight());
                            if (bitmap != null) {
                                // put returns false when another thread cached the same url first.
                                // This decode is then recycled and the cached bitmap is used
                                // instead, so each url maps to a single shared bitmap.
                                if (!memoryCache.put(condition.getUrl(), bitmap)) {
                                    bitmap.recycle();
                                    bitmap = memoryCache.get(condition.getUrl());
                                }
                            }
                        }

                        // If decoding returns null, the key is stored with a null bitmap.
                        responses.put(key, bitmap);
                    }

                    // A separate copy is made because responses is recycled in finally as soon as
                    // run returns, which can happen before the UI runnable executes.
                    final AdViewResponseMap finished = obtainResponseMap();
                    finished.putAll(responses);

                    // view on UI Thread
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cancellation only skips the callback; the decoded bitmaps stay in
                            // the memory cache.
                            if (!cancelled)
                                listener.onFinished(finished);

                            recycleResponseMap(finished);

                            // The two-argument remove drops the entry only while it still maps to
                            // this task, so a newer task for the same listener stays registered.
                            loadingTasks.remove(listener, AdViewLoadTask.this);
                        }
                    });

                } catch (Exception e) {
                    // Any failure, such as a null request map from onPrepare or a context that is
                    // not an Activity, is logged with its full stack trace.
                    StringWriter writer = new StringWriter();
                    e.printStackTrace(new PrintWriter(writer));
                    Log.e(TAG, "AdViewLoadTask: error = " + writer.toString());

                    loadingTasks.remove(listener, this);

                } finally {
                    // Runs whether run succeeded or failed; maps that are still null are skipped
                    // by the recycle methods.
                    recycleCacheMap(caches);
                    recycleRequestMap(requests);
                    recycleResponseMap(responses);
                }
            }
        }
    }
}
