/*
 * Keeps a cache queue of ad JSON objects for each registered slot and answers load requests from
 * that queue or from the network. registerSlot must run before requestAds, which otherwise returns
 * null; requestAds starts a Session and runs AdSlot.reload on a five-thread pool. reload hands out
 * cached ads and, after doing so, fetches more in the background when the queue was at or below
 * half the pool size; an empty result fetches the requested count instead. Fetch responses are
 * split between onLoaded for the requested count and onRefilled for the rest, which also join the
 * queue, and an HTTP 500 triggers one connect and retry. shutdown drops the slots, the listener
 * and the shared instance.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.vm5.adnsdk.PayloadBuilder.EventName;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于维护应用中所有的广告位置的广告信息
 * 
 */
class AdInfoManager {
    private static final String TAG = "AdInfoManager";
    private static final int POOL_SIZE = 5;
    /**
     * volatile pairs with the double-checked lock in getInstance. The constructor also writes this
     * field, so building an AdInfoManager directly replaces the shared instance.
     */
    private static volatile AdInfoManager instance = null;
    private Context context;
    /**
     * Keyed by slot id; the concurrent map lets caller threads and pool threads read it without an
     * outer lock.
     */
    private ConcurrentHashMap<String, AdSlot> slots;
    /**
     * These five threads run every reload and every fetch-response handler in this class.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);
    private AdInfoListener listener;

    AdInfoManager(Context context) {
        this.context = context;
        this.listener = null;
        this.slots = new ConcurrentHashMap<>();
        instance = this;

        Logger.info(TAG, "AdInfoManager constructed!");
    }

    /**
     * The context is used only when no instance exists, and later calls return the existing
     * manager whatever context they pass. After shutdown nulls the instance, the next call builds
     * a new manager with empty slots and a new pool.
     */
    public static AdInfoManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdInfoManager.class) {
                if (instance == null) {
                    instance = new AdInfoManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 用于停止所有的广告位的广告加载请求
     */
    public void shutdown() {
        // Reload and response tasks already submitted still run after shutdown, and only new
        // submissions are refused. For that reason onSuccess checks isShutdown before it submits.
        executor.shutdown();
        slots.clear();
        listener = null;
        context = null;
        instance = null;
    }

    /**
     * 初始化对应的广告位置，获取必要的信息并储存
     * 
     * @param adSlotId 广告位置ID
     * @param adType 广告类型
     * @param poolSize 池大小
     */
    public void registerSlot(String adSlotId, String adPlacementId, AdType adType, int poolSize) {
        // Registering an id a second time keeps the first AdSlot unchanged, so a different type,
        // placement or pool size passed later is ignored.
        AdSlot slot = slots.get(adSlotId);
        if (slot == null) {
            slot = new AdSlot(adSlotId, adPlacementId, adType, poolSize);
            slots.put(adSlotId, slot);
        }

        Logger.debug(TAG, "AdInfoManager init ad type:" + adType.name() + "  size:" + slots.size());
    }

    /**
     * <p>加载指定数量的广告</p>
     * @param adSlotId 广告位置ID
     * @param averageCount 要加载的广告数量
     */
    public Session requestAds(String adSlotId, final int averageCount) {
        final AdSlot slot = slots.get(adSlotId);
        // An id that was never registered, or whose map entry was cleared by shutdown, gives null,
        // and no LOAD event is sent.
        if (slot == null) {
            return null;
        } else {
            final Session newSession = new Session(slot.getAdTypeName());

            // Sent on the caller's thread before reload is queued, so it comes before any
            // LOAD_IN_CACHE or LOAD_AD event for the same session.
            AnalyticClient.submitEvent(PayloadBuilder.sessionStateEvent(newSession, EventName.LOAD));

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    slot.reload(newSession, averageCount);
                }
            });
            // The session is returned at once. Ads arrive later through the listener, from a pool
            // thread for both cache hits and fetch successes.
            return newSession;
        }
    }

    public void setListener(AdInfoListener listener) {
        this.listener = listener;
    }

    /**
     * onLoaded answers a request. onRefilled reports ads fetched beyond the requested count that
     * were added to the cache queue. Both carry the ids the slot was registered with.
     */
    interface AdInfoListener {
        void onLoaded(String adSlotId, String adPlacementId, JSONArray ads);

        void onRefilled(String adSlotId, String adPlacementId, JSONArray ads);

        void onError(String adSlotId, String adPlacementId);
    }

    /**
     * Holds the state for one slot. adQueue is guarded by synchronizing on itself, because a
     * reload and a response handler for the same slot can run at once on different pool threads.
     */
    class AdSlot {

        private int poolSize; // 缓冲池的大小
        private int refillThreshold; // 取出前缓冲池的数量不大于该值则进行重填充
        private String adTypeName;
        /** 对应的广告位ＩＤ */
        private String slotId;
        /** 对应的占位的ＩＤ */
        private String placement;
        /** 广告类型 */
        private String typeCode;

        /** 广告组件类型列表,多个类型之间用逗号隔开,用于表明支持的广告组件 */
        private String supportedFormats;
        private JSONArray targeting;
        /** 宽度 */
        private int width;
        /** 高度 */
        private int height;
        /** 用于容纳广告对象的队列 */
        private Queue<JSONObject> adQueue;

        /**
         * 构造新的广告位
         * 
         * @param adSlotId 广告位置ID
         * @param poolSize 池的大小
         */
        public AdSlot(String adSlotId, String adPlacementId, AdType adType, int poolSize) {
            this.slotId = adSlotId;
            this.placement = adPlacementId;
            this.poolSize = poolSize;
            // Uses integer division: a pool size of 5 gives a threshold of 2, and a pool size of 1
            // gives 0.
            this.refillThreshold = this.poolSize / 2;
            this.adQueue = new LinkedList<>();

            applyType(adType);
        }

        private void applyType(AdType type) {
            this.supportedFormats = type.formats;
            this.typeCode = type.typeCode;
            // Only the codes b, i and n get a name. Any other code leaves the name empty, and
            // sessions for the slot are created with that empty name.
            switch (type.typeCode) {
                case "b":
                    this.adTypeName = "banner";
                    break;
                case "i":
                    this.adTypeName = "interstitial";
                    break;
                case "n":
                    this.adTypeName = "native";
                    break;
                default:
                    this.adTypeName = "";
                    break;
            }
            try {
                this.targeting = new JSONArray(type.targeting);
            } catch (Exception e) {
                // A targeting string that does not parse as a JSON array falls back to an empty
                // array, so registration does not fail.
                this.targeting = new JSONArray();
            }
            // A width or height of 0, as in DEFAULT, takes the core default through
            // SDKController.getInstanceOrThrow().
            if (type.width != 0) {
                this.width = type.width;
            } else {
                this.width = SDKController.getInstanceOrThrow().getCore().getDefaultWidth();
            }
            if (type.height != 0) {
                this.height = type.height;
            } else {
                this.height = SDKController.getInstanceOrThrow().getCore().getDefaultHeight();
            }

        }

        public String getAdTypeName() {
            return adTypeName;
        }

        /**
         * <p>从缓冲池中取出指定数量的广告，当缓冲池缓冲量不足时进行从网络获取的操作</p>
         * @param averageCount 每个广告位广告的平均广告数量
         */
        public void reload(final Session session, final int averageCount) {
            Logger.info(TAG, "Start reload ads. poolsize:" + averageCount + " size:"
                    + adQueue.size() + " refill:" + refillThreshold);
            // 尽量从内存缓存中取出广告
            JSONArray outAds = new JSONArray();
            // size holds the queue length before any ads are taken, and only that value decides
            // the refill below.
            int size;
            synchronized (adQueue) {
                size = adQueue.size();
                int avgCount = averageCount;

                // A count of zero takes nothing. A negative count never reaches zero, so it drains
                // the whole queue. One LOAD_IN_CACHE event is sent for each ad taken.
                while (avgCount != 0 && adQueue.size() > 0) {
                    AnalyticClient.submitEvent(PayloadBuilder.sessionStateEvent(session, EventName.LOAD_IN_CACHE));
                    JSONObject ad = adQueue.poll();
                    outAds.put(ad);
                    avgCount--;
                }
            }

            // An empty result sends the whole request to fetchAds. With a count of zero, that
            // fetch only refills the queue and no onLoaded follows.
            if (outAds.length()!=0) {
                if (listener != null) {
                    listener.onLoaded(slotId, placement, outAds);
                }
                // Take pool size 6, so the threshold is 3. A queue of 3 and a request for 2 hands
                // out 2 ads, then fetches with count 0, so every fetched ad goes to the queue. A
                // queue of 5 hands out 2 and fetches nothing. A partly met request, such as 1
                // cached ad for a request of 3, is not topped up from the network.
                if (size <= refillThreshold) {
                    fetchAds(session, 0, false);
                }
            } else {
                // 否则发起新的请求刷新广告内存
                fetchAds(session, averageCount, false);
            }
        }

        /**
         * reconnected is false on the first call and true only on the retry after a successful
         * connect. This limits each request to one reconnect.
         */
        private void fetchAds(final Session session, final int averageCount, final boolean reconnected) {
            final String savedSid = PrefConfig.getCachedValue(slotId, "sid");
            // poolSize goes into the request payload. The response handler itself puts no cap on
            // how many ads join the queue.
            JSONObject requestPayload = RequestPayloads.buildFetchPayload(slotId, placement, typeCode, targeting, width, height, poolSize);

            // A count of 0 here marks a background refill started by reload.
            AnalyticClient.submitEvent(PayloadBuilder.sessionStateEventWithCount(session, EventName.LOAD_AD, averageCount));
 
            AdRequestClient.fetch(context,savedSid, requestPayload, new JsonHttpResponseHandler() {
                 @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    // Response handling runs on the pool, not on the HTTP callback thread. After
                    // shutdown the pool takes no work and no listener is left, so it is dropped.
                    if (executor.isShutdown()) {
                        return;
                    }
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a pool thread. A response with an error key produces onError
                            // and no LOAD_AD_SUCCESS event.
                            if (response.has("error")) {
                                // 出现错误时的处理
                                try {
                                    JSONObject err = response.getJSONObject("error");
                                    int code = err.getInt("code");
                                    Logger.error(TAG, "error code = " + code);
                                } catch (Exception e) {
                                    // The return in catch does not skip finally, so onError fires
                                    // whether or not the error code could be read.
                                    return;
                                } finally {
                                    if (listener != null) {
                                        listener.onError(slotId, placement);
                                    }
                                }
                            } else {
                                AnalyticClient.submitEvent(PayloadBuilder.sessionStateEvent(session,EventName.LOAD_AD_SUCCESS));

                                // 成功获取到广告列表
                                
                                String cookie = response.optString("cookie");
                                PrefConfig.putKeyedValue(slotId, "cookie", cookie);

                                JSONArray ads = response.optJSONArray("ads");
                                // 只有当字段不为空的情况下进行覆盖
                                String accessCode = response.optString("ac");
                                if (!TextUtils.isEmpty(accessCode)) {
                                    PrefConfig.putValue("ac", accessCode);
                                }

                                JSONArray outAds = new JSONArray();
                                JSONArray inAds = new JSONArray();
                                int size;
                                synchronized (adQueue) {
                                    if (ads != null) {
                                        int avgCount = averageCount;

                                        // For example, averageCount 2 and five ads puts two in
                                        // onLoaded, and the other three are queued and reported
                                        // through onRefilled. Null entries are skipped and do not
                                        // use up the count. A missing ads array queues nothing.
                                        for (int i = 0; i < ads.length(); i++) {
                                            JSONObject ad = ads.optJSONObject(i);
                                            if (ad != null) {
                                                if (avgCount != 0) {
                                                    outAds.put(ad);
                                                    avgCount--;
                                                } else {
                                                    inAds.put(ad);
                                                    // 将以后加载的对象暂时缓存在队列中等待第二次reload使用
                                                    adQueue.add(ad);
                                                }
                                            }
                                        }
                                    }
                                    size = adQueue.size();
                                }

                                // With a nonzero count, onLoaded fires even when fewer ads than
                                // requested came back, or none. A refill fetch with count 0
                                // reports only through onRefilled.
                                if (listener != null && averageCount != 0) {
                                    listener.onLoaded(slotId, placement, outAds);
                                }

                                if (listener != null && inAds.length()!=0) {
                                    listener.onRefilled(slotId, placement, inAds);
                                }

                                Logger.info(TAG, "Load completed. poolsize:" + poolSize
                                        + " size:" + size + " refill:" + refillThreshold);

                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    // Only a 500 triggers a reconnect and a second fetch with the same session and
                    // count, once: a 500 on that second fetch, like any other status, just reports
                    // onError, with no LOAD_AD_FAIL event.
                    if (statusCode == 500 && !reconnected) {
                        // 当捕捉到500错误时，重新建立与服务器的连接，并且重新发送当前的请求
                        String savedSid = PrefConfig.getCachedValue(slotId, "sid");

                        // The connect payload carries the type's format list, which the fetch
                        // payload does not include.
                        JSONObject req = RequestPayloads.buildConnectPayload(slotId, supportedFormats);

                        AdRequestClient.connect(context, savedSid, req, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {
                                if (response.has("error")) {
                                    // 出现错误时的处理
                                    try {
                                        JSONObject err = response.getJSONObject("error");
                                        int code = err.getInt("code");
                                        Logger.error(TAG, "error code = " + code);
                                    } catch (Exception e) {
                                        return;
                                    } finally {
                                        if (listener != null) {
                                            listener.onError(slotId, placement);
                                        }
                                    }
                                    return;
                                } else {
                                    // 成功连接上服务器
                                    // 此时将需要将connect获取到的数据同步至fetch方法中，因此首先需要将获取的数据调用setConfig

                                    PrefConfig.setConfig(slotId, response);
                                    // Re-enters fetchAds, which reads the saved sid from
                                    // PrefConfig again, and does not reconnect a second time.
                                    AdInfoManager.AdSlot.this.fetchAds(session, averageCount, true);
                                    Logger.info(TAG, "Reconnect server success.");
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                                  JSONObject errorResponse) {
                                // 此时广告拉取失败，并且客户端重连失败
                                try {
                                    // The reason sent is the error body when there is one,
                                    // otherwise a fixed text. Here too the catch's return does not
                                    // skip finally, so onError follows.
                                    if (errorResponse == null) {
                                        AnalyticClient.submitEvent(PayloadBuilder.sessionStateEventWithReason(
                                            session,
                                            EventName.LOAD_AD_FAIL,
                                            "JsonHttpResponseHandler onFailure."));
                                    } else {
                                        AnalyticClient.submitEvent(PayloadBuilder.sessionStateEventWithReason(
                                            session, EventName.LOAD_AD_FAIL, errorResponse.toString()));
                                    }
                                } catch (Exception e) {
                                    return;
                                } finally {
                                    if (listener != null) {
                                        listener.onError(slotId, placement);
                                    }
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            listener.onError(slotId, placement);
                        }
                    }
                }
            });
        }
    }

}
