/*
 * Holds the url and requested width and height for decoding one ad image, and keeps idle instances
 * in a shared pool. Callers get an instance from obtainAdImageCondition and hand it back through
 * recycleAdImageCondition so it can be reused.
 */
package com.soldelia.management;

import android.support.v4.util.Pools;

/**
 * Ad image load condition for AdViewLoader.
 */
public class AdImageCondition {

    /**
     * Shared by all callers on all threads, and it keeps at most 10 idle instances.
     */
    private static final Pools.SynchronizedPool<AdImageCondition> pool =
            new Pools.SynchronizedPool<>(10);

    String url;
    int reqWidth;
    int reqHeight;

    public AdImageCondition(String url, int reqWidth, int reqHeight) {
        init(url, reqWidth, reqHeight);
    }

    public void init(String url, int reqWidth, int reqHeight) {
        this.url = url;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    /**
     * An idle pooled instance has all three fields overwritten by init; a new one is allocated
     * only when the pool is empty.
     */
    public static AdImageCondition obtainAdImageCondition(String url, int reqWidth, int reqHeight) {
        AdImageCondition instance = pool.acquire();
        if (instance != null) {
            instance.init(url, reqWidth, reqHeight);
        } else {
            instance = new AdImageCondition(url, reqWidth, reqHeight);
        }
        return instance;
    }

    public static void recycleAdImageCondition(AdImageCondition instance) {
        if (instance != null) {
            pool.release(instance);
        }
    }

    public String getUrl() {
        return url;
    }

    public int getReqWidth() {
        return reqWidth;
    }

    public int getReqHeight() {
        return reqHeight;
    }
}
