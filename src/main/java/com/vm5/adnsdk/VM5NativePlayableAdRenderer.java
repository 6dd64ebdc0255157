/*
 * Renders playable native ads into views inflated from the binder's layout. Each render starts an
 * asynchronous image load in an AdViewLoader through a pooled listener bound to one ad object. The
 * listener gives the loader cache keys, then sized image requests, and finally fills the holder's
 * views and registers the ad with CentralManager. loaderListeners holds each ad's pending
 * listener, so a second render of the same ad starts no second load, and cleaning a view cancels
 * and recycles it.
 */
package com.vm5.adnsdk;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.util.Pools;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.soldelia.management.AdImageCondition;
import com.soldelia.management.AdViewLoader;
import com.soldelia.management.AdViewLoader.AdViewCacheMap;
import com.soldelia.management.AdViewLoader.AdViewLoaderListener;
import com.soldelia.management.AdViewLoader.AdViewRequestMap;
import com.soldelia.management.AdViewLoader.AdViewResponseMap;
import com.resources.reflection.ResFinder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;

public class VM5NativePlayableAdRenderer implements VM5AdRenderer {
	private final NativePlayableViewBinder viewBinder;
	private AdViewLoader adViewLoader;
	/**
	 * An entry lives from the start of a load until doLoadAdView or cleanAdView removes it; its
	 * presence is what makes renderAdView skip a new load.
	 */
	private HashMap<AdObject, PlayableLoaderListener> loaderListeners = new HashMap<AdObject, VM5NativePlayableAdRenderer.PlayableLoaderListener>();
	private final static String TAG = "VM5NativePlayableAdRenderer";
	/**
	 * These keys name the same image in the cache, request and response maps.
	 */
	private final static String MAIN_KEY = "main";
	private final static String ICON_KEY = "icon";

	public VM5NativePlayableAdRenderer(NativePlayableViewBinder viewBinder) {
		this.viewBinder = viewBinder;
		adViewLoader = new AdViewLoader();
	}

	@Override
	public View createAdView(Activity activity, ViewGroup parent) {
		View view = LayoutInflater.from(activity).inflate(viewBinder.layoutId, parent, false);
		NativePlayableViewHolder holder = NativePlayableViewHolder.create(view, viewBinder);
		view.setTag(holder);
		if(holder.coverView == null) {
			ImageView coverView = new ImageView(activity);
			coverView.setScaleType(ScaleType.CENTER_CROP);
			coverView.setImageResource(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "drawable", "default_no_video"));
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			((ViewGroup)holder.rootView).addView(coverView, params);
			holder.coverView = coverView;
		}
		return view;
	}

	@Override
	public void renderAdView(View v, AdObject adObject) {
		NativePlayableViewHolder holder = (NativePlayableViewHolder) v.getTag();
		if(holder == null) {
			holder = NativePlayableViewHolder.create(v, viewBinder);
			v.setTag(holder);
		}

		boolean result = false;
		PlayableLoaderListener listener = loaderListeners.get(adObject);
		if(listener == null) {
			listener = obtainLoaderListener(holder, adObject);
			loaderListeners.put(adObject, listener);
			result = adViewLoader.displayAdView(v.getContext(), listener);
		}

		if(!result) {
			holder.coverView.setVisibility(View.VISIBLE);
		} else {
			holder.coverView.setVisibility(View.GONE);
		}
	}

	@Override
	public void cleanAdView(View v, AdObject adObject) {
		if(v != null) {
			NativePlayableViewHolder holder = (NativePlayableViewHolder) v.getTag();
			if (holder == null) {
				Logger.warning(TAG, "cleanAdView: no view holder");
				return;
			}

			ImageView iconView = holder.iconView;
			ImageView mediaView = holder.mediaView;
			ImageView badgeView = holder.badgeView;
			TextView titleView = holder.titleView;
			TextView bodyView = holder.bodyView;
			TextView ctaView = holder.ctaView;
			View rootView = holder.rootView;
			if(rootView != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					rootView.setBackgroundDrawable(null);
				} else {
					rootView.setBackground(null);
				}
			}

			if (iconView != null) {
				iconView.setImageDrawable(null);
			}
			if (mediaView != null) {
				mediaView.setImageDrawable(null);
			}
			if (badgeView != null) {
				badgeView.setImageDrawable(null);
			}
			if (titleView != null) {
				titleView.setText(null);
			}
			if (bodyView != null) {
				bodyView.setText(null);
			}
			if (ctaView != null) {
				ctaView.setText(null);
			}

			// Cancelling comes before recycling, so a pending load cannot finish through a
			// listener that the pool may rebind to another ad.
			adViewLoader.cancelDisplayAdView(loaderListeners.get(adObject));
			recycleLoaderListener(loaderListeners.get(adObject));
			loaderListeners.remove(adObject);
		}
		
	}

	@Override
	public void releaseAdView(View v, AdObject adObject) {
		cleanAdView(v, adObject);
	}

	@Override
	public void release() {
		//do nothing
	}

	/**
	 * A pooled listener is rebound to the new holder and ad; a new one is made only when the pool
	 * is empty.
	 */
	public PlayableLoaderListener obtainLoaderListener(NativePlayableViewHolder holder, AdObject adObject) {
		PlayableLoaderListener listener = listenerPool.acquire();
		if(listener != null) {
			listener.bind(holder, adObject);
		} else {
			listener = new PlayableLoaderListener(holder, adObject);
		}
		return listener;
	}

	public void recycleLoaderListener(PlayableLoaderListener listener) {
		if(listener != null) {
			listenerPool.release(listener);
		}
	}
	
	/**
	 * Each callback reads the holder through the weak reference, so any of them may receive null
	 * and must cope with it.
	 */
	private class PlayableLoaderListener implements AdViewLoaderListener {
		/**
		 * Weak so a pending load does not keep a view holder alive. Once the holder is collected,
		 * the map builders return null and doLoadAdView only consumes the response and unmaps the ad.
		 */
		private WeakReference<NativePlayableViewHolder> holderRef;
		private AdObject adObject;
		
		PlayableLoaderListener(NativePlayableViewHolder holder, AdObject adObject) {
			bind(holder, adObject);
		}
		
		public void bind(NativePlayableViewHolder holder, AdObject adObject) {
			this.holderRef = new WeakReference<NativePlayableViewHolder>(holder);
			this.adObject = adObject;
		}

		@Override
		public AdViewCacheMap onCache() {
			return createCacheMap(holderRef.get(), adObject);
		}

		@Override
		public AdViewRequestMap onPrepare(AdViewCacheMap cacheMap) {
			return createRequestMap(cacheMap, holderRef.get(), adObject);
		}

		@Override
		public void onFinished(AdViewResponseMap responseMap) {
			doLoadAdView(holderRef.get(), adObject, responseMap);
		}
		
	}
	
	/**
	 * Keeps at most 10 idle listeners, with acquire and release guarded by a lock.
	 */
	private final Pools.SynchronizedPool<PlayableLoaderListener> listenerPool = new Pools.SynchronizedPool<PlayableLoaderListener>(10);
	
	/**
	 * Maps each key to the file path of the image the ad has, leaving out missing ones. It returns
	 * null when the holder has been collected or the ad is null.
	 */
	private AdViewCacheMap createCacheMap(NativePlayableViewHolder holder, AdObject adObject) {
		AdViewCacheMap result = null;
		if(holder != null && adObject != null) {
			result = adViewLoader.obtainCacheMap();
			if(adObject.getAdImageResource() != null) {
				result.put(MAIN_KEY, adObject.getAdImageResource().getFilePath());
			}
			if(adObject.getAdIconResource() != null) {
				result.put(ICON_KEY, adObject.getAdIconResource().getFilePath());
			}
		}
		return result;
	}
	
	/**
	 * Requests only the keys present in the cache map, each sized to the file's own bitmap
	 * dimensions, so images load at full size. A null cache map gives a null request.
	 */
	private AdViewRequestMap createRequestMap(AdViewCacheMap cacheMap, NativePlayableViewHolder holder, AdObject adObject) {
		AdViewRequestMap result = null;
		if(cacheMap != null && holder != null && adObject != null) {
			result = adViewLoader.obtainRequstMap();
			if(cacheMap.get(MAIN_KEY) != null) {
				Point size = BitmapUtils.getBitmapDimension(adObject.getAdImageResource().getFilePath());
				result.put(MAIN_KEY, new AdImageCondition(adObject.getAdImageResource().getFilePath(), size.x, size.y));
			}
			if(cacheMap.get(ICON_KEY) != null) {
				Point size = BitmapUtils.getBitmapDimension(adObject.getAdIconResource().getFilePath());
				result.put(ICON_KEY, new AdImageCondition(adObject.getAdIconResource().getFilePath(), size.x, size.y));
			}
		}
		return result;
	}
	
	/**
	 * Reads every entry without keeping it; used when there is no holder to show the images.
	 */
	private void consumeResponses(AdViewResponseMap responseMap) {
		if(responseMap != null) {
			Set<String> keys = responseMap.keySet();
			for(String key : keys) {
				responseMap.get(key);
			}
		}
	}
	
	/**
	 * On a missing holder, ad or response this only drains the responses and unmaps the ad. Text
	 * views are set only for non-null text; the badge appears only when the ad has an icon
	 * resource. The listener is recycled and unmapped at the end, so a later render starts a fresh
	 * load.
	 */
	public void doLoadAdView(NativePlayableViewHolder holder, AdObject adObject, AdViewResponseMap responseMap) {
		if(holder == null || adObject == null || responseMap == null) {
			consumeResponses(responseMap);
			this.recycleLoaderListener(loaderListeners.remove(adObject));
			return;
		}
		holder.coverView.setVisibility(View.GONE);
		ImageView iconView = holder.iconView;
		ImageView mediaView = holder.mediaView;
		TextView titleView = holder.titleView;
		TextView bodyView = holder.bodyView;
		ImageView badgeView = holder.badgeView;
		TextView ctaView = holder.ctaView;
		View rootView = holder.rootView;

		if(rootView != null) {
			rootView.setBackgroundResource(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "drawable", "bg_card"));
		}
		
		if(iconView != null) {
			// The old bitmap is recycled before the new one is set; an ad without the resource
			// leaves the view empty.
			BitmapUtils.tryRecycleBitmapFromImageView(iconView);
			if(adObject.getAdIconResource() != null) {
				iconView.setImageBitmap(responseMap.get(ICON_KEY));
			} else {
				iconView.setImageDrawable(null);
			}
		}

		if(mediaView != null) {
			BitmapUtils.tryRecycleBitmapFromImageView(mediaView);
			if(adObject.getAdImageResource() != null) {
				mediaView.setImageBitmap(responseMap.get(MAIN_KEY));
			} else {
				mediaView.setImageDrawable(null);
			}
		}

		if(badgeView != null && adObject.getAdIconResource() != null) {
			badgeView.setImageResource(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "drawable", "ic_play_button"));
		}

		if(titleView != null && adObject.getAdTitle() != null) {
			titleView.setText(adObject.getAdTitle());
		}

		if(bodyView != null && adObject.getAdSubTitle() != null) {
			bodyView.setText(adObject.getAdSubTitle());
		}

		if(ctaView != null && adObject.getAdDescription() != null) {
			ctaView.setText(adObject.getAdDescription());
		}

		// This registration is what the placer's onPause removes and onResume restores for views
		// that are still bound.
		CentralManager.getInstance().registerAd(adObject, (ViewGroup)holder.rootView);
		this.recycleLoaderListener(loaderListeners.get(adObject));
		loaderListeners.remove(adObject);
	}
}
