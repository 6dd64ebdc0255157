/*
 * Shows a pull-to-refresh list of purchasable electric-guitar videos built from a bundled JSON
 * asset, and asks the host activity to toggle full screen as the list scrolls. onViewCreated must
 * run first: its initView finds the list and registers listeners, which onResume relies on.
 * initData is the single rebuild path, reached from onResume, updateBilling, the delayed refresh
 * callbacks and message 2 of the handler given to the activity.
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

public class FragmentElectricGuitar extends BaseFragment {
	private PageMain mPageMain;
	private ProgressDialog mProgressDialog;
	private boolean isCreate = false;
	private XListView xlv;
	private BillingProcessor mBillingProcessor;
	private int mListColor;
	private int mLastScrollPos;
	private int[] freeVideoList = new int[]{2};
	/**
	 * Handed to the activity in onAttach; it holds the fragment only weakly, so a queued message
	 * does not keep a removed fragment reachable.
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
		mPageMain = (PageMain) activity;	
		mPageMain.setEGuitarPurchasedHandler(mCallbackHandler);
	}
	
	@Override
	public void onResume() {
		// The stored colour is reapplied because setListViewHeaderColor may have run while xlv was
		// still null.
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
	 * Does nothing until initInBilling supplies a processor. isCreate limits the loading dialog to
	 * the first call after the view is created, and the finally block dismisses it even if
	 * initData throws.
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
				// Both pull callbacks wait 2000 ms on mHandler, then rebuild the list and close
				// the header and footer.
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
				
				// Moving from first row 3 to row 5 asks for full screen, moving back to row 3 asks
				// to leave it, and an unchanged row does nothing.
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
	 * Builds a fresh adapter on each call rather than updating the old one. If parsing yields null
	 * the current adapter stays; any exception is printed and swallowed.
	 */
	public void initData() {
		try
		{
			String strElectricGuitarData = new AssetsFileLoader().loadAssetJsonStringData(getActivity(),"inAppList_eguitar.json");
			WebServiceDO.VideoCategory wsdvcVideoCategory = new WebserviceParser().parserInAppVideo(strElectricGuitarData);
			if(wsdvcVideoCategory != null)
			{
				StoreVideoFileHelper svfh = new StoreVideoFileHelper(getActivity() , GlobalParams.VIDEO_FOLDER_EGUITAR);
				BuyVideoListAdapter vla = new BuyVideoListAdapter(getActivity(), 
																  wsdvcVideoCategory.lstFreeVideoDO,
																  freeVideoList,
																  mBillingProcessor,
																  svfh,
																  mCallbackHandler,
																  GlobalParams.VIDEO_CATEGORY_TYPE_ST);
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
		private final WeakReference<FragmentElectricGuitar> mFragment;
		CallbackHandler(FragmentElectricGuitar fragment) {
			mFragment = new WeakReference<FragmentElectricGuitar>(fragment);
		}
			@Override
			public void handleMessage(final Message msg) {
				FragmentElectricGuitar fragment = mFragment.get();
				if (fragment != null) {
					switch (msg.what) {
					case 1: {
						// Relies on initData having set an adapter, which the list exposes wrapped
						// in a HeaderViewListAdapter, so the real adapter is unwrapped before
						// notifying.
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
