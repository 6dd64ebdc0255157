/*
 * Shows the full ukulele video catalogue for purchase, inside a PageMain activity. initData parses
 * the bundled inAppList_ukulele.json and binds a BuyVideoListAdapter, passing it the
 * BillingProcessor, a file helper for the ukulele folder and mCallbackHandler. The host receives
 * that handler in onAttach and supplies the billing processor through initInBilling, after which
 * updateBilling reloads the list. The scroll direction is reported to the host so it can enter or
 * leave full screen.
 */
package com.learn.mashushu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;

import com.XListView;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.learn.mashushu.Utility.AssetsFileLoader;
import com.learn.mashushu.Utility.BaseFragment;
import com.learn.mashushu.Utility.BuyVideoListAdapter;
import com.learn.mashushu.Utility.StoreVideoFileHelper;
import com.learn.mashushu.Utility.VideoListAdapter;
import com.learn.mashushu.Utility.WebServiceDO;
import com.learn.mashushu.Utility.WebserviceParser;

import java.lang.ref.WeakReference;

public class FragmentUkelele extends BaseFragment{ 
	private PageMain mPageMain;
	private BillingProcessor mBillingProcessor;
	private CallbackHandler mCallbackHandler = new CallbackHandler(this);
	/**
	 * Stored so a color set before the view exists is still applied in onResume.
	 */
	private int mListColor;
	private XListView xlv;
	/**
	 * True from view creation until the first updateBilling call, which is the only time the
	 * loading dialog is shown.
	 */
	private boolean isCreate = false;

	private int[] freeVideoList = new int[] { 3, 4 };
	/**
	 * First visible row position from the previous scroll callback, compared against in onScroll.
	 */
	private int mLastScrollPos;
	private ProgressDialog mProgressDialog;

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The parent is null, so layout params from the container are not applied to the inflated
		// root.
		return inflater.inflate(R.layout.fragment_hot, null);
	}

	@Override	
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		 isCreate = true;
		 initView();
	}

	@Override
    public void onAttach(Activity activity){
       super.onAttach(activity);
       mPageMain = (PageMain)activity;
       mPageMain.setUkelelePurchasedHandler(mCallbackHandler);
    }         
	
	@Override
	public void onResume() {
		// xlv exists here because initView ran in onViewCreated.
		xlv.setHeaderColor(mListColor);
		initData();
		super.onResume();
	}
	
	public void setListViewHeaderColor(int Color){
		// Works before or after the view exists: the color is applied now if the list is there,
		// and again on each onResume.
		mListColor = Color;
		if(xlv != null)
			xlv.setHeaderColor(Color);
	}

	@Override
	public void initView() {
		xlv = (XListView)getView().findViewById(R.id.xListView);
		xlv.setPullLoadEnable(false);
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
    	// scrolling down enters full screen, scrolling up leaves it
    	xlv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // do nothing 	
            }
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: going from position 2 to 5 means scrolling down, so full screen turns
				// on; going from 5 to 4 turns it off; an unchanged position does nothing.
				int currentFirstVisPos = view.getFirstVisiblePosition();
				if(mLastScrollPos!= currentFirstVisPos){
					if(currentFirstVisPos > mLastScrollPos){
						mPageMain.showFullScreen(true);
					}
					if(currentFirstVisPos < mLastScrollPos){
						mPageMain.showFullScreen(false);
					}
		        }
				// Updated on every callback, so the next comparison uses the latest position.
				mLastScrollPos = currentFirstVisPos;
			}
        });
		mHandler = new Handler();
	}

	public void initInBilling(BillingProcessor bp) {
		mBillingProcessor = bp;
	}

	public void initData(){
		try {
			String strUkeleleData = new AssetsFileLoader().loadAssetJsonStringData(getActivity(), "inAppList_ukulele.json");
			WebServiceDO.VideoCategory wsdvcVideoCategory = new WebserviceParser().parserInAppVideo(strUkeleleData);
			if(wsdvcVideoCategory != null){
				StoreVideoFileHelper svfh = new StoreVideoFileHelper(getActivity(), GlobalParams.VIDEO_FOLDER_UKELELE);
				// Unlike the owned-video tab, every catalogue entry is listed here.
				BuyVideoListAdapter vla = new BuyVideoListAdapter(getActivity(), wsdvcVideoCategory.lstFreeVideoDO, freeVideoList, mBillingProcessor, svfh, mCallbackHandler, GlobalParams.VIDEO_CATEGORY_TYPE_ULELELE);
				xlv.setAdapter(vla);
				vla.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void onLoaded() {
		xlv.stopRefresh();
		xlv.stopLoadMore();
		xlv.setRefreshTime("剛剛");
	}

	/**
	 * Weak reference keeps queued messages from holding the fragment. what 1 only redraws the
	 * current rows, what 2 rebuilds the adapter, and other values are ignored.
	 */
	private static class CallbackHandler extends Handler {
		private final WeakReference<FragmentUkelele> mFragment;
		CallbackHandler(FragmentUkelele fragment) {
			mFragment = new WeakReference<FragmentUkelele>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			final FragmentUkelele fragment = mFragment.get();
			if (fragment != null) {
				switch (msg.what) {
				case 1:
					// The list returns its adapter wrapped in a HeaderViewListAdapter, so the
					// BuyVideoListAdapter must be unwrapped before notifying it.
					BuyVideoListAdapter vla = (BuyVideoListAdapter) ((HeaderViewListAdapter) fragment.xlv.getAdapter()).getWrappedAdapter();
					vla.notifyDataSetChanged();
					break;
				case 2:
					fragment.initData();
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Does nothing until initInBilling has set a processor.
	 */
	public void updateBilling(){
		if(mBillingProcessor !=null){
			if(isCreate){
				isCreate = false;
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), false);
			}
			try{
				initData();
			}
			finally{
				// Runs in finally, so the dialog is dismissed even if initData throws; clearing
				// the field keeps a later call from dismissing it twice.
				if(mProgressDialog != null){
					mProgressDialog.dismiss();
					mProgressDialog = null;	
				}
			}	
		}
	}
}
