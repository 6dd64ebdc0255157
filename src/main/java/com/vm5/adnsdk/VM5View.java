/*
 * A RelativeLayout that shows ads for one placement through CentralManager and reloads them on a
 * timer. init maps the view type to an AdType, requests the placement, and listens for its events.
 * onAdReady builds the ad views, stores currentAd, and calls showAd, which registers the ad and
 * picks a rotation interval. Rotation runs on a single-thread scheduler and calls refreshAd and
 * loadAd. Window visibility changes register or unregister the ad and start or cancel rotation.
 * release shuts the scheduler down, so it must be the last call on the view.
 */
package com.vm5.adnsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.resources.reflection.ResFinder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VM5View extends RelativeLayout implements CentralManager.AdListener {
	private static final String TAG = "VM5View";
	/**
	 * For video-trigger ads, this is a one-shot delay that starts only from onVideoFinish.
	 */
	private static final int VIDEO_ROTATION_MS = 5000;
	private static final VM5ViewType DEFAULT_TYPE = VM5ViewType.BANNER;
	private Context context;
	private CentralManager adManager;
	private AdType adInfoType;
	private String placementId;
	private VM5TimeUnit rotationTimeUnit = VM5TimeUnit.DEFAULT;
	private int rotationInterval;
	private boolean fixedRate = false;
	/**
	 * The single worker thread runs every rotation reload, off the UI thread.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture<?> rotationTask = null;
	private VM5Listener adListener = null;
	/**
	 * init sets this true for banner types and false for card types, and setRotation can override
	 * it afterwards.
	 */
	private boolean rotationEnabled = true;
	private ArrayList<View> adViews;
	private AdObject currentAd;

	public VM5View(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// The typed array must be recycled, which the finally block does even when reading throws.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ResFinder.getResourceDeclareStyleableIntArray(ResFinder.getSdkPackageName(), "styleable", "Adn_2_0"), 0, 0);
		String placementId = "";
		VM5ViewType type = DEFAULT_TYPE;

		try {
			int placementResourceId = ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "styleable", "Adn_2_0_placement");
			placementId = typedArray.getString(placementResourceId);
			int adTypeResourceId = ResFinder.getResourceIdByName(ResFinder.getSdkPackageName(), "styleable", "Adn_2_0_adtype");
			// The attribute stores an ordinal and defaults to BANNER. An out-of-range value makes
			// fromOrdinal throw out of the constructor. A missing placement attribute yields a
			// null placement id.
			int enumValue = typedArray.getInt(adTypeResourceId, VM5ViewType.BANNER.ordinal());
			type = VM5ViewType.fromOrdinal(enumValue);
		} finally {
			typedArray.recycle();
		}

		init(placementId, type);
	}

	public VM5View(Context context, String placementId) {
		super(context);
		this.context = context;
		init(placementId, DEFAULT_TYPE);
	}

	public VM5View(Context context, String placementId, VM5ViewType type) {
		super(context);
		this.context = context;
		init(placementId, type);
	}

	@Deprecated
	public VM5View(Context context,  String apiKey, String  placementId) {
		super(context);
		this.context = context;
		initWithApiKey(apiKey,placementId, DEFAULT_TYPE);
	}

	@Deprecated
	public VM5View(Context context,  String apiKey, String  placementId, VM5ViewType type) {
		super(context);
		this.context = context;
		initWithApiKey(apiKey,placementId, type);
	}

	/**
	 * init must run first because it assigns adManager.
	 */
	@Deprecated
	private void initWithApiKey(String apiKey, String placementId, VM5ViewType type) {
		init(placementId, type);
		adManager.setAppId(apiKey);
	}

	/**
	 * Maps each view type to the AdType of the same name. Banner types get rotation and a dark
	 * background.
	 */
	private void init(String placementId, VM5ViewType type){
		adManager = CentralManager.getInstance(context);

		switch (type) {
			case BANNER: this.adInfoType = AdType.BANNER; break;
			case BANNER_PLAYABLE: this.adInfoType = AdType.BANNER_PLAYABLE; break;
			case BANNER_VIDEO: this.adInfoType = AdType.BANNER_VIDEO; break;
			case CARD: this.adInfoType = AdType.CARD; break;
			case CARD_PLAYABLE: this.adInfoType = AdType.CARD_PLAYABLE; break;
			case CARD_VIDEO: this.adInfoType = AdType.CARD_VIDEO; break;
			default: this.adInfoType = AdType.BANNER; break;
		}

		if(this.adInfoType == AdType.BANNER || this.adInfoType == AdType.BANNER_VIDEO || this.adInfoType == AdType.BANNER_PLAYABLE) {
			rotationEnabled = true;
		} else {
			rotationEnabled = false;
		}

		// The id returned by requestAd replaces the caller's id and keys every later listener,
		// load and removal call.
		this.placementId = adManager.requestAd(context, placementId, this.adInfoType);
		adManager.setListener(this.placementId, this);

		adListener = null;
		currentAd = null;
		adViews = new ArrayList<View>();

		// A parent that adds this view with its own params replaces these.
		this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.setGravity(Gravity.CENTER);

		if (this.adInfoType == AdType.BANNER || this.adInfoType == AdType.BANNER_VIDEO || this.adInfoType == AdType.BANNER_PLAYABLE) {
		  this.setBackgroundColor(Color.parseColor("#C0000000"));
		}
	}

	public AdType getAdInfoType() {
		return adInfoType;
	}

	public void setSandbox(boolean isSandbox){
		CentralManager.getInstance().setTestMode(isSandbox);
	}

	public void setAdListener(VM5Listener listener) {
		adListener = listener;
	}

	public void setMargins(int left, int top, int right, int bottom) {
		// Only card types take margins. The cast relies on margin params, which init sets and the
		// usual parents (RelativeLayout, LinearLayout, FrameLayout) give when they replace them.
		if (adInfoType == AdType.CARD || adInfoType == AdType.CARD_PLAYABLE ||
			adInfoType == AdType.CARD_VIDEO) {
			MarginLayoutParams lp = (MarginLayoutParams)this.getLayoutParams();
			lp.setMargins(left, top, right, bottom);
			this.setLayoutParams(lp);
		}
	}

	/**
	 * Always unregisters the current ad. With cancelDownload it also releases the ad, which only
	 * release requests; rotation and detaching pass false.
	 */
	private void refreshAd(boolean cancelDownload){
		if (currentAd != null) {
			adManager.unregisterAd(currentAd);
			if (cancelDownload) {
				adManager.releaseAd(this, currentAd);
			}
		}
	}

	/**
	 * After this, the scheduler rejects new tasks, so no rotation can be started again.
	 */
	public void release() {
		refreshAd(true);
		if (rotationTask != null)
			rotationTask.cancel(true);
		scheduler.shutdown();
		currentAd = null;
		adManager.removeListener(placementId);
		context = null;
	}

	public void setRotationTimeUnit(VM5TimeUnit timeUnit){
		rotationTimeUnit = timeUnit;
	}

	public void setRotation(boolean enableRotation){
		rotationEnabled = enableRotation;
	}

	public void loadAd() {
		adManager.loadAd(placementId);
	}

	private void showAd(AdObject ad) {
		if(adViews == null || adViews.size() == 0)
			adManager.registerAd(ad, this);
		else
			adManager.registerAd(ad, this, adViews);

		// The visibility change goes to the UI thread when the context is an Activity; otherwise
		// it runs on the calling thread.
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.VISIBLE);
				}
			});
		} else {
			setVisibility(View.VISIBLE);
		}

		// A video trigger uses 5000 ms without a fixed rate. Otherwise SHORT gives 30000, NORMAL
		// and DEFAULT give 60000, and LONG gives 120000, all at a fixed rate. STOP and MEDIATION
		// give 0, which disables rotation.
		if(ad.getAdTrigger().getType().equals("video")){
			rotationInterval = VIDEO_ROTATION_MS;
			fixedRate = false;
		}
		else {
			fixedRate = true;
			switch(rotationTimeUnit) {
				case SHORT: rotationInterval = 30000;break;
				case NORMAL: rotationInterval = 60000;break;
				case LONG: rotationInterval = 120000;break;
				case DEFAULT: rotationInterval = 60000;break;
				default: {
					rotationInterval = 0;
					fixedRate = false;
				}
			}
		}

		cancelRotation();
		// For example, a non-video ad with SHORT starts a fixed-rate reload whose first run is
		// 30000 ms later.
		if(!ad.getAdTrigger().getType().equals("video") && rotationInterval != 0 && rotationEnabled) {
			Logger.error(TAG,"Start rotation(show ad)! false");
			startRotation(false);
		}
	}

	private void cancelRotation() {
		if (rotationTask != null) {
			rotationTask.cancel(true);
			Logger.info(TAG, "Try to cancel original");
		}
	}

	/**
	 * At a fixed rate, the first reload comes 200 ms after a playable or video finish, or one full
	 * interval after a show. It then repeats every interval. Without a fixed rate, only an
	 * isPlayable call schedules a single reload; a false call only cancels.
	 */
	private void startRotation(boolean isPlayable) {
		cancelRotation();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The exception is caught because, under scheduleAtFixedRate, one that escapes
				// would suppress every later run.
				try{
					Logger.error(TAG,"startRotation: running");
					refreshAd(false);
					loadAd();
				}catch (Exception e){
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Logger.error(TAG,"error = "+sw.toString());
				}
			}
		};

		if(rotationInterval != 0 && rotationEnabled) {
			if (fixedRate) {
				long delayInit = isPlayable ? 200 : rotationInterval;
				rotationTask = scheduler.scheduleAtFixedRate(runnable, delayInit, rotationInterval, TimeUnit.MILLISECONDS);
			} else {
				if (isPlayable) {
					rotationTask = scheduler.schedule(runnable, rotationInterval, TimeUnit.MILLISECONDS);
				}
			}
		}
	}

	@Override
	public void onAdError(ErrorMessage message) {
		if (adListener != null)
			adListener.onError(message);
	}

	@Override
	public void onVideoPause(AdObject ad) {
		// Do nothing
	}

	@Override
	public void onVideoStart(AdObject ad) {
		// Do nothing
	}

	@Override
	public void onVideoFinish(AdObject ad) {
		Logger.error(TAG, "Start rotation(onVideoFinish)! true");
		startRotation(true);
	}

	@Override
	public void onAdReady(final AdObject ad) {
		if(ad!=null) {
			// When ViewCreator.build returns false, the ad is dropped: currentAd is unchanged and
			// the listener is not told.
			if (ViewCreator.build(ad, adInfoType, this)) {
				currentAd = ad;

				if (rotationEnabled) {
					currentAd.setLooping(false);
				}

				showAd(currentAd);

				if (adListener != null){
					if(context instanceof Activity){
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adListener.onAdLoaded(ad);
							}
						});
					}else{
						adListener.onAdLoaded(ad);
					}

				}
			}
		}
	}

	@Override
	public void onAdReleased() {
		if (adListener != null)
			adListener.onAdReleased();
	}

	@Override
	public void onAdFinished() {
		if (adListener != null)
			adListener.onAdFinished();
		// Only playable-trigger ads restart rotation here; video-trigger ads restart from
		// onVideoFinish.
		if (rotationEnabled && currentAd != null && currentAd.getAdTrigger().getType().equals("playable")) {
			Logger.error(TAG,"Start rotation(onAdFinished)! true");
			startRotation(true);
		}
	}

	@Override
	public void onAdClicked() {
		if (adListener != null)
			adListener.onAdClicked();
	}

	@Override
	protected void onAttachedToWindow() {
	  	super.onAttachedToWindow();
	  	Logger.info(TAG, "onAttachedToWindow");
	}

  	@Override
  	protected void onDetachedFromWindow() {
	  	super.onDetachedFromWindow();
	  	Logger.info(TAG, "onDetachedFromWindow");
	  	// Passing false unregisters the ad but keeps its download.
	  	refreshAd(false);
  	}

  	@Override
  	protected void onWindowVisibilityChanged(int visibility) {
	  	super.onWindowVisibilityChanged(visibility);

		// Nothing happens until an ad is shown. VISIBLE re-registers the ad and restarts rotation
		// with a full delay, which for a video ad only cancels. INVISIBLE and GONE cancel rotation
		// and unregister the ad.
		if (currentAd != null) {
			String visibilityName = "";
			switch (visibility) {
				case View.VISIBLE: {
					visibilityName = "VISIBLE";
					if (adViews == null || adViews.size() == 0)
						adManager.registerAd(currentAd, this);
					else
						adManager.registerAd(currentAd, this, adViews);

					Logger.error(TAG,"Start rotation(VISIBLE)! false");
					startRotation(false);
					break;
				}
				case View.INVISIBLE:
				case View.GONE:
					visibilityName = "INVISIBLE/GONE";
					cancelRotation();
					adManager.unregisterAd(currentAd);
					break;
			}

			Logger.info(TAG, "onWindowVisibilityChanged(" + visibilityName + ")");
		}
  	}
}
