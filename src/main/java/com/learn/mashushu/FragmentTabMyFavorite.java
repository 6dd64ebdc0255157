/*
 * Lists the favorited videos from a cached video category, inside a PageAboutMe activity. initData
 * reads the cached map stored under "GET_VIDEO" and takes the PAGER_HOTS category. It keeps only
 * the entries that LikeShareHelper reports as stored favorites, then installs a shared
 * VideoListAdapter. This runs on every onResume, so the list reflects favorites changed elsewhere,
 * and any message sent to updateHandler also rebuilds the list.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.XListView;
import com.learn.mashushu.Utility.BaseFragment;
import com.learn.mashushu.Utility.LikeShareHelper;
import com.learn.mashushu.Utility.VideoListAdapter;
import com.learn.mashushu.Utility.WebServiceDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FragmentTabMyFavorite extends BaseFragment{
	private String tabTitle;
	private XListView xlv;
	private PageAboutMe mPageAboutMe;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_data, container, false);
	}
	
	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}
	
	@Override
	public void onResume() {
		// Called before super.onResume; xlv already exists because initView ran in onViewCreated.
		initData();
		super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mPageAboutMe = (PageAboutMe) activity;
		tabTitle = mPageAboutMe.getTitleData();
	}

	@Override
	public void initView() {
		Log.i("initView", "tabTitle = "+tabTitle);
		xlv = (XListView)getView().findViewById(R.id.xListView);
		xlv.setHeaderColor(Color.TRANSPARENT);
		xlv.setBackgroundColor(Color.TRANSPARENT);
		xlv.setPullLoadEnable(false);
		// Both pull actions are turned off, so the list changes only through onResume and
		// updateHandler.
		xlv.setPullRefreshEnable(false);
    	xlv.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initData();
						onLoaded();
					}
				}, 2000);
			}
			
			@Override
			public void onLoadMore() {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initData();
						onLoaded();
					}
				}, 2000);
			}
		});
		mHandler = new Handler();
	}
	
	private void onLoaded() {
		xlv.stopRefresh();
		xlv.stopLoadMore();
		xlv.setRefreshTime("剛剛");
	}
	
	/**
	 * Handed to the adapter; whatever message arrives, it rebuilds the filtered list and resets
	 * the pull indicators.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			initData();
			onLoaded();
		}
	};

	public void initData() {
		// Guards calls made before onViewCreated has found the list view.
		if (xlv != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, WebServiceDO.VideoCategory> hmFreeVideCategory = (HashMap<String, WebServiceDO.VideoCategory>) GlobalParams.hmTempWSDO.get("GET_VIDEO");
			if (hmFreeVideCategory != null) {
				WebServiceDO.VideoCategory wsdoCategory = hmFreeVideCategory.get(GlobalParams.PAGER_HOTS);
				LikeShareHelper lsh = new LikeShareHelper(getActivity());
				if (wsdoCategory != null && wsdoCategory.lstFreeVideoDO != null) {
					// Builds a new list instead of editing the cached one: 10 cached videos with 3
					// favorites give a 3-item list, while the cache keeps all 10.
					List<WebServiceDO.VideoDO> lstFreeVideoDO = new ArrayList<>();
					for (WebServiceDO.VideoDO fvdo : wsdoCategory.lstFreeVideoDO) {
						if (lsh.isFavoriteDataStored(fvdo.youtubeIDString)) {
							lstFreeVideoDO.add(fvdo);
						}
					}

					VideoListAdapter vla = new VideoListAdapter(getActivity(), lstFreeVideoDO, updateHandler);
					vla.isShowShare = true;
					vla.isFavorite = true;
					xlv.setAdapter(vla);
				}
			}
		}
	}
}
