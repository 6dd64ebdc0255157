/*
 * Runs the ad SDK lifecycle. init checks the credentials, strips mode suffixes from the uid, and
 * starts loading the common resources and the ad list. loadAd queries one ad and has its icon and
 * background downloaded. show requests an ad session and launches AdplayActivity. A private
 * HandlerThread receives resource results and analytics-release requests in handleMessage, while
 * each network call runs on a short-lived thread whose callbacks update shared fields such as
 * state, listRunning and the Analytics objects. init must succeed first, because isInitialized
 * gates loadAd, loadAdList and show, and every outcome reaches the app through the AdplayListener.
 */
package com.vm5.adplay.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.vm5.adplay.AdplayActivity;
import com.vm5.adplay.AdplayCloseCode;
import com.vm5.adplay.AdplayErrorCode;
import com.vm5.adplay.AdplayListener;
import com.vm5.adplay.Constants;
import com.vm5.logger.AdplayLogger;
import com.vm5.network.AdplayListClient;
import com.vm5.network.AdplayRequestClient;
import com.vm5.utils.AdLog;
import com.vm5.utils.Analytics;
import com.vm5.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so the handler built in the constructor delivers every message
 * posted to it, by the ResourceManager and by releaseInitState and resetInitState, to
 * handleMessage on the background looper.
 */
public class AdplayCentralController implements Handler.Callback {
	private static final String LOG_TAG = "AdplayCentralController";
	private static final String DEV_SUFFIX = "_vm5dev";
	private static final String MOCK_SUFFIX = "_vm5mock";
	/**
	 * init tests this combined suffix first. A uid ending in _vm5dev_vm5mock also contains
	 * _vm5dev, so the dev-only test would otherwise match it and leave mock mode off.
	 */
	private static final String DEV_MOCK_SUFFIX = "_vm5dev_vm5mock";
	
	/**
	 * These aliases become the case labels in handleMessage, so all seven must be distinct
	 * constants or the switch will not compile. Only the two ad-resource codes are public.
	 */
	private static final int MSG_CLEAR_ALL = Constants.MSG_RELEASE_INIT_ANALYTICS;
	private static final int MSG_CLEAR_AN = Constants.MSG_RELEASE_ANALYTICS;
	private static final int MSG_AD_LIST_COMPLETED = Constants.MSG_AD_LIST_COMPLETED;
	private static final int MSG_COMMON_RESOURCE_READY = Constants.MSG_COMMON_RESOURCE_READY;
	public static final int MSG_AD_RESOURCE_READY = Constants.MSG_AD_RESOURCE_READY;
	private static final int MSG_COMMON_RESOURCE_ERROR = Constants.MSG_COMMON_RESOURCE_ERROR;
	public static final int MSG_AD_RESOURCE_ERROR = Constants.MSG_AD_RESOURCE_ERROR;
	
	/**
	 * Only setState changes state. loadAd sets LOADING, onAdReady sets LOADED unless a show is
	 * running, show sets SHOW, and resetInitState returns to IDLE. loadAd refuses LOADING and
	 * SHOW, while init and loadAdList refuse only SHOW.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_LOADED = 2;
	private static final int STATE_SHOW = 3;

	/**
	 * Each Analytics object follows one flow. initAnalytics lasts until common resources are ready
	 * or init fails. loadAdAnalytics and showAnalytics last until resetInitState. The two list
	 * objects are replaced on each list request.
	 */
	private Analytics initAnalytics = null;
	private Analytics loadAdAnalytics = null;
	private Analytics loadListAnalytics = null;
	private Analytics externalListAnalytics = null;
	private Analytics showAnalytics = null;
	private Context context;
	private AdplayResponse adResponse = null;
	private String appUid = null;
	private String appKey = null;
	private String preferredLanguage = null;
	/**
	 * Computed by resolveLanguage in onAdReceived from preferredLanguage and the ad response; it
	 * stays null until a show gets a valid response.
	 */
	private String resolvedLanguage = null;
	private String uniqueId = null;
	/**
	 * The ad currently being shown. show sets it, and the close, finish and error callbacks report
	 * it to the listener.
	 */
	private String adId = null;
	private String googleAdId = null;
	private AdplayListener listener = null;
	private boolean engineeringMode = false;
	private boolean mockMode = false;
	private boolean commonResourceReady = false;
	private int state = STATE_IDLE;
	private WordingData wordingData = null;
	private String uiFlowClassName = null;
	private String[] displayList = null;
	private ResourceManager resourceManager;
	/**
	 * listExternalInvoke is true when the app asked for the list and false when init did; it
	 * decides whether the listener hears the result.
	 */
	private boolean listExternalInvoke = false;
	/**
	 * True from the moment queryList starts a request until onAdListReady, onLoadListFailure or
	 * onLoadListError runs.
	 */
	private boolean listRunning = false;
	private HandlerThread handlerThread;
	private Handler handler;
	/**
	 * Set through setADNCountDownMs, which keeps it within 0 to 60000 ms.
	 */
	private long adnCountDownMs = 0;
	private String adnTrackingUrl = null;
	private boolean bad_countdown = false;
	private String bad_countdown_ms = null;
	
	/**
	 * Starts a dedicated thread at audio priority and binds the handler to its looper. As a
	 * result, handleMessage and the analytics releases always run on that thread, never on the
	 * caller's.
	 */
	public AdplayCentralController() {
		handlerThread = new HandlerThread(getClass().getSimpleName()
                + ":Handler", Process.THREAD_PRIORITY_AUDIO);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), this);
		
	}
	
	public void setADNTrackingURL(String url) {
		adnTrackingUrl = url;
	}
	
	public String getADNTrackingURL() {
		return adnTrackingUrl;
	}
	
	/**
	 * Accepts 0 to 60000 inclusive. Anything outside that range is replaced by 5000 and flagged.
	 * For example, 70000 stores 5000, sets bad_countdown and saves "70000". An in-range call
	 * clears the flag, but bad_countdown_ms keeps its last value.
	 */
	public void setADNCountDownMs(long milliSeconds) {
		if (milliSeconds < 0 || milliSeconds > 60000) {
			adnCountDownMs = 5000;
			bad_countdown = true;
			bad_countdown_ms = String.valueOf(milliSeconds);
		} else {
			adnCountDownMs = milliSeconds;
			bad_countdown = false;
		}
	}
	
	public String getBadCountDownMs() {
		return bad_countdown_ms;
	}
	
	public boolean isBadCountDown() {
		return bad_countdown;
	}
	
	public long getADNCountDownMs() {
		return adnCountDownMs;
	}
	
	public boolean isCommonResReady() {
		return commonResourceReady;
	}
	
	/**
	 * Delegates to the ResourceManager, which is null until init passes validation. Callers check
	 * isInitialized first.
	 */
	private boolean isAdResourceReady(String adId) {
		return resourceManager.isAdResourceReady(adId);
	}
	
	private boolean isAdIdValid(String adId) {
		return resourceManager.isAdIdValid(adId);
	}
	
	/**
	 * Clearing the credentials makes isInitialized false, so loadAd, loadAdList and show are all
	 * refused until a valid init. The message releases initAnalytics on the handler thread.
	 */
	private void releaseInitState() {
		this.appUid = null;
		this.appKey = null;
		
		handler.sendEmptyMessage(MSG_CLEAR_ALL);
	}
	
    public void init(Context context, String appUid, String appKey) {
    	// A null context returns before the logger or any analytics is set up, so this failure
    	// reaches only the listener.
    	if (context == null) {
			AdLog.e(LOG_TAG, "Invalid init Context.");
    		notifyError("INIT", AdplayErrorCode.ERR_BAD_REQUEST);
    		return;
    	}
    	
    	AdplayLogger.getInstance().init(context);
    	
    	// The ad id is fetched on its own thread, so the value copied at the next setGoogleAdId
    	// may still be null. GoogleAdIdFetcher sets it on initAnalytics when it finishes.
    	new Thread(new GoogleAdIdFetcher(context)).start();
    	
    	this.context = context;
    	// Cleared so that show returns -7 until MSG_COMMON_RESOURCE_READY arrives for this init.
    	this.commonResourceReady = false;
    	
    	// Built with the raw appUid argument, so any dev or mock suffix is still attached. The
    	// field is stripped only further down.
    	initAnalytics = createAnalytics(context, appUid, null);
    	initAnalytics.setGoogleAdId(googleAdId);
    	
    	initAnalytics.sendStateEvent(Analytics.STATE_INIT);
    	
    	// A null uid or key, or a uid with a space, fails here and clears any credentials left
    	// from an earlier init.
    	if( appUid==null || 
    		appKey==null || 
            appUid.contains(" ") ) {
			AdLog.e(LOG_TAG, "Invalid init input.");
			initAnalytics.sendInitFailEvent(Analytics.STATE_INIT_BAD_REQUEST);
			notifyError("INIT", AdplayErrorCode.ERR_BAD_REQUEST);
			releaseInitState();
    		return;
    	}
    	
    	if (!Utils.isAndroidSupported()) {
			AdLog.e(LOG_TAG, "Your device is not supported.");
			initAnalytics.sendInitFailEvent(Analytics.STATE_INIT_OS_NOT_SUPPORT);
			notifyError("INIT", AdplayErrorCode.ERR_OS_NOT_SUPPORT);
			releaseInitState();
    		return;
    	} else if (getState() == STATE_SHOW) {
    		AdLog.e(LOG_TAG, "init under showing");
    		initAnalytics.sendInitFailEvent(Analytics.STATE_INIT_UNDER_SHOWING);
    		notifyError("INIT", AdplayErrorCode.ERR_UNDER_SHOWING);
    		releaseInitState();
    		return;
    	}
    	
    	// Suffixes on the uid switch on engineering and/or mock mode
    	int pos = appUid.indexOf(DEV_MOCK_SUFFIX);
    	if (pos != -1) {
			this.appUid = appUid.substring(0, pos);
			this.engineeringMode = true;
			this.mockMode = true;
		} else {
			pos = appUid.indexOf(DEV_SUFFIX);
			if (pos != -1) {
				this.appUid = appUid.substring(0, pos);
				this.engineeringMode = true;
				this.mockMode = false;
			}
			else
			{
				pos = appUid.indexOf(MOCK_SUFFIX);
				if (pos != -1) {
					this.appUid = appUid.substring(0, pos);
					this.engineeringMode = false;
					this.mockMode = true;
				} else {
					this.appUid = appUid;
					this.engineeringMode = false;
					this.mockMode = false;
				}
			}
		}
		this.appKey = appKey;
		this.uniqueId = Utils.getUniqueId(context);
		// Each successful init builds a fresh ResourceManager that posts to this controller's
		// handler. It replaces the one used by earlier loads.
		this.resourceManager = new ResourceManager(context, handler);
    	
        resourceManager.initCommonResource();
    	// The internal list load (false) reports only to analytics, unless the app calls
    	// loadAdList(true) while it is still running.
    	loadAdList(false);
    	
    	AdLog.i(LOG_TAG, "Init valid");
	}
    
    /**
     * Returns 0 when the query started; the result arrives later through onAdplayReady or
     * onAdplayError. Negative codes -1 to -7 mark synchronous rejections, each already reported
     * through notifyError. The checks run in the order written, so the first failing one decides
     * the code.
     */
    public int loadAd(String adId, String adn_token) {
    	int ret = 0;
    	
    	if (context == null) {
			AdLog.e(LOG_TAG, "loadAd with null context.");
    		notifyError(adId, AdplayErrorCode.ERR_BAD_REQUEST);
    		ret = -1;
    		return ret;
    	}
    	
    	// Created before validation so that rejected calls are also reported. Only an accepted
    	// call keeps it in loadAdAnalytics.
    	Analytics analytics = createAnalytics(context, appUid, adId);
    	analytics.addCoupleToken("adn_adplay_token", adn_token);
    	analytics.setGoogleAdId(googleAdId);
    	analytics.sendStateEvent(Analytics.STATE_LOADAD);
		
		if (!isInitialized()) {
			AdLog.e(LOG_TAG, "loadAd without initialization");
			analytics.sendLoadAdFailEvent(Analytics.STATE_LOADAD_INIT_INVALID, null);
			notifyError(adId, AdplayErrorCode.ERR_NO_INIT);
			ret = -2;
    	} else if (adId == null) {
			AdLog.e(LOG_TAG, "ad_id is null");
			analytics.sendLoadAdFailEvent(Analytics.STATE_LOADAD_BAD_ADID, null);
			notifyError(adId, AdplayErrorCode.ERR_BAD_REQUEST);
			ret = -3;
    	} else if (getState() == STATE_LOADING) {
			AdLog.e(LOG_TAG, "load ad under loading");
			analytics.sendLoadAdFailEvent(Analytics.STATE_LOADAD_UNDER_LOADING, null);
			notifyError(adId, AdplayErrorCode.ERR_UNDER_LOADING);
			ret = -4;
		} else if (getState() == STATE_SHOW) {
			AdLog.e(LOG_TAG, "load ad under showing");
			analytics.sendLoadAdFailEvent(Analytics.STATE_LOADAD_UNDER_SHOWING, null);
			notifyError(adId, AdplayErrorCode.ERR_UNDER_SHOWING);
			ret = -5;
    	} else if (!Utils.isNetworkAvailable(context)) {
			AdLog.e(LOG_TAG, "load ad without network");
			analytics.sendLoadAdFailEvent(Analytics.STATE_LOADAD_NONET, null);
			notifyError(adId, AdplayErrorCode.ERR_NETWORK_ERROR);
			ret = -6;
		} else if (!Utils.isFastNetwork(context)) {
			AdLog.e(LOG_TAG, "load ad with bad network");
			analytics.sendLoadAdFailEvent(Analytics.STATE_LOADAD_BADNET, null);
			notifyError(adId, AdplayErrorCode.ERR_NETWORK_ERROR);
			ret = -7;
		} else {
			// LOADING is set before the query thread starts, so a second loadAd made before the
			// reply returns -4.
			setState(STATE_LOADING);
			
			loadAdAnalytics = analytics;
			
			loadAdAnalytics.sendStateEvent(Analytics.STATE_LOADAD_REQUEST_ADINFO);
			
			queryAd(adId);
		}
    	
    	return ret;
	}
    
    /**
     * Returns 0 when the request reached queryList. queryList can still refuse or merge it, in
     * which case the listener hears about it there and not through this return value. The codes -1
     * to -5 are synchronous rejections.
     */
    public int loadAdList(boolean isExternalInvoke) {
    	int ret = 0;
    	
    	if (context == null) {
			AdLog.e(LOG_TAG, "loadAdList with null context.");
    		notifyError("loadAdList", AdplayErrorCode.ERR_BAD_REQUEST);
    		ret = -1;
    		return ret;
    	}
    	
    	Analytics analytics = createAnalytics(context, appUid, null);
    	analytics.setGoogleAdId(googleAdId);

		if (isExternalInvoke) {
			analytics.sendStateEvent(Analytics.STATE_LOADLIST);
		} else {
			analytics.sendStateEvent(Analytics.STATE_INIT_LOADLIST);
		}
		
		if (!isInitialized()) {
			analytics.sendLoadListFailEvent(Analytics.STATE_LOADLIST_INIT_INVALID, null);
			notifyError("loadAdList", AdplayErrorCode.ERR_NO_INIT);
			ret = -2;
    	} else if (getState() == STATE_SHOW) {
			AdLog.e(LOG_TAG, "loadAdList under showing");
			analytics.sendLoadListFailEvent(Analytics.STATE_LOADLIST_UNDER_SHOWING, null);
			notifyError("loadAdList", AdplayErrorCode.ERR_UNDER_SHOWING);
			ret = -3;
    	} else if (!Utils.isNetworkAvailable(context)) {
			AdLog.e(LOG_TAG, "loadAdList without network");
			analytics.sendLoadListFailEvent(Analytics.STATE_LOADLIST_NONET, null);
    		notifyError("loadAdList", AdplayErrorCode.ERR_NETWORK_ERROR);
			ret = -4;
    	} else if (!Utils.isFastNetwork(context)) {
			AdLog.e(LOG_TAG, "loadAdList with bad network");
			analytics.sendLoadListFailEvent(Analytics.STATE_LOADLIST_BADNET, null);
			notifyError("loadAdList", AdplayErrorCode.ERR_NETWORK_ERROR);
			ret = -5;
    	} else {
    		queryList(isExternalInvoke, analytics);
		}
    	
    	return ret;
	}
    
    /**
     * Copies the array, so later changes to the caller's array do not affect it. A null or empty
     * array clears the list.
     */
    public void setDisplayList(String str_ids[]) {
    	if (str_ids == null || str_ids.length == 0) {
			displayList = null;
		} else {
			displayList = new String[str_ids.length];
			System.arraycopy(str_ids, 0, displayList, 0, str_ids.length);
		}
	}
    
    /**
     * Returns 0 when the ad request started, or -1 to -8 for the first failed check. Both the
     * common resources and this ad's resources must be ready. LOADING is not checked, so a show
     * can start while another loadAd is still in flight.
     */
    public int show(String adId, String adn_token) {
    	int ret = 0;
    	
    	if (context == null) {
			AdLog.e(LOG_TAG, "show with null context.");
    		notifyError("SHOW", AdplayErrorCode.ERR_BAD_REQUEST);
    		ret = -1;
    		
    		return ret;
    	}
    	
    	Analytics analytics = createAnalytics(context, appUid, adId);
    	analytics.addCoupleToken("adn_adplay_token", adn_token);
    	analytics.setGoogleAdId(googleAdId);
    	analytics.sendStateEvent(Analytics.STATE_SHOW);
    	
    	if (!isInitialized()) {
			AdLog.e(LOG_TAG, "show without initialization");
			analytics.sendShowFailEvent(Analytics.STATE_SHOW_INIT_INVALID, null);
    		notifyError(adId, AdplayErrorCode.ERR_NO_INIT);
    		ret = -2;
		} else if (!isAdIdValid(adId)) {
			analytics.sendShowFailEvent(Analytics.STATE_SHOW_BAD_ADID, null);
    		notifyError(adId, AdplayErrorCode.ERR_BAD_REQUEST);
    		ret = -3;
    	} else if (getState() == STATE_SHOW) {
			AdLog.e(LOG_TAG, "call show under showing");
			analytics.sendShowFailEvent(Analytics.STATE_SHOW_UNDER_SHOWING, null);
			notifyError(adId, AdplayErrorCode.ERR_UNDER_SHOWING);
			ret = -4;
    	} else if (!Utils.isNetworkAvailable(context)) {
			AdLog.e(LOG_TAG, "You did not connect to network.");
			analytics.sendShowFailEvent(Analytics.STATE_SHOW_NONET, null);
			notifyError(adId, AdplayErrorCode.ERR_NETWORK_ERROR);
			ret = -5;
    	} else if (!Utils.isFastNetwork(context)) {
			AdLog.e(LOG_TAG, "Your network is not good enough.");
			analytics.sendShowFailEvent(Analytics.STATE_SHOW_BADNET, null);
			notifyError(adId, AdplayErrorCode.ERR_NETWORK_ERROR);
			ret = -6;
    	} else if (!commonResourceReady) {
			AdLog.e(LOG_TAG, "Common resource is not ready yet.");
			analytics.sendShowFailEvent(Analytics.STATE_SHOW_COMMON_RESOURCE_FAILED, null);
			notifyError(adId, AdplayErrorCode.ERR_DOWNLOAD_ERROR);
			ret = -7;
    	} else if (!isAdResourceReady(adId)) {
			AdLog.e(LOG_TAG, "Ad resource is not ready yet");
			analytics.sendShowFailEvent(Analytics.STATE_SHOW_AD_RESOURCE_FAILED, null);
			notifyError(adId, AdplayErrorCode.ERR_DOWNLOAD_ERROR);
			ret = -8;
    	} else {
			// state and adId are set before the request thread starts, so its callbacks and the
			// activity read this ad.
			setState(STATE_SHOW);
			this.adId = adId;
			
			showAnalytics = analytics;
			
			requestAd();
    	}
    	
    	return ret;
	}

    /**
     * Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK
     * on Android. From an Activity, SINGLE_TOP reuses the activity if it is already on top.
     */
    private void startAdActivity() {
        final Intent intentAd = new Intent(context, AdplayActivity.class);
        intentAd.putExtra("SDK_AD_NW_android_2.1", "SDK_AD_NW_android_2.1");
        if (!(context instanceof Activity)) {
            intentAd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intentAd.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
        
        context.startActivity(intentAd);
    }

	/**
	 * The request runs on a new thread with showAnalytics' session id. Success passes through
	 * onAdReceived, and either failure path reports an error and resets state to IDLE.
	 */
	private void requestAd() {
		new Thread( new Runnable() {
			public void run() {
				showAnalytics.sendStateEvent(Analytics.STATE_SHOW_AD_REQUEST);
				
				AdplayRequestClient.request(mockMode, context, appUid,
						appKey, adId, uniqueId,
						showAnalytics.getSessionId(), new JsonHttpResponseHandler() {
							
							@Override
							public void onFailure(int status_code, Header[] headers,
									Throwable e,
									JSONObject error_response) {
								AdLog.e(LOG_TAG, "AdplayRequestClient request failed: "
												+ status_code + ": "
												+ error_response);
								
								// The default is kept when the body is null or has no "message"
								// key. In both cases it falls through to ERR_SERVER_ERROR below.
								String errorString = "null-response";
								if (error_response == null) {
									showAnalytics.sendShowFailEvent(Analytics.STATE_SHOW_SERVER_ERROR, errorString);
								} else {
									try {
										errorString = error_response.getString("message");
									} catch (JSONException e1) {
										/* Do nothing */
									}
									showAnalytics.sendShowFailEvent(Analytics.STATE_SHOW_SERVER_ERROR, errorString);
		                        }
								
								// "fail to request vm" maps to ERR_NO_VM, and the four expiry,
								// signature, user-id and ownership messages map to
								// ERR_BAD_REQUEST. Any other text, "null-response" included, maps
								// to ERR_SERVER_ERROR.
								if (errorString.equals("fail to request vm")) {
									notifyError(adId, AdplayErrorCode.ERR_NO_VM);
								} else if (errorString.equals("this ad is expired") ||
										errorString.equals("Sig-v1 auth failed: invalid signature. refuse to generate trial") ||
										errorString.equals("Sig-v1 auth failed: invalid user id. refuse to generate trial") ||
										errorString.equals("you do not have this ad")) {
									notifyError(adId, AdplayErrorCode.ERR_BAD_REQUEST);
								} else {
									notifyError(adId, AdplayErrorCode.ERR_SERVER_ERROR);
								}
								resetInitState();
							};
							
							@Override
							public void onSuccess(int status_code, Header[] headers,
									JSONObject response) {
								AdLog.d(LOG_TAG, "AdplayRequestClient request success: "
										+ response.toString());
								// The response is wrapped before any checks; onAdReceived decides
								// whether it is usable.
								adResponse = new AdplayResponse(response);
								onAdReceived();
							}
							
							@Override
							public void onFailure(int status_code, Header[] headers,
									String errorResponse, Throwable e) {
								AdLog.e(LOG_TAG, "AdplayRequestClient request failed: "
												+ status_code);
								
								// A plain-string failure body is never parsed, so it always counts
								// as a server error.
								showAnalytics.sendShowFailEvent(Analytics.STATE_SHOW_SERVER_ERROR, "null-response");
								notifyError(adId, AdplayErrorCode.ERR_SERVER_ERROR);
								resetInitState();
							};
						});
			}
			
		}).start();
    }    
    
    /**
     * The query runs off the caller's thread; its callbacks arrive through AdQueryRequester.
     */
    private void queryAd (String ad_id) {
    	AdLog.d(LOG_TAG, "queryAdAPI: " + ad_id);
    	
    	new Thread (new AdQueryRequester(ad_id)).start();
    }
    
    /**
     * On success, the download is handed to the ResourceManager. Its result comes back later as
     * MSG_AD_RESOURCE_READY or MSG_AD_RESOURCE_ERROR on the handler. A reply missing "icon" or
     * "background" throws and goes to onAdQueryFailed, so no download starts.
     */
    private void onAdQueryReady (JSONObject response, String ad_id) {
    	AdLog.d(LOG_TAG, "onAdQueryReady: "
				+ ad_id);
    	
    	if (loadAdAnalytics != null) {
    		loadAdAnalytics.sendStateEvent(Analytics.STATE_LOADAD_START_DOWNLOAD);
    	}
    	
    	try {
    		String icon_url = response.getString("icon");
    		String bg_url = response.getString("background");
    		resourceManager.tryLoadSingleAdResource(ad_id, icon_url, bg_url);
    	} catch (JSONException e) {
    		AdLog.e(LOG_TAG, "onAdQueryReady error: " + e);
    		onAdQueryFailed(e.getMessage(), ad_id);
    	}
    }
    
    /**
     * Maps the server message the same way requestAd does.
     */
    private void onAdQueryFailure (JSONObject response, String ad_id) {
    	AdLog.e(LOG_TAG, "onAdQueryFailure: "
				+ ad_id + ", " + response);

    	String errorString = "null-response";
		if (response == null) {
			if (loadAdAnalytics != null) {
				loadAdAnalytics.sendLoadAdFailEvent(Analytics.STATE_LOADAD_SERVER_ERROR,
						errorString);
			}
		} else {
			try {
				errorString = response.getString("message");
			} catch (JSONException e1) {
				/* Do nothing */
			}
			if (loadAdAnalytics != null) {
				loadAdAnalytics.sendLoadAdFailEvent(Analytics.STATE_LOADAD_SERVER_ERROR,
						errorString);
			}
		}
		
		if (errorString.equals("fail to request vm")) {
			notifyError(ad_id, AdplayErrorCode.ERR_NO_VM);
		} else if (errorString.equals("this ad is expired")
				|| errorString.equals("Sig-v1 auth failed: invalid signature. refuse to generate trial")
				|| errorString.equals("Sig-v1 auth failed: invalid user id. refuse to generate trial")
				|| errorString.equals("you do not have this ad")) {
			notifyError(ad_id, AdplayErrorCode.ERR_BAD_REQUEST);
		} else {
			notifyError(ad_id, AdplayErrorCode.ERR_SERVER_ERROR);
		}
		// A load that fails while a show is running leaves state at SHOW; otherwise it returns to
		// IDLE so loadAd can be called again.
		if (getState() != STATE_SHOW) resetInitState();
    }
    
    /**
     * Handles failures whose body is a plain string, and replies without the icon or background.
     * These always map to ERR_SERVER_ERROR.
     */
    private void onAdQueryFailed (String error, String ad_id) {
    	AdLog.e(LOG_TAG, "onAdQueryFailure: "
				+ ad_id + "," + error);
    	
    	if (loadAdAnalytics != null) {
			loadAdAnalytics.sendLoadAdFailEvent(Analytics.STATE_LOADAD_SERVER_ERROR, error);
		}
		notifyError(ad_id, AdplayErrorCode.ERR_SERVER_ERROR);
		// Same SHOW guard as in onAdQueryFailure.
		if (getState() != STATE_SHOW) resetInitState();
    }
    
    /**
     * Synchronized with onAdListReady, so the checks and flag updates see a consistent
     * listRunning. If an internal load arrives while one is running, the old request and resource
     * loader are cancelled and a new one starts. An external load during an external one is
     * refused. An external load during an internal one starts nothing; it flips listExternalInvoke
     * so the running request reports to the listener. For example, init starts a list, the app
     * calls loadAdList(true) before the reply, and onAdListReady then calls onAdplayAdListReady.
     */
    private synchronized void queryList(boolean isExternalInvoke, final Analytics analytics) {
    	AdLog.d(LOG_TAG, "queryListAPI: isExternalInvoke = " + isExternalInvoke +
    			", mLoadListRunning = " + listRunning + ", mLoadListExternalInvoke = " + listExternalInvoke);
    	if (listRunning && !isExternalInvoke) {
    		AdplayListClient.cancelAllRequests();
    		this.resourceManager.releaseResourceLoader();
    	} else if (listRunning && isExternalInvoke && listExternalInvoke) {
    		analytics.sendLoadListFailEvent(Analytics.STATE_LOADLIST_UNDER_LOADING, null);
    		notifyError("loadAdList", AdplayErrorCode.ERR_UNDER_LOADING);
    		return;
    	} else if (listRunning && isExternalInvoke && !listExternalInvoke) {
    		analytics.sendLoadListFailEvent(Analytics.STATE_LOADLIST_UNDER_INIT_LOADING, null);
    		if (loadListAnalytics != null) {
    			loadListAnalytics.sendStateEvent(Analytics.STATE_LOADLIST_SHOULD_CALLBACK);
        	}
    		listExternalInvoke = true;
    		return;
    	}
    	
    	if (!isExternalInvoke) {
    		loadListAnalytics = analytics;
    	} else {
    		externalListAnalytics = analytics;
    	}
    	
    	// Both flags are set before the thread starts, so a concurrent call already sees a running
    	// list.
    	listRunning = true;
    	listExternalInvoke = isExternalInvoke;

    	analytics.sendStateEvent(Analytics.STATE_LOADLIST_REQUEST_LIST);
    	
    	new Thread(new AdListRequester(analytics)).start();
    }

    /**
     * The list array is handed to the ResourceManager, and its result is passed to the listener
     * only for app-requested loads. The analytics argument is the one from the starting request,
     * so a merged external call is logged under the init list analytics.
     */
    private synchronized void onAdListReady (JSONArray array, Analytics analytics) {
    	AdLog.d(LOG_TAG, "onAdListReady");
    	String list[] = resourceManager.setupLatestAdList(array, false);
		if (listener != null && listExternalInvoke) {
			listener.onAdplayAdListReady(list);
		}
		
		analytics.sendStateEvent(Analytics.STATE_LOADLIST_READY);
		// Cleared last, after the listener has been called.
		listRunning = false;
    }
    
    /**
     * Analytics always gets the failure, but the listener hears it only for app-requested loads.
     * Unlike the ad paths, "fail to request vm" maps to ERR_SERVER_ERROR here.
     */
    private void onLoadListFailure(JSONObject error, Analytics analytics) {
    	listRunning = false;
    	
    	String errorString = "null-response";
		
		if (error == null) {
			analytics.sendLoadListFailEvent(Analytics.STATE_LOADLIST_SERVER_ERROR, errorString);
		} else {
			try {
				errorString = error.getString("message");
			} catch (JSONException e1) {
				/* Do nothing */
			}
			analytics.sendLoadListFailEvent(Analytics.STATE_LOADLIST_SERVER_ERROR, errorString);
		}
		
		if (listExternalInvoke) {
			if (errorString.equals("this ad is expired") ||
					errorString.equals("Sig-v1 auth failed: invalid signature. refuse to generate trial") ||
					errorString.equals("Sig-v1 auth failed: invalid user id. refuse to generate trial") ||
					errorString.equals("you do not have this ad")) {
				notifyError("loadAdList", AdplayErrorCode.ERR_BAD_REQUEST);
			} else {
				notifyError("loadAdList", AdplayErrorCode.ERR_SERVER_ERROR);
			}
		}
	}
    
	/**
	 * Both analytics and the listener hear a plain-string failure only when the app requested the
	 * list.
	 */
	private void onLoadListError(String error, Analytics analytics) {
		listRunning = false;
		
		if (listExternalInvoke) {
			analytics.sendLoadListFailEvent(Analytics.STATE_LOADLIST_SERVER_ERROR, error);
			notifyError("loadAdList", AdplayErrorCode.ERR_SERVER_ERROR);
		}
	}
	
	public String getSavedGoogleAdId() {
		return googleAdId;
    }
   
    /**
     * A null language is ignored and the previous preference kept. The value only takes effect at
     * the next onAdReceived.
     */
    public void setLanguage(String lang) {
		if (lang == null) {
			AdLog.e(LOG_TAG, "setLanguage null input");
		} else {
			this.preferredLanguage = lang;
		}
	}
    
    public String getAdId() {
    	return adId;
	}
	
	public String getLanguage() {
    	return resolvedLanguage;
	}
	
	public void setListener(AdplayListener listener) {
    	this.listener = listener;
	}
	
	/**
	 * Reports the error against the current adId and returns state to IDLE, releasing the show and
	 * load analytics.
	 */
	public void errorAd(AdplayErrorCode code) {
		notifyError(adId, code);
    	resetInitState();
	}
	
	/**
	 * Maps Constants close types to AdplayCloseCode. An unknown type only logs and gives no
	 * callback. State is reset in every case, even when no listener is set.
	 */
	public void closeAd(int type, int time_used_millis) {
		if (listener != null) {
			if (type == Constants.CLOSE_TYPE_TOSTORE) {
        		listener.onAdplayClosed(adId, AdplayCloseCode.CLOSE_TOSTORE, time_used_millis);
        	} else if (type == Constants.CLOSE_TYPE_UNKNOWN) {
        		listener.onAdplayClosed(adId, AdplayCloseCode.CLOSE_SYSTEM_LEAVE, time_used_millis);
        	} else if (type == Constants.CLOSE_TYPE_BACKKEY) {
        		listener.onAdplayClosed(adId, AdplayCloseCode.CLOSE_SYSTEM_BACKKEY, time_used_millis);
        	} else if (type == Constants.CLOSE_TYPE_BUTTON) {
        		listener.onAdplayClosed(adId, AdplayCloseCode.CLOSE_BUTTON, time_used_millis);
        	} else if (type == Constants.CLOSE_TYPE_TRIAL_END) {
        		listener.onAdplayClosed(adId, AdplayCloseCode.CLOSE_TRIAL_END, time_used_millis);
        	} else {
        		AdLog.e(LOG_TAG, "Should not enter here: close type = " + type);
        	}
    	}
		resetInitState();
	}
	
	public void shownAd() {
    	if (listener != null) {
        	listener.onAdplayShown(adId);
        }
	}
	
	public void finishAd() {
    	if (listener != null) {
        	listener.onAdplayFinished(adId);
        }
	}
	
	public void ADNIntroClicked() {
		if (listener != null) {
        	listener.onAdplayIntroStartBtnClicked();
        }
	}
	
	public void setUiFlowClassName(String class_name) {
		uiFlowClassName = class_name;
	}
	
	public String getUiFlowClassName() {
		return uiFlowClassName;
	}
	
	public AdplayResponse getAdResponse() {
    	return adResponse;
	}
	
	public boolean isEngineeringMode() {
		return engineeringMode;
	}
	public boolean isMockMode() {
		return mockMode;
	}
	
	public ResourceManager getResourceManager() {
		return resourceManager;
	}
	
	public Analytics getAnalytics () {
		return showAnalytics;
	}
	
	public WordingData getWordingData() {
		return wordingData;
	}
	
	private int getState() {
		return state;
	}
	
	private void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Runs on the request's callback thread. A null or invalid response ends the show with
	 * ERR_SERVER_ERROR. Otherwise the language is resolved, showAnalytics is tagged with the ad's
	 * apk, campaign and time limit, and the activity starts. state stays SHOW until closeAd or
	 * errorAd.
	 */
	private void onAdReceived() {
    	if (adResponse == null) {
    		AdLog.e(LOG_TAG, "onAdReceived: null response");
    		showAnalytics.sendShowFailEvent(Analytics.STATE_SHOW_SERVER_ERROR, "null-response");
    		notifyError(adId, AdplayErrorCode.ERR_SERVER_ERROR);
        	resetInitState();
    		return;
    	} else if (!adResponse.isValid()) {
    		AdLog.e(LOG_TAG, "onAdReceived: invalid mResponse. ");
    		showAnalytics.sendShowFailEvent(Analytics.STATE_SHOW_SERVER_ERROR, "invalid-response");
    		notifyError(adId, AdplayErrorCode.ERR_SERVER_ERROR);
        	resetInitState();
    		return;
    	}

    	showAnalytics.sendStateEvent(Analytics.STATE_SHOW_AD_RESPONSE);
    	
    	resolvedLanguage = resolveLanguage(preferredLanguage, adResponse.getLang());
    	
    	showAnalytics.setApkId(adResponse.getApkId());
    	showAnalytics.setCampaignId(adResponse.getCampaignId());
    	showAnalytics.setTrialMaxTime(adResponse.getTimeLimit());
        
        startAdActivity();
    }
	
	/**
	 * Called from handleMessage with the failed resource URL as the error text. It keeps SHOW for
	 * the same reason as onAdQueryFailure.
	 */
	private void onAdFailed (AdplayErrorCode code, String ad_id, String error) {
		AdLog.d(LOG_TAG, "onAdFailed: " + ad_id);
		
		if (loadAdAnalytics != null) {
			loadAdAnalytics.sendLoadAdFailEvent(Analytics.STATE_LOADAD_RESOURCE_FAILED, error);
		}
		notifyError(ad_id, code);
		if (getState() != STATE_SHOW) resetInitState();
	}
	
	/**
	 * A show that is already running keeps its SHOW state, but the listener is told the ad is
	 * ready in either case.
	 */
	private void onAdReady(String ad_id) {
    	AdLog.d(LOG_TAG, "onAdReady");
    	if (loadAdAnalytics != null) {
			loadAdAnalytics.sendStateEvent(Analytics.STATE_LOADAD_COMPLETE);
    	}
    	if (getState() != STATE_SHOW) setState(STATE_LOADED);
    	if (listener != null) {
        	listener.onAdplayReady(ad_id);
    	}
	}
	
	/**
	 * This is the gate that releaseInitState closes by nulling the uid and key.
	 */
	private boolean isInitialized() {
    	return context != null && appUid != null && appKey != null;
	}
	
	private void notifyError(String ad_id, AdplayErrorCode code) {
    	if (listener != null) {
        	listener.onAdplayError(ad_id, code);
    	}
    }
	
	private Analytics createAnalytics(Context context, String app_id,
			String ad_id) {
    	return createAnalytics(context, app_id, ad_id, null);
    }
	
	/**
	 * setSessionId runs only for a non-null session id. The three-argument overload always passes
	 * null.
	 */
	private Analytics createAnalytics(Context context, String app_id,
			String ad_id, String session_id) {
    	Analytics analytics = new Analytics(context, app_id, null, ad_id, null, null);
    	if (session_id != null) analytics.setSessionId(session_id);
    	return analytics;
    }
    
    /**
     * Picks the app's preferred language if the wording file lists it, then the language from the
     * ad response, then the first listed entry. For example, a preference missing from the list
     * but a listed response language gives the response language. An empty support list makes
     * get(0) throw IndexOutOfBoundsException.
     */
    private String resolveLanguage(String language, String lang) {
    	String str_result;
    	
    	String str_lang = WordingData.transLanguage(language);
    	String str_lang_phone = WordingData.transLanguage(lang);
    	
    	ArrayList<String> support_list = WordingData.getSupportedLanguage(resourceManager.getFilePath("adplay_wording.json"));
    	AdLog.d(LOG_TAG, "support_list = " + support_list.toString());
    	if (str_lang == null ||
    			!WordingData.isSupportedLanguage(str_lang, support_list)) {
    		if (str_lang_phone == null ||
        			!WordingData.isSupportedLanguage(str_lang_phone, support_list)) {
    			str_result = support_list.get(0);
    		} else {
        		str_result = str_lang_phone;
        	}
    	} else {
    		str_result = str_lang;
    	}
    	
    	return str_result;
    }
    
    /**
     * The credentials are left in place, so the SDK stays initialised. Only state and the per-ad
     * analytics, which the handler thread releases, are cleared.
     */
    private void resetInitState() {
    	AdLog.d(LOG_TAG, "resetInitState");
    	setState(STATE_IDLE);
		handler.sendEmptyMessage(MSG_CLEAR_AN);
    }

	/**
	 * Runs on the handler thread. Unknown codes return false, so the Handler's own handleMessage
	 * runs; any exception is logged and the message counted as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		
    	try {
    		switch(msg.what) {
    		case MSG_CLEAR_ALL:
    			if (initAnalytics != null) {
        			initAnalytics.release();
        			initAnalytics = null;
        		}
    			ret = true;
        		break;
    		case MSG_CLEAR_AN:
    			if (showAnalytics != null) {
        			showAnalytics.release();
        			showAnalytics = null;
        		}
    			if (loadAdAnalytics != null) {
        			loadAdAnalytics.release();
        			loadAdAnalytics = null;
        		}
    			ret = true;
        		break;
    		case MSG_AD_LIST_COMPLETED:
    			AdLog.d(LOG_TAG, "MSG_AD_LIST_COMPLETED is received");
    			ret = true;
        		break;
    		case MSG_COMMON_RESOURCE_READY:
    			AdLog.d(LOG_TAG, "MSG_COMMON_RESOURCE_READY is received");
    			// If initAnalytics was already released, the next call throws and the catch logs
    			// it; the flag and wordingData set here remain. MSG_CLEAR_ALL is queued, so the
    			// release runs after this case finishes.
    			commonResourceReady = true;
        		wordingData = new WordingData(getResourceManager().getFilePath("adplay_wording.json"));
            	initAnalytics.sendStateEvent(Analytics.STATE_INIT_READY);
        		handler.sendEmptyMessage(MSG_CLEAR_ALL);
        		AdLog.i(LOG_TAG, "Initialized");
        		ret = true;
        		break;
    		case MSG_AD_RESOURCE_READY:
    			String adid = (String)msg.obj;
    			AdLog.d(LOG_TAG, "MSG_AD_RESOURCE_READY is received: " + adid);
    			onAdReady(adid);
    			ret = true;
        		break;
    		case MSG_COMMON_RESOURCE_ERROR:
    			// Only logged. commonResourceReady stays false, so show keeps returning -7.
    			AdLog.d(LOG_TAG, "MSG_COMMON_RESOURCE_ERROR is received");
    			ret = true;
        		break;
    		case MSG_AD_RESOURCE_ERROR:
    			
    			// The ResourceManager message carries a map whose "adid" key names the ad and
    			// whose "url" value becomes the reported error text.
    			HashMap<String, String> map = (HashMap<String, String>)msg.obj;
    			String ad_id = map.get("adid");
    			String error = map.get("url");
    			AdLog.d(LOG_TAG, "MSG_AD_RESOURCE_ERROR is received: " + ad_id);
    			onAdFailed(AdplayErrorCode.ERR_DOWNLOAD_ERROR, ad_id, error);
    			ret = true;
        		break;
        	default:
        		ret = false;
        		break;
            }
    	} catch (Exception e) {
    		AdLog.e(LOG_TAG, "handleMessage exception: " + e);
    		ret = true;
    	}
    	
    	return ret;
	}
	
	/**
	 * Holds the application context of the one it is given, and writes googleAdId from its own
	 * thread.
	 */
	private class GoogleAdIdFetcher implements Runnable {

		private Context appContext;
		
		public GoogleAdIdFetcher(Context appContext) {
			super();
			this.appContext = appContext.getApplicationContext();
		}

		@Override
		public void run() {
			googleAdId = Utils.getGoogleAdId(appContext);
			AdLog.d(LOG_TAG, "retrieveGoogleAdId = " + googleAdId);

			if (initAnalytics != null) {
				initAnalytics.setGoogleAdId(googleAdId);
			}
		}
	}
    
    /**
     * Captures the ad id at construction, so each callback reports the ad this query was for. The
     * three callbacks go to onAdQueryReady, onAdQueryFailure and onAdQueryFailed.
     */
    private class AdQueryRequester implements Runnable {
    	private String adId = null;
    	
    	public AdQueryRequester (String adId) {
    		this.adId = adId;
    	}
    	
    	public void run() {
    		AdLog.d(LOG_TAG, "AdplayListClient queryAdAPI");
    		AdplayListClient.requestAd(mockMode, context, appUid,
    				appKey, adId, uniqueId, new JsonHttpResponseHandler() {
    			
    			@Override
    			public void onSuccess(int status_code, Header[] headers,
    					JSONObject response) {
    				AdLog.d(LOG_TAG, "queryAdAPI onSuccess: "
    						+ status_code + ": " + response);
    				onAdQueryReady(response, adId);
    			}
    			
    			@Override
    			public void onFailure(int status_code, Header[] headers,
    					Throwable e,
    					JSONObject error_response) {
    				AdLog.e(LOG_TAG, "queryAdAPI onFailure: "
    						+ status_code + ": " + error_response);
    				onAdQueryFailure(error_response, adId);
    			};
    			
    			@Override
    			public void onFailure(int status_code, Header[] headers,
    					String errorResponse, Throwable e) {
    				AdLog.e(LOG_TAG, "queryAdAPI onFailure: "
    						+ status_code + ": " + errorResponse);
    				onAdQueryFailed(errorResponse, adId);
    			};
    		});
    	}
    }
    
    /**
     * Carries the Analytics of the request that started it, so every callback logs against that
     * request even after newer list calls have replaced the list analytics fields.
     */
    private class AdListRequester implements Runnable {

		private Analytics analytics;
		
    	AdListRequester(Analytics analytics) {
    		this.analytics = analytics;
    	}
    	
    	public void run() {
    		AdLog.d(LOG_TAG, "AdplayListClient requestList");
    		AdplayListClient.requestList(mockMode, context, appUid, appKey, uniqueId, new JsonHttpResponseHandler() {
    			
    			@Override
    			public void onSuccess(int status_code, Header[] headers,
    					JSONArray response) {
    				AdLog.d(LOG_TAG, "queryListAPI onSuccess: "
    						+ status_code + ": " + response);
    				onAdListReady(response, analytics);
    			}
    			
    			@Override
    			public void onFailure(int status_code, Header[] headers,
    					Throwable e,
    					JSONObject error_response) {
    				AdLog.e(LOG_TAG, "queryListAPI onFailure: "
    						+ status_code + ": " + error_response);
    				onLoadListFailure(error_response, analytics);
    			};
    			
    			@Override
    			public void onFailure(int status_code, Header[] headers,
    					String errorResponse, Throwable e) {
    				AdLog.e(LOG_TAG, "queryListAPI onFailure: "
    						+ status_code + ": " + errorResponse);
    				onLoadListError(errorResponse, analytics);
    			};
    		});
    	}
    }
}
