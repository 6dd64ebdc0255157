/*
 * Shows the hot-video list cached in GlobalParams.hmTempWSDO under "GET_VIDEO" inside a VM5 native
 * ad adapter, and on some view creations loads and shows a VM5 interstitial video. onViewCreated
 * wires the XListView in initView before initData reads the cached category, so initData needs xlv
 * set and returns false while it is not. Pull-to-refresh waits REFRESH_DELAY_MILLIS, rebuilds the
 * whole adapter from the same cache and then ends the list's refresh state. The fragment forwards
 * resume, pause and destroy to the current native adapter and reports scroll direction to the
 * hosting PageMain to toggle full screen.
 */
package com.learn.mashushu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.XListView;
import com.learn.mashushu.Utility.BaseFragment;
import com.learn.mashushu.Utility.VideoListAdapter;
import com.learn.mashushu.Utility.WebServiceDO;
import com.vm5.adnsdk.AdObject;
import com.vm5.adnsdk.ErrorMessage;
import com.vm5.adnsdk.NativeVideoViewBinder;
import com.vm5.adnsdk.VM5Interstitial;
import com.vm5.adnsdk.VM5InterstitialType;
import com.vm5.adnsdk.VM5Listener;
import com.vm5.adnsdk.VM5NativeAdAdapter;
import com.vm5.adnsdk.VM5NativeVideoAdRenderer;
import com.vm5.adnsdk.VM5ViewType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class FragmentHot extends BaseFragment {
	private static final String TAG_VM5NATIVEAD = "VM5NativeAd";
	private static final int REFRESH_DELAY_MILLIS = 2000;
	private XListView xlv;
	/**
	 * Header color kept so it can be applied once the list exists: setListViewHeaderColor may run
	 * before the view is created, and onResume reapplies it.
	 */
	private int mListColor;
	/**
	 * First visible position seen by the previous onScroll call; it starts at 0, so the first move
	 * away from the top counts as scrolling down.
	 */
	private int mLastScrollPos;
	/**
	 * Current native ad wrapper around the list adapter; replaced on each initData that finds
	 * data, with the old one destroyed first, and null after onDestroy.
	 */
	private VM5NativeAdAdapter mNativeAdapter;
	/**
	 * Hosting activity, cast in onAttach; attaching to any activity that is not a PageMain throws
	 * ClassCastException there.
	 */
	private PageMain mPageMain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_hot, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
		// The video reply may have come before this view: the list is built from it then.
		initData();
		if (canShowInterstital()) {
			showInterstitial();
		}
	}

	/**
	 * Decides with one draw: nextInt(100) gives 0 to 99 and the test is inclusive, so percent 10
	 * accepts 11 of the 100 values and percent 0 accepts only the value 0.
	 */
	private boolean getRandPercent(int percent) {

		// simulate the display frequency
		Random r = new Random();
		int randPercent = r.nextInt(100);
		Log.e(TAG_VM5NATIVEAD, "random percent: " + randPercent);
		if (randPercent <= percent) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each call draws anew, so the interstitial is attempted on about 11 in 100 view creations.
	 */
	private boolean canShowInterstital() {
		return getRandPercent(10);
	}

	/**
	 * Starts an asynchronous load; the ad is shown only from onAdLoaded, so if loading fails
	 * nothing appears and onError just logs.
	 */
	private void showInterstitial() {
		final VM5Interstitial adVideoView =
				new VM5Interstitial(getActivity(), "placement(interstitial_video)", VM5InterstitialType.INTERSTITIAL_VIDEO);
		adVideoView.setAdListener(new VM5Listener() {
			@Override
			public void onAdLoaded(AdObject obj) {
				Log.d(TAG_VM5NATIVEAD, "onAdLoaded(" + obj + ")");
				adVideoView.showAd();
			}

			@Override
			public void onError(ErrorMessage err) {
				Log.d(TAG_VM5NATIVEAD, "onError : " + err + ")");
			}

			@Override
			public void onAdClicked() {
				Log.d(TAG_VM5NATIVEAD, "onAdClicked!");
			}

			@Override
			public void onAdFinished() {
				Log.d(TAG_VM5NATIVEAD, "onAdFinished.");
			}

			@Override
			public void onAdReleased() {
				Log.d(TAG_VM5NATIVEAD, "onAdReleased.");
			}
		});
		adVideoView.loadAd();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mPageMain = (PageMain) activity;
	}

	@Override
	public void onResume() {
		xlv.setHeaderColor(mListColor);
		if (mNativeAdapter != null) {
			mNativeAdapter.onResume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (mNativeAdapter != null) {
			mNativeAdapter.onDestroy();
		}
		mNativeAdapter = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (mNativeAdapter != null) {
			mNativeAdapter.onPause();
		}
		super.onPause();
	}

	public void setListViewHeaderColor(int Color) {

		mListColor = Color;
		if (xlv != null) {
			xlv.setHeaderColor(Color);
		}
	}

	@Override
	public void initView() {
		// getView() returns the inflated layout only after onCreateView, so this must run from
		// onViewCreated or later.
		xlv = (XListView) getView().findViewById(R.id.xListView);
		xlv.setPullLoadEnable(false);
		// Refresh and load-more behave the same: after the delay they rebuild the list from the
		// cached reply, making no new request here, and end the list's loading state. Load-more is
		// disabled just above, so normally only refresh fires.
		xlv.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initData();

						onLoaded();
					}
				}, REFRESH_DELAY_MILLIS);
			}

			@Override
			public void onLoadMore() {

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initData();

						onLoaded();
					}
				}, REFRESH_DELAY_MILLIS);
			}
		});

		// mHandler is read only inside the listener callbacks, which fire after initView returns,
		// so creating it after registering the listener is enough.
		mHandler = new Handler();
	}

	private void onLoaded() {
		xlv.stopRefresh();
		xlv.stopLoadMore();

		// The refresh time shown is a fixed text meaning just now, not a clock time.
		xlv.setRefreshTime("剛剛");
	}

	/**
	 * Returns a new list holding the same VideoDO elements in the same order, so the adapter does
	 * not keep the cached list object itself.
	 */
	private List<WebServiceDO.VideoDO> buildAd(List<WebServiceDO.VideoDO> lstVDO) {
		List<WebServiceDO.VideoDO> lstNewVDO = new ArrayList<WebServiceDO.VideoDO>();
		WebServiceDO.VideoDO vdo = new WebServiceDO().new VideoDO();
		vdo.category = GlobalParams.VIDEO_CATEGORY_TYPE_ST;
		vdo.isAd = false;
		for (int i = 0; i < lstVDO.size(); i++) {
			lstNewVDO.add(lstVDO.get(i));
		}
		return lstNewVDO;
	}

	/**
	 * Returns false only when the list view is not yet created; when the cache lacks the
	 * "GET_VIDEO" map, the PAGER_HOTS category or its video list, it returns true and leaves the
	 * current adapter in place.
	 */
	public boolean initData() {
		boolean rt = true;

		if (xlv == null) {
			rt = false;
		} else {
			HashMap<String, WebServiceDO.VideoCategory> hmFreeVideCategory =
					(HashMap<String, WebServiceDO.VideoCategory>) GlobalParams.hmTempWSDO.get("GET_VIDEO");
			if (hmFreeVideCategory != null) {
				WebServiceDO.VideoCategory wsdoCategory = hmFreeVideCategory.get(GlobalParams.PAGER_HOTS);
				if (wsdoCategory != null) {
					if (wsdoCategory.lstFreeVideoDO != null) {

						VideoListAdapter vla = new VideoListAdapter(getActivity(), buildAd(wsdoCategory.lstFreeVideoDO));
						vla.isShowShare = true;

						NativeVideoViewBinder nativeBinder = new NativeVideoViewBinder.Builder(R.layout.layout_video_native_ad)
								.loadingId(R.id.vm5_ivImage)
								.iconImageId(R.id.vm5_ivVideoIcon)
								.titleId(R.id.vm5_tvVideoTitle)
								.videoPlayerId(R.id.native_video_layout)
								.callToActionId(R.id.native_cta)
								.build();

						VM5NativeVideoAdRenderer nativeRender = new VM5NativeVideoAdRenderer(nativeBinder);
						// The adapter being replaced is destroyed first, so each refresh releases
						// the previous wrapper before a new one takes the list.
						if (mNativeAdapter != null) {
							mNativeAdapter.onDestroy();
						}
						mNativeAdapter = new VM5NativeAdAdapter(getActivity(), xlv, vla, "placement(list)");
						mNativeAdapter.setAdRenderer(nativeRender, VM5ViewType.CARD_VIDEO);
						mNativeAdapter.setFrequency(1, 5);
						mNativeAdapter.setAdListener(new VM5Listener() {

							@Override
							public void onError(ErrorMessage err) {
								Log.d(TAG_VM5NATIVEAD, err.toString());
							}

							@Override
							public void onAdLoaded(AdObject obj) {
								Log.d(TAG_VM5NATIVEAD, "onAdLoaded!");
							}

							@Override
							public void onAdClicked() {
								Log.d(TAG_VM5NATIVEAD, "onAdClicked!");
							}

							@Override
							public void onAdFinished() {
								Log.d(TAG_VM5NATIVEAD, "onAdFinished.");
							}

							@Override
							public void onAdReleased() {
								Log.d(TAG_VM5NATIVEAD, "onAdReleased.");
							}
						});
						// The list is given the wrapper, which takes vla as its content source,
						// not vla directly.
						xlv.setAdapter(mNativeAdapter);
						// Only a change of first visible position matters: with last 3, a new 5
						// asks PageMain for full screen, a new 2 asks it to leave full screen, and
						// an unchanged position does nothing. The position is saved on every call
						// for the next comparison.
						mNativeAdapter.setOnScrollListener(new AbsListView.OnScrollListener() {

							@Override
							public void onScrollStateChanged(AbsListView view, int scrollState) {

							}

							@Override
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

								int currentFirstVisPos = view.getFirstVisiblePosition();
								if (mLastScrollPos != currentFirstVisPos) {
									if (currentFirstVisPos > mLastScrollPos) {
										// listview scroll down
										mPageMain.showFullScreen(true);
									}
									if (currentFirstVisPos < mLastScrollPos) {
										// listview scroll up
										mPageMain.showFullScreen(false);
									}
								}
								mLastScrollPos = currentFirstVisPos;
							}
						});
					}

				}
			}

		}

		return rt;
	}

}
