/*
 * Merges loaded ads into the items of an outer adapter. It keeps a list of ready ads and answers
 * count, item, id, view type and view for each position, passing non-ad positions to the outer
 * adapter shifted back by the ads before them. Positions come from startPosition and frequency,
 * and the number of ads shown is limited by outerCount, which only syncWithOuterAdapter refreshes.
 * Ads load one at a time: the constructor asks for the first, and each onAdReady adds its ad,
 * tells the wrapping adapter to redraw and asks for the next while a slot is still free.
 */
package com.vm5.adnsdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine behind VM5Adapter: it loads ads of one placement and mixes them into the outer
 * adapter's items, the k-th ad at position start + k * (frequency + 1), as long as outer items
 * stand before it. Each ad is built into its own container by ViewCreator and registered.
 */
class AdapterController implements CentralManager.AdListener {
    private static final String TAG = "AdapterController";
    /**
     * Passed to requestAd together with the placement.
     */
    private static final int POOL_SIZE = 5;

    private Activity activity;
    private CentralManager adManager;
    private String key;
    private AdType adType;
    private BaseAdapter outerAdapter;
    private BaseAdapter adapter;
    private VM5Listener listener;
    private List<AdObject> ads = new ArrayList<AdObject>();
    /**
     * The outer count as last read; only syncWithOuterAdapter refreshes it, so that must be called
     * after the outer data change.
     */
    private int outerCount;
    private int startPosition = 0;
    /**
     * The number of outer items between two ads.
     */
    private int frequency = 10;

    AdapterController(Activity activity, String placementId, VM5ViewType type, BaseAdapter outerAdapter, BaseAdapter adapter) {
        this.activity = activity;
        this.outerAdapter = outerAdapter;
        this.adapter = adapter;
        this.outerCount = outerAdapter.getCount();
        switch (type) {
            case BANNER_PLAYABLE: adType = AdType.BANNER_PLAYABLE; break;
            case BANNER_VIDEO: adType = AdType.BANNER_VIDEO; break;
            case CARD: adType = AdType.CARD; break;
            case CARD_PLAYABLE: adType = AdType.CARD_PLAYABLE; break;
            case CARD_VIDEO: adType = AdType.CARD_VIDEO; break;
            default: adType = AdType.BANNER; break;
        }
        adManager = CentralManager.getInstance(activity);
        // The returned key names this request in every later call to the manager.
        key = adManager.requestAd(activity, placementId, adType, POOL_SIZE);
        adManager.setListener(key, this);
        // Starts the chain of loads; each onAdReady asks for the next.
        loadIfNeeded();
    }

    AdapterController(Activity activity, String appId, String placementId, VM5ViewType type, BaseAdapter outerAdapter, BaseAdapter adapter) {
        this(activity, placementId, type, outerAdapter, adapter);
        // The app id is set only after the delegated constructor has already asked for the first
        // load.
        adManager.setAppId(appId);
    }

    private int slotPosition(int index) {
        // Example: start 2 and frequency 10 put ads at 2, 13 and 24.
        return startPosition + index * (frequency + 1);
    }

    /** How many of the loaded ads have their slot within the list. */
    private int shownAds() {
        int shown = 0;
        // Ad k is shown while the outer items before its slot, slotPosition(k) - k = start + k *
        // frequency, do not exceed outerCount: with start 0, frequency 10 and 25 outer items, ads
        // 0, 1 and 2 fit (0, 10, 20) and ad 3 does not (30).
        while (shown < ads.size() && slotPosition(shown) - shown <= outerCount) {
            shown++;
        }
        return shown;
    }

    /** Loads one more ad while a slot within the list has none. */
    private void loadIfNeeded() {
        // Tests the slot of the next ad with the same rule as shownAds; after destroy the null
        // manager stops further loads.
        if (adManager != null && slotPosition(ads.size()) - ads.size() <= outerCount) {
            adManager.loadAd(key);
        }
    }

    private int adIndexAt(int position) {
        int offset = position - startPosition;
        // Positions before the start or between slots hold outer items.
        if (offset < 0 || offset % (frequency + 1) != 0) {
            return -1;
        }
        int index = offset / (frequency + 1);
        // A slot whose ad is not loaded or not shown holds an outer item.
        return index < shownAds() ? index : -1;
    }

    private int adsBefore(int position) {
        if (position <= startPosition) {
            return 0;
        }
        // Counts slots strictly before the position, capped by the shown ads: with start 0 and
        // frequency 10, position 12 has slots 0 and 11 before it, (12 - 0 - 1) / 11 + 1 = 2, so it
        // shows outer item 10.
        return Math.min(shownAds(), (position - startPosition - 1) / (frequency + 1) + 1);
    }

    void syncWithOuterAdapter() {
        outerCount = outerAdapter.getCount();
        loadIfNeeded();
    }

    /** Banner videos always start muted (VideoPlayer's default), so there is nothing to switch. */
    void setMuted(boolean muted) {
    }

    void setListener(VM5Listener listener) {
        this.listener = listener;
    }

    void setStartPosition(int position) {
        startPosition = position;
    }

    void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    void resume() {
        adManager.resume();
    }

    void pause() {
        adManager.pause();
    }

    void destroy() {
        // Each ad is unregistered before the list is cleared and the listener removed.
        for (AdObject ad : ads) {
            adManager.unregisterAd(ad);
        }
        ads.clear();
        adManager.removeListener(key);
        // A null manager makes loadIfNeeded do nothing.
        adManager = null;
        activity = null;
    }

    boolean hasAdAt(int position) {
        return adIndexAt(position) >= 0;
    }

    int getCount() {
        // Outer items plus shown ads; loaded ads past the last fitting slot are not counted.
        return outerCount + shownAds();
    }

    long getItemId(int position) {
        int index = adIndexAt(position);
        // Ads get ids -1, -2 and so on, kept below zero and apart from outer ids that are zero or
        // above.
        return index >= 0 ? -1 - index : outerAdapter.getItemId(position - adsBefore(position));
    }

    Object getItem(int position) {
        int index = adIndexAt(position);
        return index >= 0 ? ads.get(index) : outerAdapter.getItem(position - adsBefore(position));
    }

    int getViewTypeCount() {
        // One extra view type, numbered right after the outer adapter's types, is used by every
        // ad.
        return outerAdapter.getViewTypeCount() + 1;
    }

    int getItemViewType(int position) {
        return hasAdAt(position) ? outerAdapter.getViewTypeCount() : outerAdapter.getItemViewType(position - adsBefore(position));
    }

    View getView(int position, View convertView, ViewGroup parent) {
        int index = adIndexAt(position);
        if (index < 0) {
            return outerAdapter.getView(position - adsBefore(position), convertView, parent);
        }
        AdObject ad = ads.get(index);
        FrameLayout container;
        // A container already showing this ad is returned as it is, with no new registration.
        if (convertView instanceof FrameLayout && convertView.getTag() == ad) {
            return convertView;
        }
        // A recycled container of another ad is unregistered from that ad before it is rebuilt for
        // this one.
        if (convertView instanceof FrameLayout && convertView.getTag() instanceof AdObject) {
            container = (FrameLayout) convertView;
            adManager.unregisterAd((AdObject) container.getTag());
        } else {
            container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        container.setTag(ad);
        // Registered only when ViewCreator built the ad.
        if (ViewCreator.build(ad, adType, container)) {
            adManager.registerAd(ad, container);
        }
        return container;
    }

    @Override
    public void onAdError(ErrorMessage error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public void onAdReady(AdObject ad) {
        // Added before notifyDataSetChanged so that the list's new count includes the ad; the next
        // load is asked for last.
        ads.add(ad);
        adapter.notifyDataSetChanged();
        if (listener != null) {
            listener.onAdLoaded(ad);
        }
        loadIfNeeded();
    }

    @Override
    public void onAdClicked() {
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public void onAdFinished() {
        if (listener != null) {
            listener.onAdFinished();
        }
    }

    @Override
    public void onAdReleased() {
        if (listener != null) {
            listener.onAdReleased();
        }
    }

    /**
     * Video events are not passed on to the listener.
     */
    @Override
    public void onVideoPause(AdObject ad) {
    }

    @Override
    public void onVideoStart(AdObject ad) {
    }

    @Override
    public void onVideoFinish(AdObject ad) {
    }
}
