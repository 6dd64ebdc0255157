/*
 * Singleton that routes the ad lifecycle: the app gets a key from requestAd, sets an AdListener
 * under it, then calls loadAd or preloadResources, which ask AdInfoManager for ads and keep the
 * returned Session. AdInfoManager answers through onLoaded, onRefilled or onError, and
 * ResourceManager2 then gets the ad JSON with that Session and answers through onAdsReady or
 * onAdsFailed. Each answer is posted to the main thread and goes to the listener under the ad's
 * place id. A shown ad is registered for impressions and clicks, and each click is tracked to the
 * server before it opens the destination or starts a playable trial.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.vm5.adplay.AdplayCloseCode;
import com.vm5.adplay.AdplayErrorCode;
import com.vm5.adplay.AdplayListener;
import com.vm5.adplay.AdplayManager;
import com.vm5.ui.ADNUiFlowCountdown;
import com.vm5.ui.ADNUiFlowNoCountdown;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's core: it creates and joins SDKController, AdInfoManager (fetch), ResourceManager2
 * (media download) and ImpressionManager (visibility and impressions), keeps each request key's
 * listener and Session, and sends tracking events to the ad server.
 */
class CentralManager implements AdInfoManager.AdInfoListener, ResourceManager2.ResourceManagerListener {
    private static final String TAG = "CentralManager";

    /**
     * Volatile, so the double-checked locking in getInstance(Context) never hands another thread a
     * half-built instance.
     */
    static volatile CentralManager instance = null;

    private Context context;
    private AdInfoManager adInfoManager;
    private ResourceManager2 resourceManager;
    private ImpressionManager impressionManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the keys that requestAd returns. Callbacks look a listener up by ad.getPlaceId(),
     * so one is found only when the place id equals that key.
     */
    private ConcurrentHashMap<String, AdListener> listeners = new ConcurrentHashMap<>();
    /**
     * The Session of the latest load for each key. onLoaded and onRefilled pass it on to
     * ResourceManager2, and it is null for a key that never loaded.
     */
    private ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Makes every requestAd key unique, even for the same placement.
     */
    private AtomicInteger requestCount = new AtomicInteger();
    /**
     * The "uid key" pair the playable-ad SDK was last initialised with; null until the first
     * trial.
     */
    private String adplayApp;

    interface AdListener {
        void onAdError(ErrorMessage error);

        void onAdReady(AdObject ad);

        void onAdClicked();

        void onAdFinished();

        void onAdReleased();

        void onVideoPause(AdObject ad);

        void onVideoStart(AdObject ad);

        void onVideoFinish(AdObject ad);
    }

    public static CentralManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CentralManager.class) {
                if (instance == null) {
                    // The application context is kept, so the singleton never holds an Activity;
                    // later calls with another context get this same instance.
                    instance = new CentralManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static CentralManager getInstance() {
        // Null until getInstance(Context) has run once.
        return instance;
    }

    private CentralManager(Context context) {
        this.context = context;
        SDKController.getInstance(context);
        adInfoManager = AdInfoManager.getInstance(context);
        // The manager registers itself as the listener of both managers, which is how fetch and
        // download results reach it.
        adInfoManager.setListener(this);
        resourceManager = ResourceManager2.getInstance(context);
        resourceManager.setListener(this);
        impressionManager = ImpressionManager.getInstance();
        Logger.info(TAG, "CentralManager constructed!");
    }

    public void setAppId(String appId) {
        SDKController.getInstanceOrThrow().setAppId(appId);
    }

    public void setTestMode(boolean testMode) {
        SDKController.getInstanceOrThrow().setTestMode(testMode);
    }

    /**
     * Registers a slot for the placement and returns its key; each call gets its own key, which
     * the caller then uses for its listener and its loads.
     */
    public String requestAd(Context context, String placement, AdType adType, int poolSize) {
        // The counter is shared by all placements, so the third request overall, made for
        // placement "home", gets "home#3".
        String key = placement + "#" + requestCount.incrementAndGet();
        adInfoManager.registerSlot(key, placement, adType, poolSize);
        return key;
    }

    public String requestAd(Context context, String placement, AdType adType) {
        return requestAd(context, placement, adType, 1);
    }

    public void setListener(String key, AdListener listener) {
        listeners.put(key, listener);
    }

    public void removeListener(String key) {
        listeners.remove(key);
    }

    public void loadAd(String key) {
        loadAd(key, 1);
    }

    public void loadAd(String key, int count) {
        Session session = adInfoManager.requestAds(key, count);
        if (session != null) {
            // A null Session leaves the key's earlier Session in place.
            sessions.put(key, session);
        }
    }

    /**
     * Fetches ads into the slot's pool and downloads their media, without handing any out.
     */
    public void preloadResources(String key) {
        Session session = adInfoManager.requestAds(key, 0);
        if (session != null) {
            sessions.put(key, session);
        }
    }

    public void registerAd(AdObject ad, ViewGroup view) {
        registerAd(ad, view, null);
    }

    public void registerAd(final AdObject ad, ViewGroup view, List<View> clickViews) {
        // The impression manager gets the ad, the container and the first VideoPlayer inside it
        // before the null check, so it is called even when ad or view is null.
        impressionManager.observe(ad, view, findPlayer(view));
        if (ad == null || view == null) {
            return;
        }
        List<View> targets = clickViews;
        // With no click views given, the whole container becomes the click target.
        if (targets == null) {
            targets = new ArrayList<View>();
            targets.add(view);
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(ad);
            }
        };
        for (View target : targets) {
            // One listener instance serves all targets and replaces any click listener they had.
            target.setOnClickListener(clickListener);
        }
    }

    /**
     * Depth-first search: it checks the view itself, then its children in order, and returns the
     * first VideoPlayer found or null.
     */
    private VideoPlayer findPlayer(View view) {
        if (view instanceof VideoPlayer) {
            return (VideoPlayer) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                VideoPlayer player = findPlayer(group.getChildAt(i));
                if (player != null) {
                    return player;
                }
            }
        }
        return null;
    }

    /**
     * A click is tracked once and reported to the listener; a playable ad is handed on, other ads
     * open their destination.
     */
    private void click(AdObject ad) {
        // isClicked and click keep EVENT_CLICK to one per ad, while the listener below is told
        // about every click.
        if (!ad.isClicked()) {
            ad.click();
            trackEvent(ad, RequestPayloads.EventType.EVENT_CLICK);
        }
        AdListener listener = listeners.get(ad.getPlaceId());
        if (listener != null) {
            listener.onAdClicked();
        }
        // Playable ads go to the trial flow. Other ads open their destination URL, if they have
        // one, in whatever app handles ACTION_VIEW.
        if (Trigger.TYPE_PLAYABLE.equals(ad.getAdTrigger().getType())) {
            trackAdEvents(ad);
        } else if (!TextUtils.isEmpty(ad.getDestinationURL())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getDestinationURL()));
            // The stored context is the application context, and starting an activity from outside
            // an Activity needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws when no app can handle the URL; the click is then only logged.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.error(TAG, "No activity opens " + ad.getDestinationURL());
            }
        }
    }

    public void unregisterAd(AdObject ad) {
        impressionManager.unobserve(ad);
    }

    /**
     * Stops impression tracking, releases the first VideoPlayer in the view and tells the key's
     * listener; the listener itself stays registered.
     */
    public void releaseAd(ViewGroup view, AdObject ad) {
        impressionManager.unobserve(ad);
        VideoPlayer player = findPlayer(view);
        if (player != null) {
            player.release();
        }
        if (ad != null) {
            AdListener listener = listeners.get(ad.getPlaceId());
            if (listener != null) {
                listener.onAdReleased();
            }
        }
    }

    public void bindPlayer(VideoPlayer player) {
        // Playback callbacks reach the listener directly, on whatever thread the player calls
        // them, and are not posted through mainHandler; mute changes are ignored.
        player.setListener(new VideoPlayer.PlaybackListener() {
            @Override
            public void onMuted(VideoPlayer sender) {
            }

            @Override
            public void onPaused(VideoPlayer sender, AdObject ad) {
                AdListener listener = ad != null ? listeners.get(ad.getPlaceId()) : null;
                if (listener != null) {
                    listener.onVideoPause(ad);
                }
            }

            @Override
            public void onUnmuted(VideoPlayer sender) {
            }

            @Override
            public void onCompleted(VideoPlayer sender, AdObject ad) {
                AdListener listener = ad != null ? listeners.get(ad.getPlaceId()) : null;
                if (listener != null) {
                    listener.onVideoFinish(ad);
                }
            }

            @Override
            public void onStarted(VideoPlayer sender, AdObject ad) {
                AdListener listener = ad != null ? listeners.get(ad.getPlaceId()) : null;
                if (listener != null) {
                    listener.onVideoStart(ad);
                }
            }
        });
    }

    public void trackEvent(AdObject ad, RequestPayloads.EventType eventType) {
        // The sid is the value PrefConfig stored for this ad's place id, so it is null until a
        // connect response was stored for that slot. The response to the track call is not read
        // here.
        AdRequestClient.track(context, PrefConfig.getCachedValue(ad.getPlaceId(), "sid"),
                RequestPayloads.buildEventPayload(ad.getPlaceName(), ad.getCreativeId(), ad.getGroupId(), ad.getCampaignId(), eventType),
                new JsonHttpResponseHandler());
    }

    /**
     * A playable ad's trial: tracked as EVENT_TRIAL and handed to the playable-ad SDK, which is
     * initialised once per app. The trigger's params name the playable ad ("id"), the app's "uid"
     * and "key", and the seconds before the trial starts by itself ("tt"; the ADN flow without a
     * countdown when there is none). The trigger's URL (the campaign URL with next_cta_sid) is the
     * tracking URL that the trial leaves to, and the "cta" session id that it carries is the
     * adn_token. The ad is loaded once the SDK's list has come, and shown once it is ready.
     */
    public void trackAdEvents(AdObject ad) {
        trackEvent(ad, RequestPayloads.EventType.EVENT_TRIAL);
        Trigger trigger = ad.getAdTrigger();
        JSONObject params = trigger.getParams();
        // A missing "tt" gives 0, which picks the flow without a countdown; "tt": 5 picks the
        // countdown flow with 5000 ms.
        long countdown = params.optLong(Trigger.KEY_TIME);
        AdplayManager adplay = AdplayManager.getInstance();
        adplay.setUiFlow((countdown > 0 ? ADNUiFlowCountdown.class : ADNUiFlowNoCountdown.class).getName());
        adplay.setADNCountDownMs(countdown * 1000);
        adplay.setADNTrackingURL(trigger.getUrl());
        // A new listener replaces the previous one on every trial, so its retry count starts
        // fresh. The ad must have a Session, because the "cta" id is read from it.
        adplay.setListener(new PlayableListener(params.optString(Trigger.KEY_ID), ad.getSession().getSessionId("cta")));
        String app = params.optString("uid") + " " + params.optString("key");
        // Init runs only when the uid and key pair differs from the last one, as on the first
        // trial; a repeated trial with the same pair goes straight to loadAdList.
        if (!app.equals(adplayApp)) {
            adplayApp = app;
            adplay.init(context, params.optString("uid"), params.optString("key"));
        }
        // The list answer triggers onAdplayAdListReady, which loads this trial's ad; onAdplayReady
        // then shows it.
        adplay.loadAdList();
    }

    /**
     * Loads the playable ad when the SDK's list has come, and shows it when it is ready. Init
     * tells nobody when its common files are down: while show answers so (-7), it is tried again
     * half a second later, a few times.
     */
    private class PlayableListener implements AdplayListener {
        private final String adId;
        private final String token;
        /**
         * Shared by every onAdplayReady of this listener. Starting at 20, it allows at most 20
         * show calls with 19 waits of 500 ms between them, about 9.5 s in all.
         */
        private int tries = 20;

        PlayableListener(String adId, String token) {
            this.adId = adId;
            this.token = token;
        }

        @Override
        public void onAdplayAdListReady(String[] adIds) {
            // The list itself is ignored; the trigger's ad id is loaded with the token.
            AdplayManager.getInstance().loadAd(adId, token);
        }

        @Override
        public void onAdplayReady(final String adId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, and the same Runnable reposts itself. The count
                    // goes down only when show answers -7, so any other answer ends the retries.
                    if (AdplayManager.getInstance().show(adId, token) == -7 && --tries > 0) {
                        mainHandler.postDelayed(this, 500);
                    }
                }
            });
        }

        @Override
        public void onAdplayError(String adId, AdplayErrorCode error) {
            Logger.error(TAG, "Playable " + adId + ": " + error);
        }

        @Override
        public void onAdplayClosed(String adId, AdplayCloseCode closeCode, int exitCode) {
        }

        @Override
        public void onAdplayFinished(String adId) {
        }

        @Override
        public void onAdplayShown(String adId) {
        }

        @Override
        public void onAdplayIntroStartBtnClicked() {
        }
    }

    public void pause() {
        impressionManager.pause();
    }

    public void resume() {
        impressionManager.resume();
    }

    @Override
    public void onLoaded(String key, String placement, JSONArray ads) {
        // onLoaded passes true and onRefilled passes false; the Session is the key's latest one,
        // or null.
        resourceManager.loadAds(key, placement, sessions.get(key), ads, true);
    }

    @Override
    public void onRefilled(String key, String placement, JSONArray ads) {
        resourceManager.loadAds(key, placement, sessions.get(key), ads, false);
    }

    @Override
    public void onError(String key, String placement) {
        notifyError(key, ErrorMessage.GENERIC);
    }

    @Override
    public void onAdsReady(List<AdObject> adObjects) {
        // The loop runs over a copy, not over the caller's list, and each ad gets its own
        // main-thread post and listener lookup.
        for (final AdObject ad : new ArrayList<AdObject>(adObjects)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    AdListener listener = listeners.get(ad.getPlaceId());
                    if (listener != null) {
                        listener.onAdReady(ad);
                    }
                }
            });
        }
    }

    @Override
    public void onAdsFailed(List<AdObject> adObjects) {
        List<String> keys = new ArrayList<String>();
        for (AdObject ad : new ArrayList<AdObject>(adObjects)) {
            // One RESOURCES_DOWNLOAD_FAIL is sent per key, however many of its ads failed; three
            // failed ads of "home#1" give one error.
            if (!keys.contains(ad.getPlaceId())) {
                keys.add(ad.getPlaceId());
                notifyError(ad.getPlaceId(), ErrorMessage.RESOURCES_DOWNLOAD_FAIL);
            }
        }
    }

    private void notifyError(final String key, final ErrorMessage error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is looked up when the post runs, so a listener removed in between
                // is not called.
                AdListener listener = listeners.get(key);
                if (listener != null) {
                    listener.onAdError(error);
                }
            }
        });
    }
}
