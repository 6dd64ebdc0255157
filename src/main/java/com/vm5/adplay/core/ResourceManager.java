/*
 * All of this manager's state changes run on one Handler built on the controller's looper. The
 * public entry points post their work to it, and ResourceLoader reports each finished file back to
 * it as MSG_RESOURCE_LOADED or MSG_RESOURCE_LOADED_FAILED, with arg1 holding the resource id and
 * obj holding the ad id. handleMessage routes a result by its id: common results go to the batch
 * counter, and ad results go to the per-ad bookkeeping in loadingAds and singleAds. Drawables
 * decoded from the stored files are cached in a map, which is locked on itself because those
 * getters may be called from other threads.
 */
package com.vm5.adplay.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.vm5.adplay.Constants;
import com.vm5.network.MaterialRequestClient;
import com.vm5.utils.AdLog;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the SDK's files: the common materials (the wording and the UI images, listed by the
 * materials request) and each ad's icon and background. Downloads run on a ResourceLoader whose
 * results come back here and are told to the controller's handler as MSG_COMMON_RESOURCE_READY or
 * _ERROR, MSG_AD_RESOURCE_READY (obj: ad id) or _ERROR (obj: {"adid","url"}) for a single ad, and
 * MSG_AD_LIST_COMPLETED once the list's ads are down. Common images are stored as
 * "type_orientation[_lang].png"; getResource falls back to the name without the language.
 */
public class ResourceManager implements Handler.Callback {
    private static final String LOG_TAG = "ResourceManager";
    /**
     * The resource id passed to the loader for every common file. handleMessage uses it to tell
     * common results apart from ad results, which carry -100 or -101.
     */
    private static final int COMMON_RES_ID = -99;

    private Context context;
    private Handler controllerHandler;
    private Handler handler;
    private ResourceLoader loader;
    private AdResourceHelper adHelper;
    private File commonDir;

    /**
     * Counts the results still due in the current common batch. It is set to the array length, and
     * every result lowers it, including entries rejected before any download. commonFailed stays
     * true once any file in the batch fails.
     */
    private int commonPending = 0;
    private boolean commonFailed = false;
    /**
     * Written by setupLatestAdList on the caller's thread and read on the handler thread in
     * onAdResult, hence volatile.
     */
    private volatile String[] latestAdList = null;
    /** Ads being downloaded, for the list or for one loadAd. */
    private Map<String, AdResource> loadingAds = new ConcurrentHashMap<String, AdResource>();
    /** Ads loaded through tryLoadSingleAdResource, whose result the controller waits for. */
    private HashSet<String> singleAds = new HashSet<String>();
    /**
     * Keyed by String.valueOf(resType). Every access locks the map itself.
     */
    private HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();

    public ResourceManager(Context context, Handler controllerHandler) {
        this.context = context.getApplicationContext();
        this.controllerHandler = controllerHandler;
        // Because this handler is on the controller's looper with this class as its callback,
        // posted runnables and loader results all run one at a time on that thread. Updates to
        // commonPending, loadingAds and singleAds therefore never interleave.
        this.handler = new Handler(controllerHandler.getLooper(), this);
        this.loader = new ResourceLoader(this.context, handler, 2);
        // Files are laid out as adplay/common for shared materials and adplay/ads for per-ad
        // folders, under the app's private files directory.
        File base = new File(this.context.getFilesDir(), "adplay");
        this.commonDir = new File(base, "common");
        this.adHelper = new AdResourceHelper(new File(base, "ads").getAbsolutePath());
    }

    /**
     * Maps the two per-ad file names to their resource ids, -100 and -101. Any other name gives 0.
     * idToName below is the inverse and returns null for every other id, COMMON_RES_ID included.
     */
    public static int NameToId(String fileName) {
        if ("apk_bg.jpg".equals(fileName)) {
            return -100;
        } else if ("apk_icon.png".equals(fileName)) {
            return -101;
        }
        return 0;
    }

    private static String idToName(int resId) {
        return resId == -100 ? "apk_bg.jpg" : resId == -101 ? "apk_icon.png" : null;
    }

    /**
     * Asks the materials host for the list of common files and downloads each.
     */
    public void initCommonResource() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // optJSONArray gives null when "files" is missing or not an array, and
                // loadCommonFiles then reports an error.
                MaterialRequestClient.get(new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        loadCommonFiles(response.optJSONArray("files"));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject error) {
                        AdLog.e(LOG_TAG, "materials request failed: " + statusCode + ", " + error);
                        controllerHandler.sendEmptyMessage(Constants.MSG_COMMON_RESOURCE_ERROR);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String error, Throwable e) {
                        AdLog.e(LOG_TAG, "materials request failed: " + statusCode + ", " + error);
                        controllerHandler.sendEmptyMessage(Constants.MSG_COMMON_RESOURCE_ERROR);
                    }
                });
            }
        }).start();
    }

    private void loadCommonFiles(final JSONArray files) {
        // Posted so that the batch setup runs on the handler thread whichever thread the HTTP
        // callback arrives on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty or missing list counts as a failure, not as ready.
                if (files == null || files.length() == 0) {
                    controllerHandler.sendEmptyMessage(Constants.MSG_COMMON_RESOURCE_ERROR);
                    return;
                }
                commonDir.mkdirs();
                // The full count is set before the loop. Loader results are messages on this same
                // handler, so none of them can be handled before the loop ends.
                commonPending = files.length();
                commonFailed = false;
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.optJSONObject(i);
                    String name = file == null ? null : file.optString("name", null);
                    String url = file == null ? null : file.optString("url", null);
                    // new File(name).getName() equals name only when name has no directory part,
                    // so "a/b.png" or "../x.png" is rejected and counted as failed. Example: with
                    // 3 entries and one rejected, pending drops 3→2 at once; two later successes
                    // bring it to 0, and ERROR is sent.
                    if (name == null || url == null || !name.equals(new File(name).getName())) {
                        onCommonResult(false);
                    } else {
                        loader.loadResource(url, COMMON_RES_ID, getFilePath(name), null);
                    }
                }
            }
        });
    }

    private void onCommonResult(boolean success) {
        // A single failure turns the whole batch into MSG_COMMON_RESOURCE_ERROR. The message is
        // sent once, when the last result arrives.
        commonFailed |= !success;
        if (--commonPending == 0) {
            controllerHandler.sendEmptyMessage(commonFailed ? Constants.MSG_COMMON_RESOURCE_ERROR
                    : Constants.MSG_COMMON_RESOURCE_READY);
        }
    }

    /**
     * Keeps the list and downloads the ads that are new or changed. Returns the list's ad ids.
     */
    public String[] setupLatestAdList(JSONArray list, boolean unused) {
        adHelper.setLatestAdList(list);
        // An ad still downloading has no info file yet, so getUpdateAdList would delete its folder
        // under the download: a list that comes meanwhile downloads nothing more.
        final LinkedHashMap<String, AdResource> updates = loadingAds.isEmpty()
                ? adHelper.getUpdateAdList() : new LinkedHashMap<String, AdResource>();
        // The id list is refreshed even when nothing is downloaded. isAdIdValid and onAdResult
        // read it.
        latestAdList = adHelper.getLatestAdList();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Ads that are already downloading, for example through tryLoadSingleAdResource,
                // are not started twice.
                for (Map.Entry<String, AdResource> entry : updates.entrySet()) {
                    if (!loadingAds.containsKey(entry.getKey())) {
                        startAdDownload(entry.getKey(), entry.getValue());
                    }
                }
                // When nothing needed downloading and nothing is in flight, MSG_AD_LIST_COMPLETED
                // is sent right away.
                checkListCompleted();
            }
        });
        return latestAdList;
    }

    /**
     * Reports MSG_AD_RESOURCE_READY at once when the ad's files are on disk with these URLs,
     * otherwise downloads them first.
     */
    public void tryLoadSingleAdResource(final String adId, final String iconUrl, final String bgUrl) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The answer comes at once only when no download runs for the ad and needReload
                // finds its stored files match these URLs.
                if (!loadingAds.containsKey(adId) && !adHelper.needReload(adId, iconUrl, bgUrl)) {
                    controllerHandler.obtainMessage(Constants.MSG_AD_RESOURCE_READY, adId).sendToTarget();
                    return;
                }
                // The ad is marked before the download check, so an ad already downloading for the
                // list also reports READY or ERROR to the controller when it ends.
                singleAds.add(adId);
                if (!loadingAds.containsKey(adId)) {
                    AdResource res = new AdResource(adId);
                    res.addResource("apk_bg.jpg", bgUrl, adHelper.getResourcePath(adId, "apk_bg.jpg"), -100, false);
                    res.addResource("apk_icon.png", iconUrl, adHelper.getResourcePath(adId, "apk_icon.png"), -101, false);
                    startAdDownload(adId, res);
                }
            }
        });
    }

    private void startAdDownload(String adId, AdResource res) {
        // getResourcePath with an empty name gives the ad's folder, which is created before the
        // files are written into it.
        new File(adHelper.getResourcePath(adId, "")).mkdirs();
        // The entry is registered before the loader starts, so that onAdResult can find it when a
        // result arrives.
        loadingAds.put(adId, res);
        LinkedHashMap<String, AdResource> one = new LinkedHashMap<String, AdResource>();
        one.put(adId, res);
        loader.loadAdResources(one);
    }

    private void onAdResult(String adId, int resId, boolean success) {
        AdResource res = loadingAds.get(adId);
        // There is no entry when releaseResourceLoader dropped the ad or when an earlier file of
        // it failed. The first failure removes the whole ad, so the result of its other file is
        // ignored here.
        if (res == null) {
            return;
        }
        if (!success) {
            loadingAds.remove(adId);
            if (singleAds.remove(adId)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("adid", adId);
                // The error carries the URL of the file that failed, looked up by its name through
                // idToName.
                map.put("url", res.getUrlByName(idToName(resId)));
                controllerHandler.obtainMessage(Constants.MSG_AD_RESOURCE_ERROR, map).sendToTarget();
            }
        } else {
            res.setDownloadedByName(idToName(resId));
            // The ad stays in loadingAds until both its files have reported success.
            if (!res.isAllDownloaded()) {
                return;
            }
            loadingAds.remove(adId);
            // The info file is written only when the ad is still in the latest list.
            if (isAdIdValid(adId)) {
                adHelper.writeAdFileInfo(adId);
            }
            if (singleAds.remove(adId)) {
                controllerHandler.obtainMessage(Constants.MSG_AD_RESOURCE_READY, adId).sendToTarget();
            }
        }
        // Checked after every ad result. MSG_AD_LIST_COMPLETED is sent whenever loadingAds becomes
        // empty, even when the last download was a single-ad one.
        checkListCompleted();
    }

    private void checkListCompleted() {
        if (loadingAds.isEmpty()) {
            controllerHandler.sendEmptyMessage(Constants.MSG_AD_LIST_COMPLETED);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false passes other message types on to the Handler's own handleMessage.
        if (msg.what != Constants.MSG_RESOURCE_LOADED && msg.what != Constants.MSG_RESOURCE_LOADED_FAILED) {
            return false;
        }
        boolean success = msg.what == Constants.MSG_RESOURCE_LOADED;
        if (msg.arg1 == COMMON_RES_ID) {
            onCommonResult(success);
        } else {
            onAdResult((String) msg.obj, msg.arg1, success);
        }
        return true;
    }

    public boolean isAdIdValid(String adId) {
        // Before the first list arrives, every id is invalid.
        if (latestAdList != null) {
            for (String id : latestAdList) {
                if (id.equals(adId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An ad is ready when no download of it runs and its files and info file are on disk.
     */
    public boolean isAdResourceReady(String adId) {
        // The loading check comes first, so files that a running download is still writing are not
        // taken as ready.
        return !loadingAds.containsKey(adId)
                && new File(adHelper.getResourcePath(adId, "apk_info.txt")).exists()
                && new File(adHelper.getResourcePath(adId, "apk_bg.jpg")).exists()
                && new File(adHelper.getResourcePath(adId, "apk_icon.png")).exists();
    }

    /**
     * Drops the running downloads and starts a fresh loader.
     */
    public void releaseResourceLoader() {
        loader.release();
        loader = new ResourceLoader(context, handler, 2);
        // Only list downloads are forgotten here. Entries for single ads stay in loadingAds, along
        // with their singleAds marks. The cleanup is posted so that it runs in order with the
        // other state changes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<String> it = loadingAds.keySet().iterator();
                while (it.hasNext()) {
                    if (!singleAds.contains(it.next())) {
                        // keySet is a view, so it.remove() deletes the entry from loadingAds
                        // itself.
                        it.remove();
                    }
                }
            }
        });
    }

    public String getFilePath(String name) {
        return new File(commonDir, name).getAbsolutePath();
    }

    /**
     * type 4 is a per-ad file: extInfo is the ad id.
     */
    public String getFilePath(String name, int type, String extInfo) {
        // Any other type ignores extInfo and resolves in the flat common folder.
        if (type == 4) {
            return adHelper.getResourcePath(extInfo, name);
        }
        return getFilePath(name);
    }

    /**
     * Caches whatever decode returns, null included. getResource treats a null entry like a
     * missing one and tries decoding again.
     */
    public void buildResourceFromFile(Context context, String path, int resId) {
        Drawable drawable = decode(path);
        synchronized (drawables) {
            drawables.put(String.valueOf(resId), drawable);
        }
    }

    /**
     * orientation: 1 portrait, 2 landscape, 3 either, 4 per ad (extInfo the ad id); otherwise
     * extInfo is a language or null. Returns null when there is no such file.
     */
    public Drawable getResource(int resType, int orientation, String extInfo) {
        synchronized (drawables) {
            // The key is the type alone, so the first drawable loaded for a type is returned for
            // later calls whatever orientation or language they ask for, until releaseResource or
            // release.
            String key = String.valueOf(resType);
            Drawable drawable = drawables.get(key);
            if (drawable == null) {
                if (orientation == 4) {
                    // For per-ad images, resType must be -100 or -101. Any other value gives a
                    // null name, so decode returns null.
                    drawable = extInfo == null ? null : decode(adHelper.getResourcePath(extInfo, idToName(resType)));
                } else {
                    // Example: resType 3, orientation 2 and extInfo "jp" try 3_2_jp.png first,
                    // then 3_2.png.
                    String name = resType + "_" + orientation;
                    drawable = decode(getFilePath(name + (extInfo == null ? "" : "_" + extInfo) + ".png"));
                    if (drawable == null && extInfo != null) {
                        drawable = decode(getFilePath(name + ".png"));
                    }
                }
                // Misses are not cached, so a file downloaded later is found on the next call.
                if (drawable != null) {
                    drawables.put(key, drawable);
                }
            }
            return drawable;
        }
    }

    private Drawable decode(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile yields null for data it cannot decode, and the result is then null as well.
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public void releaseResource(int resType) {
        synchronized (drawables) {
            drawables.remove(String.valueOf(resType));
        }
    }

    /**
     * Frees the drawables only; the files and downloads stay for the next show.
     */
    public void release() {
        synchronized (drawables) {
            drawables.clear();
        }
    }
}
