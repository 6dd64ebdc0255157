/*
 * Shows a pull-to-refresh list of purchasable guitar videos built from a bundled JSON asset, and
 * asks the host activity to enter or leave full screen as the list scrolls. The view must exist
 * first: onViewCreated calls initView to find the list and register listeners, and onResume then
 * uses that list. Every rebuild goes through initData, called from onResume, updateBilling, the
 * delayed pull callbacks and handler message 2.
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

public class FragmentGuitar extends BaseFragment {
	private PageMain mPageMain;
	private ProgressDialog mProgressDialog;
	private boolean isCreate = false;
	private XListView xlv;
	private BillingProcessor mBillingProcessor;
	private int mListColor;
	private int mLastScrollPos;
	/**
	 * Passed unchanged to each new adapter; this class never reads it.
	 */
	private int[] freeVideoList = new int[]{5, 7, 14};
	/**
	 * Registered with the activity in onAttach and tied to the fragment by a weak reference, so
	 * pending messages do not keep a discarded fragment alive.
	 */
	private CallbackHandler mCallbackHandler = new CallbackHandler(this);
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_hot, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		isCreate = true;
		initView();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host activity to be a PageMain.
		mPageMain = (PageMain) activity;
		mPageMain.setGuitarPurchasedHandler(mCallbackHandler);
	}
	
	@Override
	public void onResume() {
		// xlv is set in initView during onViewCreated, which precedes onResume; the colour is
		// reapplied since it may have been stored while xlv was null.
		xlv.setHeaderColor(mListColor);
		initData();
		super.onResume();
	}
	
	public void setListViewHeaderColor(int Color)
	{
		mListColor = Color;
		if(xlv != null)
			xlv.setHeaderColor(Color);
	}	
	
	public void initInBilling(BillingProcessor bp)
	{
		mBillingProcessor = bp;
	}
	
	/**
	 * Requires a processor from initInBilling. The loading dialog appears only on the first call
	 * after view creation, and the finally block always dismisses it.
	 */
	public void updateBilling()
	{
		if(mBillingProcessor != null)
		{
			if(isCreate)
			{
				isCreate = false;
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), false);
			}
			
			try{ 
				initData();
			}finally{
				if(mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}
	}	
	
	@Override
	public void initView() {
		
		xlv = (XListView)getView().findViewById(R.id.xListView);
		xlv.setPullLoadEnable(false);
		xlv.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Delays the rebuild 2000 ms through mHandler, then stops the refresh and
				// load-more indicators.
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
		
		xlv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
						
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// A larger first visible row than last time means scrolling down, so full screen
				// is requested; a smaller one turns it off.
				int currentFirstVisPos = view.getFirstVisiblePosition();
                if(mLastScrollPos != currentFirstVisPos)
                {                	
                    //down
                    if(currentFirstVisPos > mLastScrollPos)
                    {
                    	mPageMain.showFullScreen(true);
                    }                        
                    //up
                    if(currentFirstVisPos < mLastScrollPos)
                    {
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
	
	
	/**
	 * Creates a new adapter from the asset each time; a null parse result keeps the old adapter,
	 * and exceptions are only printed.
	 */
	public void initData() {
		try
		{
			String strGuitarData = new AssetsFileLoader().loadAssetJsonStringData(getActivity(),"inAppList_guitar.json");
			WebServiceDO.VideoCategory wsdvcVideoCategory = new WebserviceParser().parserInAppVideo(strGuitarData);
			if(wsdvcVideoCategory != null)
			{
				StoreVideoFileHelper svfh = new StoreVideoFileHelper(getActivity() , GlobalParams.VIDEO_FOLDER_GUITAR);
				BuyVideoListAdapter vla = new BuyVideoListAdapter(getActivity(),
																  wsdvcVideoCategory.lstFreeVideoDO,
																  freeVideoList,
																  mBillingProcessor,
																  svfh,
																  mCallbackHandler,GlobalParams.VIDEO_CATEGORY_TYPE_GITER);
				xlv.setAdapter(vla);
				vla.notifyDataSetChanged();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	private static class CallbackHandler extends Handler {
		private final WeakReference<FragmentGuitar> mFragment;
		CallbackHandler(FragmentGuitar fragment) {
			mFragment = new WeakReference<FragmentGuitar>(fragment);
		}
			@Override
			public void handleMessage(final Message msg) {
				FragmentGuitar fragment = mFragment.get();
				if (fragment != null) {
					switch (msg.what) {
					case 1: {
						// Expects an adapter already set by initData; the list returns it wrapped
						// in a HeaderViewListAdapter, so it is unwrapped before refreshing.
						BuyVideoListAdapter vla = (BuyVideoListAdapter) ((HeaderViewListAdapter) fragment.xlv.getAdapter()).getWrappedAdapter();
						vla.notifyDataSetChanged();
						break;
					}
					case 2:
						fragment.initData();
					default:
						break;
					}
				}
			}
		}	
}
