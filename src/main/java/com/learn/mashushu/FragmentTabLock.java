/*
 * Shows a pull-to-refresh list of videos fetched from a web service for one email address, inside
 * a PageAboutMe activity. onAttach captures the host and onViewCreated wires up the list. The list
 * stays empty until initData supplies an email. The request result arrives on
 * handlerGetBuyLockVideo, which builds the adapter and reports the video count back to the host.
 * updateData repeats the request with the stored email after a pull refresh or load-more, and each
 * row opens PagePlay with that video's details.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.XListView;
import com.garsalix.Utility.ViewAdjuster;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.learn.mashushu.Utility.BaseFragment;
import com.learn.mashushu.Utility.WebServiceDO;
import com.learn.mashushu.Utility.WebServiceFunc;

import java.util.List;

public class FragmentTabLock extends BaseFragment{
	private String tabTitle;
	/**
	 * Kept so onResume can reattach the last loaded result without fetching again.
	 */
	private VideoListAdapter vla;
	
	private XListView xlv;
	private PageAboutMe mPageAboutMe;
	private String mEmail;
	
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
		super.onResume();
		// Null until the first web response has been handled, so nothing is attached before then.
		if(vla != null){
			xlv.setAdapter(vla);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any other activity.
		mPageAboutMe = (PageAboutMe) activity;
		tabTitle = mPageAboutMe.getTitleData();
	}

	@Override
	public void initView() {
		Log.i("initView", "tabTitle = "+tabTitle);
		xlv = (XListView)getView().findViewById(R.id.xListView);
		xlv.setPullLoadEnable(false);
    	xlv.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// After 2000 ms this sends the new request and then stops the indicator at once;
				// the indicator does not wait for the response.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateData();
						onLoaded();
					}
				}, 2000);
			}
			
			@Override
			public void onLoadMore() {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						updateData();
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
	 * A null email leaves mEmail unchanged and sends no request; a non-null one is remembered for
	 * later updateData calls.
	 */
	public void initData(String email){
		if(email != null){
			mEmail = email;
			WebServiceFunc.getBuyLockVideo(getActivity(), handlerGetBuyLockVideo, email);
		}
	}
	
	public void updateData(){
		if(mEmail != null){
			WebServiceFunc.getBuyLockVideo(getActivity(), handlerGetBuyLockVideo, mEmail);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handlerGetBuyLockVideo = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			// msg.obj is expected to be a VideoCategory; a null result is ignored, so the previous
			// list stays on screen.
			WebServiceDO.VideoCategory wsdoDO = (WebServiceDO.VideoCategory)msg.obj;
			if(wsdoDO == null)
				return;
			
			WebServiceDO.VideoCategory wsdoCategory = (WebServiceDO.VideoCategory)msg.obj;
			if(wsdoCategory != null){
				vla = new VideoListAdapter(wsdoCategory.lstFreeVideoDO);
				xlv.setAdapter(vla);
				// Reports the number of rows to the host, e.g. a response with 7 videos passes 7.
				mPageAboutMe.updateStarVideo(wsdoCategory.lstFreeVideoDO.size());
			}
		};
	};
	
	private class VideoListAdapter extends BaseAdapter {
		private List<WebServiceDO.VideoDO> lstFVDO = null;
		public VideoListAdapter(List<WebServiceDO.VideoDO> lstFVDO) {
			this.lstFVDO = lstFVDO;
		}

		@Override
		public int getCount() {
			return lstFVDO.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final WebServiceDO.VideoDO fvdo = lstFVDO.get(position);
			VideoListHolder vlh = null;
			// A row is inflated only when the list has no view to recycle; a recycled row reuses
			// the holder stored in its tag.
			if(view == null){
				view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_video_lock_item, null);
				vlh = new VideoListHolder();
				vlh.ivImg = (ImageView)view.findViewById(R.id.ivImage);
				vlh.tvVideoTitle = (TextView)view.findViewById(R.id.tvVideoTitle);
				vlh.ivLock = (ImageView)view.findViewById(R.id.ivLock);
				
				// Scales the row's children from a 640x1136 layout to the real screen size, once
				// per inflated row, so recycled rows are not scaled twice.
				ViewAdjuster va = new ViewAdjuster(640, 1136, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
				va.resetViewChild(getActivity(), (RelativeLayout)view);
				
				view.setTag(vlh);
			}else
				vlh = (VideoListHolder) view.getTag();
			
			// Clears the old picture first so a recycled row doesn't show the previous item's
			// image while the new URL loads.
			vlh.ivImg.setImageBitmap(null);
			vlh.tvVideoTitle.setText(fvdo.titleString);
			UrlImageViewHelper.setUrlDrawable(vlh.ivImg, fvdo.imgURL);
			vlh.ivLock.setVisibility(View.GONE);
			
			// A new listener is set on every bind, so a click always uses the item now shown in
			// the row.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("VideoId", fvdo.youtubeIDString);
					bundle.putString("VideoType", fvdo.category);
					bundle.putString("VideoDesc", fvdo.descriptionString);
					bundle.putString("VideoTitle", fvdo.titleString);
					bundle.putBoolean("ShowShare", false);
					intent.putExtras(bundle);
					startActivity(intent.setClass(getActivity(), PagePlay.class));
				}
			});
			
			return view;
		}
	}
	
	private class VideoListHolder{
		public ImageView ivImg;
		public TextView tvVideoTitle;
		public ImageView ivLock;
	}
}
