/*
 * Places ads into a ListView's rows: ads that CentralManager delivers wait in a queue and move
 * into fixed slots (startPosition, then every repeatFrequency rows) when the adapter asks for a
 * slot's view type. The adapter methods convert between list positions and content positions and
 * hand ad rows to a renderer chosen by the ad's view type. When the list scraps a row or passes
 * back a convertView that held an ad, that ad is cleaned so it drops its view. Scrolling resumes
 * or pauses the manager, and the host must forward onResume, onPause and onDestroy.
 */
package com.vm5.adnsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

/**
 * Installs itself as the list's scroll listener, so a caller that needs scroll events must
 * register through setOnScrollListener here and not on the list.
 */
public class VM5NativeAdPlacer implements AbsListView.OnScrollListener {

	/**
	 * getAdViewType returns this for content rows; ad types are numbered from 1 upward.
	 */
	public final static int CONTENT_VIEW_TYPE = 0;
	public final static int CONTENT_NONE_TYPE = CONTENT_VIEW_TYPE - 1;
	private static final String TAG = "VM5NativeAdPlacer";

	private static final int DEFAULT_START_POSITION = 3;
	private static final int DEFAULT_AD_COUNT = 5;
	private static final int DEFAULT_REPEAT_FREQUENCY = 5;
	private static final int DEFAULT_RESERVE_COUNT = 0;
	private static final int DEFAULT_MIN_POOL_SIZE = 3;
	private static final int DEFAULT_MAX_POOL_SIZE = 8;
	
	private VM5Listener adListener = null;
	private VM5NativeAdListener nativeAdListener = null;
	/**
	 * Sets the batch size of the first load; fillFromPool later requests this minus reserveCount.
	 */
	private int adPoolSize = DEFAULT_AD_COUNT;
	/**
	 * fillFromPool asks for more ads once the pool holds this many or fewer; with 0 that happens
	 * when the pool runs empty.
	 */
	private int reserveCount = DEFAULT_RESERVE_COUNT;
	private int startPosition = DEFAULT_START_POSITION;
	/**
	 * Used as the modulus in isAd; with start 3 and frequency 5 the slots are 3, 8, 13 and so on.
	 */
	private int repeatFrequency = DEFAULT_REPEAT_FREQUENCY;
	private Activity activity;
	/**
	 * Ads from onAdReady wait here in arrival order until ensureAdAt claims one for a slot.
	 */
	private Queue<NativeAd> adPool = new LinkedList<NativeAd>();
	private HashMap<VM5ViewType, VM5AdRenderer> renderers = new HashMap<VM5ViewType, VM5AdRenderer>();
	/**
	 * A TreeMap so getOriginalPosition can count the ads below a position with subMap; its size is
	 * what getAdjustedCount adds to the content count.
	 */
	private TreeMap<Integer, NativeAd> adsByPosition = new TreeMap<Integer, NativeAd>();
	private AbsListView.RecyclerListener userRecyclerListener;
	private AbsListView.OnScrollListener userScrollListener;
	private Handler mainHandler = null;
	private ListView listView;
	private CentralManager adManager;
	private ImageView.ScaleType coverScaleType = ImageView.ScaleType.CENTER_CROP;
	private String placementId;
	//receives calls when a subview is recycled (eg. when removed from the list view)
	private AbsListView.RecyclerListener internalRecyclerListener = new AbsListView.RecyclerListener () {
		public void onMovedToScrapHeap (View view){
			if (userRecyclerListener != null){
				userRecyclerListener.onMovedToScrapHeap(view);
			}

			if (isAdView(view)){
				int pos = ((NativeBaseViewHolder) view.getTag()).getPosition();
				recycleNativeAd (adsByPosition.get(pos));
			}
		}
	};
	private int itemCount = 0;
	
	public VM5NativeAdPlacer(Activity activity, ListView listView, String placementId){
		this(activity, listView, placementId, AdType.CARD_VIDEO);
	}
	
	/**
	 * Calls run in this order: requestAd, setListener, loadAd. The manager is paused at the end,
	 * so only a touch scroll or fling in onScrollStateChanged resumes it.
	 */
	public VM5NativeAdPlacer(Activity activity, ListView listView, String placementId, AdType adInfoType){
		this.activity = activity;
		this.listView = listView;
		this.mainHandler = new Handler(Looper.getMainLooper());
		
		Logger.debug(TAG, "VM5NativeAdPlacer");
		adManager = CentralManager.getInstance(activity);
		// The id that requestAd returns replaces the argument and is the key for every later
		// manager call, including removeListener and preloadResources in onDestroy.
		this.placementId = adManager.requestAd(activity, placementId, adInfoType, adPoolSize);
		Logger.debug(TAG, "mPlacementID: "+ this.placementId);
		adManager.setListener(this.placementId, new CentralManager.AdListener() {
			
			@Override
			public void onAdReady(AdObject ad) {
				Logger.debug(TAG, "onAdReady");
				// A ready ad only joins the queue; it reaches the list when getAdViewType reaches
				// an empty slot.
				adPool.add(createNativeAd(ad));
				if (adListener != null) {
					adListener.onAdLoaded(ad);
				}
				notifyAdLoaded();
			}
			
			@Override
			public void onAdFinished() {
				Logger.debug(TAG, "onAdFinished");
				if (adListener != null) {
					adListener.onAdFinished();
				}
			}
			
			@Override
			public void onAdError(ErrorMessage message) {
				Logger.debug(TAG, "onAdError: "+ message);
				if (adListener != null) {
					adListener.onError(message);
				}
			}
			
			@Override
			public void onVideoStart(AdObject ad) {
				Logger.debug(TAG, "onVideoStart");
			}
			
			@Override
			public void onVideoPause(AdObject ad) {
				Logger.debug(TAG, "onVideoPause");
			}
			
			@Override
			public void onVideoFinish(AdObject ad) {
				Logger.debug(TAG, "onVideoFinish");
			}
			
			@Override
			public void onAdReleased() {
				Logger.debug(TAG, "onAdReleased");
				if (adListener != null) {
					adListener.onAdReleased();
				}
			}
			
			@Override
			public void onAdClicked() {
				Logger.debug(TAG, "onAdClicked");
				if (adListener != null) {
					adListener.onAdClicked();
				}
			}
		});
		adManager.loadAd(this.placementId, adPoolSize);
		this.listView.setRecyclerListener(internalRecyclerListener);
		this.listView.setOnScrollListener(this);
		CentralManager.getInstance().pause();
	}
	
	private NativeAd createNativeAd(AdObject adObject) {
		return new NativeAd(adObject);
	}

	public void setAdListener(VM5Listener listener) {
		this.adListener = listener;
	}

	public void setNativeAdListener(VM5NativeAdListener listener) {
		this.nativeAdListener = listener;
	}

	public void setSandbox(boolean enabled) {
		this.adManager.setTestMode(enabled);
	}

	/**
	 * A negative value throws; 0 is accepted and puts the first ad at row 0.
	 */
	public void setStartPosition(int adStartPos) {
		if (adStartPos < 0) {
			throw new IllegalStateException(
					"Failed to set starting position: value was negative. The default value "
							+ this.startPosition + " was used instead");
		} else {
			this.startPosition =  adStartPos;
		}
	}

	public void setRepeatFrequency(int frequency) {
		if (frequency < 0) {
			throw new IllegalStateException(
					"Failed to set frequency: value was negative. The default value "
							+ this.repeatFrequency + " was used instead");
		} else {
			// Stores one more than the argument, so 4 gives slots at start, start+5, and so on,
			// with 4 content rows between them. Zero stores -1, and since any int % -1 is 0, every
			// row from startPosition becomes a slot.
			this.repeatFrequency = frequency == 0 ? -1 : frequency + 1;
		}
	}

	public void setRecyclerListener(AbsListView.RecyclerListener listener) {
		this.userRecyclerListener = listener;
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		this.userScrollListener = listener;
	}

	public void setAdRenderer(VM5AdRenderer renderer, VM5ViewType type) {
		this.renderers.put(type, renderer);
	}

	public void setItemCount(int originalCount) {
		this.itemCount = originalCount;
	}

	private void notifyAdLoaded(){
		Logger.debug(TAG, "updateAdPlacer");
		if (nativeAdListener != null) {
			nativeAdListener.onAdLoaded();
		}
	}

	/**
	 * Adds only the ads already placed, not the slots still unfilled, so 20 items with 2 placed
	 * ads gives 22; no content gives 0 whatever is placed.
	 */
	public int getAdjustedCount(int originalCount) {
		if (originalCount == 0) {
			return 0;
		}
		return adsByPosition.size() + originalCount;
	}

	/**
	 * Subtracts the number of placed ads at keys below the position: with ads at 3 and 8, position
	 * 10 maps to 8. Rows before startPosition map to themselves.
	 */
	public int getOriginalPosition(int position) {
		if (adsByPosition.isEmpty() || position < startPosition) {
			return position;
		}
		return position - adsByPosition.subMap(0, position).size();
	}

	public Object getAdItem(int position) {
		return adsByPosition.get(position);
	}

	private boolean isAdView(View view) {
		return view != null && view.getTag() != null && isTagSupported(view.getTag());
	}

	/**
	 * Returns null for rows that are not slots, for slots with no ad yet and for view types with
	 * no renderer, so the adapter must supply its own view then.
	 */
	public View getAdView(int position, View convertView, ViewGroup parent) {
		// The ad previously bound to this convertView is cleaned first, because the view is about
		// to show another row.
		if (isAdView(convertView)) {
			int pos = ((NativeBaseViewHolder) convertView.getTag()).getPosition();
			recycleNativeAd (adsByPosition.get(pos));
		}
		
		if (!isAd(position)) {
			// not an ad slot
			return null;
		}
		NativeAd nativeAd = adsByPosition.get(position);
		if(nativeAd == null){
			return null;
		}
		Logger.debug(TAG, "getAdView: nAd is not null");
		VM5AdRenderer adRenderer = renderers.get(nativeAd.getViewType());
		if (adRenderer == null) {
			Logger.warning(TAG, "getAdView: Non supported view type = "
					+ nativeAd.getViewType());
			return null;
		}
		// Only an ad view is reused; null or a content view gets a fresh one, and a video holder's
		// player takes coverScaleType.
		if (!isAdView(convertView)) {
			convertView = adRenderer.createAdView(this.activity, parent);
			if(convertView.getTag() instanceof NativeVideoViewHolder) {
				NativeVideoViewHolder holder = (NativeVideoViewHolder)convertView.getTag();
				if(holder.videoPlayer != null){
					holder.videoPlayer.setScaleType(coverScaleType);
				}
			}
			
		}
		((NativeBaseViewHolder)convertView.getTag()).setPosition(position);
		// The holder position stored just before is what the recycler listener and the next
		// getAdView use to find this ad again.
		bindAdView(nativeAd, convertView, adRenderer);
		return convertView;
	}

	public boolean isTagSupported(Object tag) {
        return tag instanceof NativeBaseViewHolder;
    }

	/**
	 * Records the view on the ad, which cleanUpNativeAd and onResume read back, then lets the
	 * renderer fill it.
	 */
	private void bindAdView(NativeAd nativeAd, View convertView,
			VM5AdRenderer adRenderer) {
		AdObject adObject = nativeAd.getAdObject();
		nativeAd.onViewed();
		nativeAd.setNativeAdView(convertView);
		adRenderer.renderAdView(convertView, adObject);
	}

	/**
	 * Also where ads get placed: ensureAdAt fills an empty slot from the queue, so the adapter
	 * must call this before getAdView for the row. An ad's type is its 1-based place in the
	 * renderers' key iteration order: if its type comes second, the result is 2. A type with no
	 * renderer stays 0.
	 */
	public int getAdViewType(int position) {
		int adViewType = CONTENT_VIEW_TYPE;

		ensureAdAt(position);
		NativeAd adItem = adsByPosition.get(position);
		if (adItem != null ) {
			// ad view types are counted from 1
			int i = 0;
			for (VM5ViewType type : renderers.keySet()) {
				i++;
				if(adItem.getViewType() == type) {
					adViewType = i;
					break;
				}
			}
			
		}
		return adViewType;
	}

	/**
	 * Counts only renderer types; the content type 0 is not included.
	 */
	public int getAdViewTypeCount() {
		return renderers.size();
	}

	/**
	 * Pure arithmetic, true whether or not an ad is placed: with defaults, 3 and 8 are slots and 7
	 * is not.
	 */
	public boolean isAd(int position) {
		return position >= startPosition
				&& (position - startPosition) % repeatFrequency == 0;
	}

	private void ensureAdAt(int position) {
		if (isAd(position)) {
			if (adsByPosition.get(position) == null)
				fillFromPool(position);
		}
	}

	/**
	 * Placing an ad and refilling are separate steps. With defaults the fifth placement empties a
	 * pool of 5, and loadAd asks for 5 more. While the queue stays empty, each call asks again.
	 */
	private boolean fillFromPool(int position) {
		boolean result = false;
		if (!adPool.isEmpty()) {
			Logger.info(TAG, "getAdFromPool at : " + position);
			adsByPosition.put(position, adPool.poll());
			notifyAdLoaded();
			result = true;
		}
		if(adPool.size() <= reserveCount) {
			adManager.loadAd(placementId, adPoolSize - reserveCount);
		}

		return result;
	}

	/**
	 * Null is ignored. The ad stays in adsByPosition; only its registration, watch flags and link
	 * to a view are reset. Releasing also clears the view's tag so isAdView no longer takes it for
	 * an ad row.
	 */
	private void cleanUpNativeAd(NativeAd nativeAd, boolean canRelease) {
    	if(nativeAd == null) {
    		return;
    	}
		AdObject adObject = nativeAd.getAdObject();
		CentralManager.getInstance().unregisterAd(adObject);
		adObject.resetWatchFlags();
    	
    	Logger.warning(TAG, "cleanUpNativeAdView: gc = " + nativeAd.getViewType());
    	VM5AdRenderer adRenderer = renderers.get(nativeAd.getViewType());
    	if(adRenderer == null) {
    		Logger.warning(TAG, "cleanUpNativeAdView: Non supported view type = " + nativeAd.getViewType());
    		nativeAd.setNativeAdView(null);
    	} else {
    		View v = nativeAd.getNativeAdView();
    		if(v != null) {
    			if(canRelease) {
    				adRenderer.releaseAdView(v, adObject);
    				v.setTag(null);
    			} else {
    				adRenderer.cleanAdView(v, adObject);
    			}
    			nativeAd.setNativeAdView(null);
    		}
    	}
    }
    
    private void recycleNativeAd(NativeAd nativeAd) {
    	cleanUpNativeAd(nativeAd, false);
    }
	
	public boolean isEmpty() {
		return adsByPosition.isEmpty();
	}

	/**
	 * Re-registers every placed ad that still has a bound view, then pauses, leaving playback
	 * until the next scroll.
	 */
	public void onResume() {
		Iterator<Map.Entry<Integer, NativeAd>> it = adsByPosition.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<Integer, NativeAd> item = it.next();
			NativeAd ad = item.getValue();
			if(ad != null) {
				View contentView = ad.getNativeAdView();
				if(contentView != null) {
					CentralManager.getInstance().registerAd(item.getValue().getAdObject(), (ViewGroup)contentView);
				}
			}
		}
		CentralManager.getInstance().pause();
	}

	/**
	 * Pauses first, then unregisters every placed ad.
	 */
	public void onPause() {
		CentralManager.getInstance().pause();
		Iterator<Map.Entry<Integer, NativeAd>> it = adsByPosition.entrySet().iterator();
		while(it.hasNext()){
			CentralManager.getInstance().unregisterAd(it.next().getValue().getAdObject());
		}
	}

	/**
	 * Views are released while the renderers are still present, because cleanUpNativeAd looks them
	 * up, and the map is cleared only afterwards. Because listView and adManager become null, the
	 * placer cannot be used after this.
	 */
	public void onDestroy() {
		Iterator<Map.Entry<Integer, NativeAd>> it = adsByPosition.entrySet().iterator();
		while(it.hasNext()){
			cleanUpNativeAd(it.next().getValue(), true);
		}
		
		adsByPosition.clear();
		
		this.listView.setRecyclerListener(null);
		this.listView.setOnScrollListener(null);
		this.listView = null;
		
		adManager.removeListener(placementId);
		this.adManager = null;
		this.activity = null;
		
		for(VM5ViewType type : renderers.keySet()) {
			renderers.get(type).release();
		}

		CentralManager.getInstance().pause();
		CentralManager.getInstance().preloadResources(placementId);
		System.gc();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, scrollState);
		}
		switch (scrollState) {
		case SCROLL_STATE_FLING:
            CentralManager.getInstance().resume();
            break;

        case SCROLL_STATE_TOUCH_SCROLL:
            CentralManager.getInstance().resume();
            break;
			
		default:
            CentralManager.getInstance().pause();
            break;
        }
		
	}
	
	/**
	 * A visible row is taken from the list's children; any other row is built fresh by the adapter
	 * with no convertView.
	 */
	public View getViewByPosition(AbsListView listView, int pos) {
	    final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition ) {
	       return listView.getAdapter().getView(pos, null, listView);
	    } else {
	        final int childIndex = pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}
	
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (userScrollListener != null) {
			userScrollListener.onScroll(listView, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}
		
		if(visibleItemCount == 0) {
			return;
		}
		
		int i = firstVisibleItem;
		int end = firstVisibleItem + visibleItemCount - 1;
		while(i <= end) {
			View v = getViewByPosition(listView, i);
			if(isAdView(v)) {
			}
			i++;
		} 
	}

	/**
	 * Applies only to video holders created after this call.
	 */
	public void setCoverImageScaleType(ImageView.ScaleType scaleType) {
		this.coverScaleType = scaleType;
	}

}
