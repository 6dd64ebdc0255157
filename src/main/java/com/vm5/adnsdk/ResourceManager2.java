/*
 * Keeps an index of the ad resource files present in a cache directory and decides, for each batch
 * of ads, whether the files are already on disk or must be fetched through ResourceLoader.
 * existingFiles maps a resource url to true when its file is present and to false while a download
 * is pending. resourceMap holds the Resource objects for present files, and adObjectsByKey holds
 * the ads of each request key. loadAds updates these maps under a shared lock, starts downloads or
 * reports the ads ready, then deletes present files that no cached ad refers to. A FileObserver
 * rebuilds the index on directory changes, and ResourceLoader's callbacks mark downloaded files
 * present before forwarding to the listener.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.os.FileObserver;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class ResourceManager2 implements ResourceLoader.ResourceLoadListener {
    private static final String TAG = "ResourceManager";
    private static final String RESOURCE_DIR_NAME = "adnw_resources";

    /**
     * Set by the constructor itself and cleared by release, so getInstance builds a new manager
     * after release.
     */
    private static volatile ResourceManager2 instance = null;

    private Context context;
    private ResourceManagerListener listener;
    /**
     * A single worker thread, used by runOnWorker for calls made from the main thread.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private ConcurrentHashMap<String, List<AdObject>> adObjectsByKey;
    /**
     * Per request key, true while the key is active and false after resetRequest. A missing entry
     * means the key has not been seen yet.
     */
    private ConcurrentHashMap<String, Boolean> requestState;
    private ConcurrentHashMap<String, Boolean> existingFiles;
    private ConcurrentHashMap<String, Resource> resourceMap;
    private ResourceDirectoryObserver observer;
    private String rootPath;
    /**
     * Guards the multi-step updates of existingFiles, requestState and adObjectsByKey that must be
     * seen together.
     */
    private Object lock = new Object();

    interface ResourceManagerListener {
        void onAdsReady(List<AdObject> adObjects);
        void onAdsFailed(List<AdObject> adObjects);
    }

    public static ResourceManager2 getInstance(Context context) {
        if (instance == null) {
            synchronized (ResourceManager2.class) {
                if (instance == null) {
                    instance = new ResourceManager2(context);
                }
            }
        }
        return instance;
    }

    /**
     * If the path cannot be resolved, the previous rootPath is kept. The index is rebuilt keyed
     * by file name (a resource's url), with every present file marked true; a pending download
     * keeps its false mark, even once its file has been created. A missing directory is created.
     */
    private void refreshFileIndex() {
        try {
            rootPath = AppUtils.getDirectoryPath(context, RESOURCE_DIR_NAME);
        } catch (Exception e) {}

        synchronized (lock) {
            // Dropping the true entries first means a file deleted from disk loses its entry. A
            // later loadAds then treats that file as missing and downloads it again.
            existingFiles.values().removeAll(Collections.singleton(true));
            File filesDir = new File(rootPath);
            if (filesDir.exists() && filesDir.isDirectory()) {
                File[] files = filesDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        existingFiles.putIfAbsent(file.getName(), true);
                    }
                }
            } else {
                // The new directory is empty, so the index keeps only its pending entries.
                filesDir.mkdirs();
            }
        }
    }

    /**
     * Called from the main thread, the task is queued and this method returns before the task
     * runs. Called from any other thread, the task runs inline.
     */
    private void runOnWorker(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executor.submit(task);
        } else {
            task.run();
        }
    }

    public void refresh() {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                refreshFileIndex();
            }
        });
    }

    public void resetRequest(final String key) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The key is set to false rather than removed, so loadAds for this key returns
                    // early instead of treating it as new. Nothing here sets it back to true.
                    requestState.put(key, false);
                    adObjectsByKey.remove(key);
                }
            }
        });
    }

    public void setListener(ResourceManagerListener l) {
        listener = l;
    }

    public void loadAds(String adRequestKey, String slotId, Session session, JSONArray adArray, boolean notifyListener) {
        int count = 0;
        boolean needsDownload = false;
        boolean readyImmediately = true;
        List<AdObject> list = Collections.synchronizedList(new ArrayList<AdObject>());
        synchronized (lock) {
            // Example: the first call with key K finds null and marks K true. A second call with K
            // continues and appends to K's cached list. After resetRequest(K), the entry is false
            // and the call returns before building any ads.
            if (requestState.get(adRequestKey) != null) {
                if (requestState.get(adRequestKey)) {
                    // Key still active, continue loading
                } else {
                    return;
                }
            } else {
                // First request lock this key
                requestState.put(adRequestKey, true);
            }

            while (adArray != null && count < adArray.length()) {
                JSONObject adJson = adArray.optJSONObject(count);
                if (adJson != null) {
                    AdObject ad = new AdObject(adRequestKey, slotId, session, adJson, rootPath);
                    for (Resource resource : ad.getResources()) {
                        String url = resource.getUrl();
                        // File exists
                        if (existingFiles.containsKey(url) && existingFiles.get(url)) {
                            resourceMap.put(url, resource);
                        }
                        // Not exist
                        else if (!existingFiles.containsKey(url)) {
                            existingFiles.put(resource.getUrl(), false);
                            needsDownload = true;
                        }
                        // Loading
                        else if (!existingFiles.get(url)) {
                            readyImmediately = false;
                        }
                    }
                    list.add(ad);
                }
                count++;
            }

            List<AdObject> cacheList = adObjectsByKey.get(adRequestKey);
            if (cacheList == null) {
                cacheList = Collections.synchronizedList(new ArrayList<AdObject>());
                adObjectsByKey.put(adRequestKey, cacheList);
            }
            // Holds the source list's lock during addAll, because addAll iterates that
            // synchronized list.
            synchronized (list) {
                cacheList.addAll(list);
            }
            lock.notifyAll();
        }

        // Ready is reported directly only when notifyListener is set, and only when nothing needs
        // downloading and nothing is pending. A resource pending from another request sends the
        // list to the loader too, whose serial queue reports it after that download.
        if (needsDownload || !readyImmediately) {
            ResourceLoader.loadResources(list, rootPath, notifyListener);
        } else if (listener != null && notifyListener && readyImmediately) {
            listener.onAdsReady(list);
        }

        // clean not use file
        synchronized (lock) {
            // Cleanup is skipped only if the key was reset meanwhile. It collects every url used
            // by any cached ad, then removes each url that is recorded in resourceMap but absent
            // from that set. Pending urls and files never matched to a Resource are left alone.
            // Removing from existingFiles inside this loop is allowed because ConcurrentHashMap
            // iterators tolerate concurrent changes.
            if (requestState.get(adRequestKey) == null || requestState.get(adRequestKey)) {
                Map<String, Boolean> validUrlMap = new HashMap<String, Boolean>();
                for (Map.Entry<String, List<AdObject>> entry : adObjectsByKey.entrySet()) {
                    List<AdObject> cacheList = entry.getValue();
                    synchronized (cacheList) {
                        for (AdObject ad : cacheList) {
                            for (Resource resource : ad.getResources()) {
                                validUrlMap.put(resource.getUrl(), true);
                            }
                        }
                    }
                }
                for (Map.Entry<String, Boolean> entry : existingFiles.entrySet()) {
                    String key = entry.getKey();
                    if (!validUrlMap.containsKey(key) && resourceMap.containsKey(key)) {
                        removeResource(resourceMap.get(key));
                    }
                }
            }
        }
    }

    /**
     * Stops watching, stops the worker once its queued tasks finish, deletes the whole cache
     * directory and clears the index. Because instance becomes null, the next getInstance
     * constructs a fresh manager.
     */
    public void release() {
        observer.stopWatching();
        executor.shutdown();
        AppUtils.deleteDirectory(rootPath);
        existingFiles.clear();
        resourceMap.clear();
        adObjectsByKey.clear();
        rootPath = null;
        instance = null;
        adObjectsByKey = null;
        listener = null;
        context = null;
    }

    /**
     * Deletes every resource file of the ad and drops their index entries. The ad itself stays in
     * adObjectsByKey, so its urls still count as in use at the next cleanup.
     */
    public void removeAdObjects(AdObject ad) {
        List<Resource> resources = ad.getResources();
        Iterator<Resource> resourceIterator = resources.iterator();

        while (resourceIterator.hasNext()) {
            removeResource(resourceIterator.next());
        }
    }

    private void removeResource(Resource resource) {
        File file = new File(resource.getCachePath());
        if (file.exists()) {
            file.delete();
        }
        // With the index entry gone, the next loadAds that uses this url downloads it again.
        existingFiles.remove(resource.getUrl());
        resourceMap.remove(resource.getUrl());
    }

    /**
     * Called by ResourceLoader on its worker thread. It synchronizes on the list because the lists
     * built in loadAds are synchronized lists, whose iteration needs the caller to hold that lock.
     */
    @Override
    public void onResourcesLoaded(List<AdObject> adObjects) {
        synchronized (adObjects) {
            Iterator<AdObject> adObjectIterator = adObjects.iterator();
            while (adObjectIterator.hasNext()) {
                AdObject ad = adObjectIterator.next();
                Iterator<Resource> resourceIterator = ad.getResources().iterator();
                while (resourceIterator.hasNext()) {
                    Resource resource = resourceIterator.next();
                    // Marking the url true turns a pending entry into a present one, so later
                    // batches with this url are ready without a download.
                    existingFiles.put(resource.getUrl(), true);
                    resourceMap.put(resource.getUrl(), resource);
                }
            }
        }
        if (listener != null) {
            listener.onAdsReady(adObjects);
        }
    }

    /**
     * Pending false entries stay as they are, so a later batch with those urls is sent back to
     * ResourceLoader, which downloads any file that is still missing.
     */
    @Override
    public void onResourcesFailed(List<AdObject> adObjects){
        if (listener != null) {
            listener.onAdsFailed(adObjects);
        }
    }

    /**
     * The maps must exist before refreshFileIndex, which fills existingFiles and sets rootPath.
     * The observer is created afterwards because it watches rootPath. setListener makes this
     * manager the static loader listener, replacing any earlier one.
     */
    ResourceManager2(Context context) {
        this.context = context;
        listener = null;
        resourceMap = new ConcurrentHashMap<String, Resource>();
        existingFiles = new ConcurrentHashMap<String, Boolean>();
        adObjectsByKey = new ConcurrentHashMap<String, List<AdObject>>();
        requestState = new ConcurrentHashMap<String, Boolean>();
        ResourceLoader.setListener(this);
        refreshFileIndex();
        instance = this;
        observer = new ResourceDirectoryObserver(rootPath);
        observer.startWatching();
        Logger.info(TAG, "ResourceManager constructed! root mPath: " + rootPath);
    }

    /**
     * onEvent runs on a FileObserver thread, separate from loadAds callers. refreshFileIndex takes
     * the same lock as loadAds for its map changes.
     */
    private class ResourceDirectoryObserver extends FileObserver {
        public static final int EVENT_MASK = FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE |
                FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF;

        public ResourceDirectoryObserver(String path) {
            super(path, EVENT_MASK);
        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case FileObserver.MOVED_FROM:
                case FileObserver.MOVED_TO:
                case FileObserver.CREATE:
                case FileObserver.DELETE:
                case FileObserver.MOVE_SELF:
                    refreshFileIndex();
                    break;
                case FileObserver.DELETE_SELF:
                    // Directory deleted: recreate it and continue monitoring
                    refreshFileIndex();
                    // The old watch ended with the deleted directory, so a new observer is started
                    // on the recreated path and stored in the field that release stops.
                    observer = new ResourceDirectoryObserver(rootPath);
                    observer.startWatching();
                    break;
                default:
                    break;
            }
        }
    }
}
