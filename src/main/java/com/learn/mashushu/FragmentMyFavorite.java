/*
 * Lists the favorite videos. It reads the cached category map stored under "GET_VIDEO", takes the
 * GlobalParams.PAGER_HOTS category and keeps each video whose youtubeIDString LikeShareHelper
 * reports as a stored favorite. onAttach keeps the host as PageMain, and onViewCreated runs
 * initView to wire the XListView. onResume runs initData, which builds a fresh VideoListAdapter
 * each time. The same reload runs when updateHandler gets a message and after the delayed list
 * callbacks, while scrolling tells PageMain whether to show full screen.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.XListView;
import com.XListView.IXListViewListener;
import com.learn.mashushu.Utility.BaseFragment;
import com.learn.mashushu.Utility.LikeShareHelper;
import com.learn.mashushu.Utility.VideoListAdapter;
import com.learn.mashushu.Utility.WebServiceDO.VideoCategory;
import com.learn.mashushu.Utility.WebServiceDO.VideoDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FragmentMyFavorite extends BaseFragment {
	private PageMain mPageMain;
	private XListView xlv;
	private int mLastScrollPos;
	private int mListColor; 
	
	/**
	 * Given to the adapter in initData. Every message, whatever its what value, rebuilds the
	 * filtered list from the current favorite state and closes the header and footer indicators.
	 */
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			initData();
			onLoaded();
		}
	};
	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_hot,null);
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that is not a PageMain throws ClassCastException here, and the scroll
		// listener relies on this field.
		mPageMain = (PageMain) activity;
	}
	
	@Override
	public void onResume() {
		// mListColor may hold a color that setListViewHeaderColor stored before the view existed,
		// so it is applied here once xlv is set.
		xlv.setHeaderColor(mListColor);
		initData();
		super.onResume();
	}
	
	public void setListViewHeaderColor(int Color) {
		mListColor = Color;
		if(xlv != null) {
			xlv.setHeaderColor(Color);
		}
	}

	
	@Override
	public void initView() {
 		xlv = (XListView) getView().findViewById(R.id.xListView);
 		xlv.setBackgroundColor(Color.parseColor("#FFDA006B"));
 		xlv.setPullLoadEnable(false);
 		xlv.setPullRefreshEnable(false);
 		xlv.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				// mHandler is created at the end of initView, after this listener is installed, so
				// it is set by the time a callback runs. The reload happens 2000 ms after the
				// gesture.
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
 		
 		xlv.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int currentFirstVisPos = view.getFirstVisiblePosition();
				
				// Compares with the previous callback. If the last position was 3 and it is now 5,
				// this asks for full screen; from 5 to 2 it leaves full screen; an unchanged
				// position does nothing. mLastScrollPos starts at 0.
				if (mLastScrollPos != currentFirstVisPos) {
					if (currentFirstVisPos > mLastScrollPos) {	// 向上捲
						mPageMain.showFullScreen(true);
					} 
					
					if (currentFirstVisPos < mLastScrollPos) {	// 向下捲
						mPageMain.showFullScreen(false);
					}
				}
				
				mLastScrollPos = currentFirstVisPos;
			}
		});
 		
 		mHandler = new Handler();
	}

	private void onLoaded() {
		xlv.stopRefresh();
		xlv.stopLoadMore();
		xlv.setRefreshTime("剛剛");
	}
	
	public void initData() {
		// Before initView has run, or when the map, the category or its list is missing, the
		// method leaves the list as it is.
		if(xlv != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, VideoCategory> hmFreeVideCategory = (HashMap<String, VideoCategory>) GlobalParams.hmTempWSDO.get("GET_VIDEO");
			if(hmFreeVideCategory != null) {
				VideoCategory wsdoCategory = hmFreeVideCategory.get(GlobalParams.PAGER_HOTS);
				LikeShareHelper lsh = new LikeShareHelper(getActivity());
				if(wsdoCategory != null && wsdoCategory.lstFreeVideoDO != null) {
					// Keep only the videos marked as favorite
					List<VideoDO> lstFreeVideoDO = new ArrayList<VideoDO>();
					// For example, ten hot videos of which two IDs are stored as favorites give an
					// adapter with two rows.
					for(VideoDO fvdo : wsdoCategory.lstFreeVideoDO) {
						if(lsh.isFavoriteDataStored(fvdo.youtubeIDString)) {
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
