/*
 * Renders a native video ad into an inflated layout and fills it asynchronously through
 * AdViewLoader. createAdView inflates the binder's layout, tags it with a view holder, adds a
 * default cover image if the layout has none, and records the screen size. renderAdView starts one
 * load per ad with a pooled LoaderListener kept in loaderListeners. The listener's three callbacks
 * run buildCacheMap, buildRequestMap and applyResponses. applyResponses fills the views, binds the
 * video player, registers the clickable views with CentralManager, and then returns the listener
 * to the pool. createAdView must run before a load reaches buildRequestMap, which reads
 * screenSize.
 */
package com.vm5.adnsdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.util.Pools;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelia.management.AdImageCondition;
import com.soldelia.management.AdViewLoader;
import com.soldelia.management.AdViewLoader.AdViewCacheMap;
import com.soldelia.management.AdViewLoader.AdViewLoaderListener;
import com.soldelia.management.AdViewLoader.AdViewRequestMap;
import com.soldelia.management.AdViewLoader.AdViewResponseMap;
import com.resources.reflection.ResFinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class VM5NativeVideoAdRenderer implements VM5AdRenderer {
	private static final String TAG = "VM5NativeVideoAdRenderer";
	/**
	 * These keys name the same image across the cache, request and response maps, so all three
	 * must use identical strings.
	 */
	private static final String KEY_ICON = "icon";
	private static final String KEY_VIDEO = "video";
	private static final String KEY_MAIN = "main";
	private final NativeVideoViewBinder viewBinder;
	private AdViewLoader adViewLoader;
	/**
	 * Holds at most one in-flight listener per ad, found through the ad's equals and hashCode. The
	 * entry is removed when the load finishes or the view is cleaned, so the next renderAdView
	 * starts a fresh load.
	 */
	private HashMap<AdObject, LoaderListener> loaderListeners = new HashMap<AdObject, LoaderListener>();

	public VM5NativeVideoAdRenderer(NativeVideoViewBinder viewBinder) {
		this.viewBinder = viewBinder;
		adViewLoader = new AdViewLoader();
	}

	/**
	 * Stays null until the first createAdView, then is never refreshed, since initScreenSize only
	 * fills it while null.
	 */
	private Point screenSize;

	private void initScreenSize(Activity activity) {
		if (screenSize == null) {
			Display display = activity.getWindowManager().getDefaultDisplay();
			screenSize = new Point();
			display.getSize(screenSize);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public View createAdView(Activity activity, ViewGroup parent) {
		// attachToRoot is false, so the parent only supplies layout params and the caller adds the
		// view itself.
		View view = LayoutInflater.from(activity).inflate(viewBinder.layoutId, parent, false);
		NativeVideoViewHolder holder = NativeVideoViewHolder.create(view, viewBinder);
		view.setTag(holder);

		// Gives every holder a cover view, because renderAdView and applyResponses toggle it
		// without a null check. The cast assumes the inflated root is a ViewGroup.
		if (holder.coverView == null) {
			ImageView coverView = new ImageView(activity);
			coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			coverView.setImageResource(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "drawable","default_no_video"));
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			((ViewGroup) holder.rootView).addView(coverView, params);
			holder.coverView = coverView;
		}

		initScreenSize(activity);

		if (holder.durationView != null) {
			holder.durationView.setBackgroundColor(Color.parseColor("#C0000000"));
			holder.durationView.setBackgroundResource(ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "drawable", "native_video_cta_border"));
			holder.durationView.setTextColor(Color.parseColor("#FFFFFF"));
			// The duration view stays hidden until applyResponses has CTA text to put in it.
			holder.durationView.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	/**
	 * Sizes media for a container. The target is the container itself, or with multiply the
	 * container scaled to fit the screen. The media is then fitted into that target, and enlarge
	 * is passed through. With limit, any result larger in area than the media is reset to the
	 * media's own size. For example, if media of 400x300 fits to 1080x810, the area 874800 exceeds
	 * 120000, so the result becomes 400x300.
	 */
	private Point fitDimension(Point mediaSize, Point containerSize, boolean enlarge, boolean multiply, boolean limit) {
		Point target = new Point(containerSize.x, containerSize.y);
		if (multiply) {
			target = BitmapUtils.calculateFitDimension(containerSize.x, containerSize.y, screenSize.x, screenSize.y, true);
		}

		Point result = BitmapUtils.calculateFitDimension(mediaSize.x, mediaSize.y, target.x, target.y, enlarge);
		if (limit && (mediaSize.x * mediaSize.y < result.x * result.y)) {
			result.x = mediaSize.x;
			result.y = mediaSize.y;
		}

		return result;
	}

	/**
	 * Keeps up to 10 idle listeners. Releasing an instance that is already pooled throws
	 * IllegalStateException, so each listener must be recycled only once.
	 */
	private final Pools.SynchronizedPool<LoaderListener> listenerPool = new Pools.SynchronizedPool<LoaderListener>(10);

	/**
	 * Reuses a pooled listener when one is free and rebinds it to this holder and ad through
	 * update, or allocates a new one when the pool is empty.
	 */
	public LoaderListener obtainLoaderListener(NativeVideoViewHolder viewHolder, AdObject adObject) {
		LoaderListener instance = listenerPool.acquire();

		if (instance != null) {
			instance.update(viewHolder, adObject);
		} else {
			instance = new LoaderListener(viewHolder, adObject);
		}

		return instance;
	}

	public void recycleLoaderListener(LoaderListener instance) {
		if (instance != null)
			listenerPool.release(instance);
	}

	@Override
	public void renderAdView(View view, AdObject adObject) {
		NativeVideoViewHolder viewHolder = (NativeVideoViewHolder) view.getTag();

		if (viewHolder == null) {
			viewHolder = NativeVideoViewHolder.create(view, viewBinder);
			view.setTag(viewHolder);
		}

		// sync keeps the return value of displayAdView. When a load for this ad is already in
		// flight, no second load starts and sync stays false.
		boolean sync = false;
		if (loaderListeners.get(adObject) == null) {
			loaderListeners.put(adObject, obtainLoaderListener(viewHolder, adObject));
			sync = adViewLoader.displayAdView(view.getContext(), loaderListeners.get(adObject));
		}

		// Without a synchronous result, the cover stays visible and the duration view stays hidden
		// until applyResponses replaces them.
		if (!sync) {
			viewHolder.coverView.setVisibility(View.VISIBLE);
			if (viewHolder.durationView != null)
				viewHolder.durationView.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.coverView.setVisibility(View.GONE);
		}
	}

	/**
	 * 不清理View實作物件之layout parameters
	 */
	@Override
	public void cleanAdView(View view, AdObject adObject){
		if(view != null){
			NativeVideoViewHolder viewHolder = (NativeVideoViewHolder) view.getTag();
			if (viewHolder == null) {
				Logger.warning(TAG, "cleanAdView: no view holder");
			} else {
				// Reassigning the same params object leaves them unchanged but requests a new
				// layout pass.
				view.setLayoutParams(view.getLayoutParams());
				ImageView iconView = viewHolder.iconView;
				ImageView mediaView = viewHolder.mediaView;
				TextView titleView = viewHolder.titleView;
				TextView bodyView = viewHolder.bodyView;
				TextView ctaView = viewHolder.ctaView;
				TextView durationView = viewHolder.durationView;
				VideoPlayer videoPlayer = viewHolder.videoPlayer;

				if (iconView != null) {
					iconView.setImageDrawable(null);
				}

				if (mediaView != null) {
					mediaView.setImageDrawable(null);
				}

				if (videoPlayer != null) {
					videoPlayer.reset();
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

				if (durationView != null) {
					durationView.setText(null);
				}
				// The pending load is cancelled before the listener returns to the pool, because
				// obtainLoaderListener may hand the same instance to another ad right away. If
				// applyResponses already removed the entry, get returns null and recycling skips
				// it.
				adViewLoader.cancelDisplayAdView(loaderListeners.get(adObject));
				recycleLoaderListener(loaderListeners.get(adObject));
				loaderListeners.remove(adObject);
			}
		}
	}

	@Override
	public void releaseAdView(View view, AdObject adObject) {
		// cleanAdView runs first and resets the player, and only then is the player released.
		cleanAdView(view,adObject);
		if (view != null) {
			NativeVideoViewHolder viewHolder = (NativeVideoViewHolder) view.getTag();
			if (viewHolder == null) {
				Logger.warning(TAG, "cleanAdView: no view holder");
			} else {
				VideoPlayer videoPlayer = viewHolder.videoPlayer;
				if (videoPlayer != null)
					videoPlayer.release();
			}
		}
	}

	@Override
	public void release() {
		adViewLoader.release();
	}

	/**
	 * Returns null when the weakly held view holder is gone or the ad is null. It adds a key only
	 * for each resource the ad actually has, and the video entry uses the thumbnail URL.
	 */
	private AdViewCacheMap buildCacheMap(NativeVideoViewHolder viewHolder, AdObject adObject) {
		AdViewCacheMap cacheKeyMap = null;

		if (viewHolder != null && adObject != null) {
			cacheKeyMap = adViewLoader.obtainCacheMap();

			if (adObject.getAdImageResource() != null)
				cacheKeyMap.put(KEY_MAIN, adObject.getAdImageResource().getUrl());
			if (adObject.getAdIconResource() != null)
				cacheKeyMap.put(KEY_ICON, adObject.getAdIconResource().getUrl());
			if (adObject.getAdVideoResource() != null) {
				cacheKeyMap.put(KEY_VIDEO, adObject.getAdVideoResource().getThumbnailUrl());
			}
		}

		return cacheKeyMap;
	}

	/**
	 * Builds one decode request per key in the cache map, using the local file's dimensions. The
	 * main image fits the screen, may enlarge, and is limited to its own size. The icon keeps its
	 * native size. The video thumbnail fits the video's size scaled to the screen, without
	 * enlarging.
	 */
	private AdViewRequestMap buildRequestMap(AdViewCacheMap cacheKeyMap, NativeVideoViewHolder viewHolder, AdObject adObject) {
		AdViewRequestMap requestMap = null;

		if (cacheKeyMap != null && viewHolder != null && adObject != null) {
			requestMap = adViewLoader.obtainRequstMap();

			if (cacheKeyMap.get(KEY_MAIN) != null) {
				Point mainDim = BitmapUtils.getBitmapDimension(adObject.getAdImageResource().getFilePath());
				Point fit = fitDimension(mainDim, new Point(screenSize.x, screenSize.y), true, false, true);
				requestMap.put(KEY_MAIN, AdImageCondition.obtainAdImageCondition(adObject.getAdImageResource().getFilePath(), fit.x, fit.y));
			}

			if (cacheKeyMap.get(KEY_ICON) != null) {
				Point iconDim = BitmapUtils.getBitmapDimension(adObject.getAdIconResource().getFilePath());
				requestMap.put(KEY_ICON, AdImageCondition.obtainAdImageCondition(adObject.getAdIconResource().getFilePath(), iconDim.x, iconDim.y));
			}

			if (cacheKeyMap.get(KEY_VIDEO) != null) {
				Point thumbnailDim = BitmapUtils.getBitmapDimension(adObject.getAdVideoResource().getThumbnailUrl());
				Point fit = fitDimension(thumbnailDim, new Point(adObject.getAdVideoResource().getWidth(), adObject.getAdVideoResource().getHeight()), false, true, true);
				requestMap.put(KEY_VIDEO, AdImageCondition.obtainAdImageCondition(adObject.getAdVideoResource().getThumbnailUrl(), fit.x, fit.y));
			}
		}

		return requestMap;
	}

	/**
	 * Reads each response entry and keeps none of them; it runs only when there is no holder or ad
	 * left to fill.
	 */
	private void drainResponses(AdViewResponseMap responseMap) {
		if (responseMap != null) {
			for (String key : responseMap.keySet()) {
				responseMap.get(key);
			}
		}
	}

	/**
	 * The root view is always clickable. The media and icon views are added even when they are
	 * cleared. Title, body and CTA views are added only when their text exists. The duration view
	 * shows the CTA text and becomes visible.
	 */
	private void applyResponses(NativeVideoViewHolder viewHolder, AdObject adObject, AdViewResponseMap responseMap) {
		if (viewHolder != null && adObject != null && responseMap != null) {
			ImageView mediaView = viewHolder.mediaView;
			ImageView iconView = viewHolder.iconView;
			TextView titleView = viewHolder.titleView;
			TextView bodyView = viewHolder.bodyView;
			TextView ctaView = viewHolder.ctaView;
			TextView durationView = viewHolder.durationView;
			VideoPlayer videoPlayer = viewHolder.videoPlayer;

			ArrayList<View> clickableViews = new ArrayList<View>();
			clickableViews.add(viewHolder.rootView);

			if (mediaView != null) {
				if (adObject.getAdImageResource() != null)
					mediaView.setImageBitmap(responseMap.get(KEY_MAIN));
				else
					mediaView.setImageDrawable(null);
				clickableViews.add(mediaView);
			}

			if (iconView != null) {
				if (adObject.getAdIconResource() != null)
					iconView.setImageBitmap(responseMap.get(KEY_ICON));
				else
					iconView.setImageDrawable(null);
				clickableViews.add(iconView);
			}

			// The player receives the decoded thumbnail from the KEY_VIDEO response and is bound
			// to CentralManager.
			if (videoPlayer != null && adObject.getAdVideoResource() != null) {
				videoPlayer.setAd(adObject.getAdVideoResource(), adObject, responseMap.get(KEY_VIDEO));
				CentralManager.getInstance().bindPlayer(videoPlayer);
			}

			if (titleView != null && adObject.getAdTitle() != null) {
				titleView.setText(adObject.getAdTitle());
				clickableViews.add(titleView);
			}

			if (bodyView != null && adObject.getAdSubTitle() != null) {
				bodyView.setText(adObject.getAdSubTitle());
				clickableViews.add(bodyView);
			}

			if (ctaView != null && adObject.getAdDescription() != null) {
				ctaView.setText(adObject.getAdDescription());
				clickableViews.add(ctaView);
			}

			if (durationView != null && adObject.getAdCtaText() != null) {
				durationView.setText(adObject.getAdCtaText());
				viewHolder.durationView.setVisibility(View.VISIBLE);
				clickableViews.add(durationView);
			}

			viewHolder.coverView.setVisibility(View.GONE);
			CentralManager.getInstance().registerAd(adObject, (ViewGroup) viewHolder.rootView, clickableViews);
			// Recycling and removing here lets a later renderAdView for the same ad start a new
			// load.
			recycleLoaderListener(loaderListeners.get(adObject));
			loaderListeners.remove(adObject);
		} else {
			drainResponses(responseMap);
			// remove returns the in-flight listener or null, and recycleLoaderListener ignores
			// null.
			recycleLoaderListener(loaderListeners.remove(adObject));
		}
	}

	/**
	 * Holds the view holder weakly so a pending load does not keep the view alive. Once it is
	 * cleared, get returns null, the build methods return null, and applyResponses takes its else
	 * branch.
	 */
	private class LoaderListener implements AdViewLoaderListener {
		private WeakReference<NativeVideoViewHolder> holderRef;
		private AdObject adObject = null;

		LoaderListener(NativeVideoViewHolder holder, AdObject object) {
			update(holder, object);
		}

		/**
		 * Replaces both the holder and the ad, which lets a pooled instance serve a different
		 * view.
		 */
		public void update(NativeVideoViewHolder holder, AdObject object) {
			holderRef = new WeakReference<NativeVideoViewHolder>(holder);
			adObject = object;
		}

		@Override
		public AdViewCacheMap onCache() {
			return buildCacheMap(holderRef.get(), adObject);
		}

		@Override
		public AdViewRequestMap onPrepare(AdViewCacheMap cacheKeyMap) {
			return buildRequestMap(cacheKeyMap, holderRef.get(), adObject);
		}

		@Override
		public void onFinished(AdViewResponseMap responseMap) {
			applyResponses(holderRef.get(), adObject, responseMap);
		}
	}
}
