package com.vm5.adnsdk;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.resources.reflection.ResFinder;

/**
 * Wraps an adapter and mixes ads into its items. The placer maps each mixed position either to an
 * ad or, through getOriginalPosition, to a position in the wrapped adapter.
 */
public class VM5NativeAdAdapter extends BaseAdapter {
    private static final String logTag = "VM5NativeAdAdapter";

    private ListView listView;
    private final VM5NativeAdPlacer placer;
    private Adapter originalAdapter;
    private DataSetObserver originalObserver;

    /**
     * Wraps an adapter and places ads of the given placement between its items
     * @param activity the activity hosting the list
     * @param listView the list showing the items
     * @param originalAdapter the adapter providing the content items
     * @param placementId the ID of the placement
     */
    public VM5NativeAdAdapter(Activity activity, ListView listView, Adapter originalAdapter, String placementId) {
        this.listView = listView;
        this.originalAdapter = originalAdapter;
        this.placer = new VM5NativeAdPlacer(activity, listView, placementId);

        // set up the default renderers
        setupRenderers();

        this.originalAdapter.registerDataSetObserver(originalObserver = new DataSetObserver() {
            public void onChanged() {
                Logger.debug(logTag, "mOriginalAdapter onChanged: " + VM5NativeAdAdapter.this.originalAdapter.getCount());
                // The placer gets the new count before the list is notified, so the next query
                // sees ad positions computed for the new size.
                placer.setItemCount(VM5NativeAdAdapter.this.originalAdapter.getCount());
                VM5NativeAdAdapter.this.notifyDataSetChanged();
            }

            public void onInvalidated() {
                VM5NativeAdAdapter.this.notifyDataSetInvalidated();
            }
        });

        placer.setNativeAdListener(new VM5NativeAdListener() {
            @Override
            public void onAdLoaded() {
                Logger.debug(logTag, "VM5NativeAdListener onAdLoaded");
                VM5NativeAdAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onAdRemoved() {
                VM5NativeAdAdapter.this.notifyDataSetChanged();
            }
        });

        // Initial count, for data that was already present before any change callback.
        placer.setItemCount(this.originalAdapter.getCount());
    }

    private void setupRenderers() {
        // Resource ids are looked up by name in the SDK package at runtime, so the layouts and ids
        // with these names must exist.
        final NativePlayableViewBinder playableBinder = new NativePlayableViewBinder.Builder(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "layout", "layout_default_playable_card"))
                .loadingId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_loading_image"))
                .mainImageId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_playable_main_image"))
                .iconImageId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_playable_icon_image"))
                .playImageId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_playable_btn_image"))
                .titleId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_playable_title"))
                .subTitleId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_playable_subtitle"))
                .descriptionId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_playable_description"))
                .build() ;

        setAdRenderer(new VM5NativePlayableAdRenderer(playableBinder), VM5ViewType.CARD_PLAYABLE);

        final NativeVideoViewBinder videoBinder = new NativeVideoViewBinder.Builder(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "layout", "layout_default_video_card"))
                .loadingId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_loading_image"))
                .mainImageId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_video_main_image"))
                .titleId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_video_title"))
                .videoPlayerId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_video_player_layout"))
                .iconImageId(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "id", "default_video_icon_image"))
                .build() ;

        setAdRenderer(new VM5NativeVideoAdRenderer(videoBinder), VM5ViewType.CARD_VIDEO);
    }

    public void setAdRenderer(VM5AdRenderer adRenderer, VM5ViewType viewType){
        placer.setAdRenderer(adRenderer, viewType);
    }

    /**
     * Set the test mode of VM5Sdk to sandbox mode
     * @param sandbox set it true to use sandbox mode
     */
    public void setSandbox(boolean sandbox) {
        placer.setSandbox(sandbox);
    }

    /**
     * Listens to ads' event like OnAdLoaded, OnAdError, etc..
     * @param listener the listener object
     */
    public void setAdListener(VM5Listener listener) {
        placer.setAdListener(listener);
    }

    /**
     * Set the caching position from target adapter and how often ad's inserted
     * @param startFrom the first position of ad(as is before any ad inserted)
     * @param perAds how often an ad will be insert
     */
    public void setFrequency(int startFrom, int perAds) {
        placer.setStartPosition(startFrom);
        placer.setRepeatFrequency(perAds);
    }

    /**
     * Set recycler listener of moveToScrap view object
     * @param listener initialized object of AbsListView.RecyclerListener
     */
    public void setRecyclerListener(AbsListView.RecyclerListener listener) {
        placer.setRecyclerListener(listener);
    }

    /**
     * Set scroll listener of the list
     * @param listener initialized object of AbsListView.OnScrollListener
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        placer.setOnScrollListener(listener);
    }


    /**
     * Resumed method to be called in your Activity
     */
    public void onResume() {
        placer.onResume();
    }

    /**
     * Paused method to be called in your Activity
     */
    public void onPause() {
        placer.onPause();
    }

    /**
     * Destroying ad's resources and cleaning up your internal structure. You
     * should call this method in your AdapterView's onDestroy callback to
     * prevent memory leak
     */
    public void onDestroy() {
        placer.onDestroy();
        originalAdapter.unregisterDataSetObserver(originalObserver);
        // After this, any Adapter method here throws a NullPointerException; the adapter must not
        // be used again.
        originalAdapter = null;
        listView = null;
    }

    /**
     * From Index, this function detects whether index item is an ad or not
     * @param index the current index in ListView
     * @return True if index is ad item, False otherwise
     */
    public boolean isAd(int index) {
        return placer.isAd(index);
    }

    /*
     * The following methods map positions of the mixed list to the ads
     * and to the positions of the original adapter.
     */
    @Override
    public int getCount() {
        return placer.getAdjustedCount(originalAdapter.getCount());
    }

    @Override
    public Object getItem(int position) {
        final Object ad = placer.getAdItem(position);
        return (ad != null) ? ad : originalAdapter.getItem(placer.getOriginalPosition(position));
    }

    @Override
    public long getItemId(final int position) {
        final Object ad = placer.getAdItem(position);
        if (ad != null) {
            // ad items get the negative identity hash of the ad as their id
            return -System.identityHashCode(ad);
        } else {
            return originalAdapter.getItemId(placer.getOriginalPosition(position));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = placer.getAdView(position, convertView, parent);

        if (view == null) {
            // throw an exception when the content type is packed in incompatible convertView
            if(convertView != null && convertView.getTag() != null && placer.isTagSupported(convertView.getTag())) {
                throw new RuntimeException("convertView type is wrong");
            }

            view = originalAdapter.getView(placer.getOriginalPosition(position), convertView, parent);
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        final int adViewType = placer.getAdViewType(position);

        // Ad view types start at 1 and are placed after the original adapter's view types.
        return (adViewType != 0) ? adViewType + originalAdapter.getViewTypeCount() - 1 : originalAdapter.getItemViewType(placer.getOriginalPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        return originalAdapter.getViewTypeCount() + placer.getAdViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        // The list counts as empty only if there are neither items nor ads.
        return originalAdapter.isEmpty() && placer.isEmpty();
    }

    @Override
    public boolean hasStableIds() {
        return originalAdapter.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // An Adapter that is not a ListAdapter reports false here, so the list asks isEnabled per
        // position.
        return originalAdapter instanceof ListAdapter && ((ListAdapter)originalAdapter).areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(final int itemPosition) {
        // Ads are always enabled; && binds before ||, so original items depend on
        // ListAdapter.isEnabled at their original position.
        return isAd(itemPosition) || originalAdapter instanceof ListAdapter && ((ListAdapter)originalAdapter).isEnabled(placer.getOriginalPosition(itemPosition));
    }

    /**
     * Sets the scale type of the ads' cover images.
     *
     * @param coverImageScaleType the scale type to use
     */
    public void setCoverImageScaleType(ImageView.ScaleType coverImageScaleType) {
        placer.setCoverImageScaleType(coverImageScaleType);
    }
}
