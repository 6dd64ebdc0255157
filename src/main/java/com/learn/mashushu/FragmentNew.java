/*
 * Shows every video of the GlobalParams.PAGER_NEWS category from the cached "GET_VIDEO" map in an
 * XListView with load-more enabled. onViewCreated wires the list through initView. initData runs
 * on each onResume and 2000 ms after a refresh or load-more gesture, and replaces the adapter with
 * a new VideoListAdapter over the category's list. Scrolling toward later rows asks the PageMain
 * host for full screen, and scrolling back asks it to leave.
 */
package com.learn.mashushu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.XListView;
import com.XListView.IXListViewListener;
import com.learn.mashushu.Utility.BaseFragment;
import com.learn.mashushu.Utility.VideoListAdapter;
import com.learn.mashushu.Utility.WebServiceDO.VideoCategory;

import java.util.HashMap;

public class FragmentNew extends BaseFragment {
	private PageMain mPageMain;
	private XListView xlv;
	private int mLastScrollPos;
	private int mListColor; 
	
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
		mPageMain = (PageMain) activity;
	}
	
	@Override
	public void onResume() {
		// Applies a color that setListViewHeaderColor may have stored in mListColor before
		// initView created xlv.
		xlv.setHeaderColor(mListColor);
		initData();
		super.onResume();
	}
	
	/**
	 * Callable before the view exists: the color is kept in mListColor and applied in onResume.
	 */
	public void setListViewHeaderColor(int Color) {
		mListColor = Color;
		if(xlv != null) {
			xlv.setHeaderColor(Color);
		}
	}

	
	@Override
	public void initView() {
 		xlv = (XListView) getView().findViewById(R.id.xListView);
 		xlv.setPullLoadEnable(true);
 		xlv.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				// Both gestures reload the same whole category list, so load-more adds no rows.
				// mHandler is assigned at the end of initView.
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
				
				// If the first visible row goes from 4 to 6, this calls showFullScreen(true); from
				// 6 to 4, it calls showFullScreen(false). mLastScrollPos starts at 0.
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
		if(xlv != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, VideoCategory> hmFreeVideCategory = (HashMap<String, VideoCategory>) GlobalParams.hmTempWSDO.get("GET_VIDEO");
			if(hmFreeVideCategory != null) {
				VideoCategory wsdoCategory = hmFreeVideCategory.get(GlobalParams.PAGER_NEWS);
				// Nothing changes when the view has not been created yet or when the map, category
				// or list is absent.
				if(wsdoCategory != null && wsdoCategory.lstFreeVideoDO != null) {
					VideoListAdapter vla = new VideoListAdapter(getActivity(), wsdoCategory.lstFreeVideoDO);
					vla.isShowShare = true;
					xlv.setAdapter(vla);
				}
			}
		}
	}
}
