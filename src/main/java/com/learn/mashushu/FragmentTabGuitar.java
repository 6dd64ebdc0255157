/*
 * Lists the guitar videos the user owns. onAttach keeps the PageAboutMe host, reads its title,
 * registers mCallbackHandler as the guitar purchase handler, and takes the shared
 * BillingProcessor. initData reloads owned purchases, parses "inAppList_guitar.json" from assets,
 * keeps the entries bought one by one or through the all-videos product, and sets a new
 * BuyVideoListAdapter. The reload runs on each onResume and on handler messages 1 and 2, while
 * refresh gestures only close their indicators.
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
import com.XListView.IXListViewListener;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.learn.mashushu.Utility.AssetsFileLoader;
import com.learn.mashushu.Utility.BaseFragment;
import com.learn.mashushu.Utility.BuyVideoListAdapter;
import com.learn.mashushu.Utility.StoreVideoFileHelper;
import com.learn.mashushu.Utility.WebServiceDO.VideoCategory;
import com.learn.mashushu.Utility.WebServiceDO.VideoDO;
import com.learn.mashushu.Utility.WebserviceParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FragmentTabGuitar extends BaseFragment {
	private PageAboutMe mPageAboutMe;
	private String tabTitle;
	private XListView xlv;
	/**
	 * Passed unchanged to BuyVideoListAdapter each time initData builds it.
	 */
	private int[] freeVideoList = { 5, 7, 14 };
	private BillingProcessor bp;
	private String mEmail;
	private CallbackHandler mCallbackHandler = new CallbackHandler(this);
	/**
	 * A static class with a WeakReference, so pending messages do not hold the fragment. When the
	 * fragment has been collected, the message is ignored. what 1 and 2 both rerun initData, and
	 * any other value does nothing.
	 */
	private static class CallbackHandler extends Handler {
		private final WeakReference<FragmentTabGuitar> mFragment; 
		
	    CallbackHandler(FragmentTabGuitar fragment) {
			mFragment = new WeakReference<FragmentTabGuitar>(fragment);
	    }
	    
		@Override
		public void handleMessage(Message msg) {
			FragmentTabGuitar fragment = mFragment.get();
			if(fragment != null) {

				switch (msg.what) {
		    	case 1: 
		    		fragment.initData(); 
		    	break;
		    	case 2 : 
		    		fragment.initData();
		    	break;
		    	}	
			}
			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_tab_data, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		initData();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mPageAboutMe = (PageAboutMe) activity;
		tabTitle = mPageAboutMe.getTitleData();
		// The host can now trigger a reload after a guitar purchase. initData also hands this
		// handler to the adapter.
		mPageAboutMe.setGuitarPurchasedHandler(mCallbackHandler);
		// initData uses bp without a null check, and a null value ends in the catch block there.
		bp = mPageAboutMe.getInBilling();
	}
	
	@Override
	public void initView() {
		Log.i("initView", "tabTitle = " + tabTitle);
 		xlv = (XListView) getView().findViewById(R.id.xListView);
 		xlv.setHeaderColor(Color.TRANSPARENT);
 		xlv.setBackgroundColor(Color.TRANSPARENT);
 		xlv.setPullLoadEnable(false);
 		// The callbacks never reload data. They just stop the indicators 2000 ms later, once
 		// mHandler has been set at the end of initView.
 		xlv.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onLoaded();
					}
				}, 2000);
			}
			@Override
			public void onLoadMore() {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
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
	
	public void initData() {
		  
			try {
				// Refreshes the owned products first, so the checks below see recent purchases.
				bp.loadOwnedPurchasesFromGoogle();
				
				AssetsFileLoader afl =  new AssetsFileLoader();
				String strGuitarData = afl.loadAssetJsonStringData(getActivity(), "inAppList_guitar.json");
				WebserviceParser wsp = new WebserviceParser();
				VideoCategory wsdvcVideoCategory = wsp.parserInAppVideo(strGuitarData);
				if(wsdvcVideoCategory != null) {
					StoreVideoFileHelper svfh = new StoreVideoFileHelper(getActivity(), GlobalParams.VIDEO_FOLDER_GUITAR);
					List<VideoDO> lstBuyVideoDO = new ArrayList<VideoDO>();
					// Keep videos bought one by one or through the all-videos product
					for(int i = 1 ; i <= wsdvcVideoCategory.lstFreeVideoDO.size() ; i++ ) {
						String strProductId =  GlobalParams.BILLING_GUITAR_BY_ID_PATTERN + String.valueOf(i);
						if (bp.listOwnedProducts().indexOf(strProductId) > -1 || bp.listOwnedProducts().indexOf(GlobalParams.BILLING_GUITAR_ALL) > -1) {
							VideoDO tempVDO = wsdvcVideoCategory.lstFreeVideoDO.get(i - 1);
							// Each call parses new objects, so writing ImageIndex affects only
							// this rebuild.
							tempVDO.ImageIndex = i;
							lstBuyVideoDO.add(tempVDO);
						}
					}
					BuyVideoListAdapter vla = new BuyVideoListAdapter(getActivity(), lstBuyVideoDO, freeVideoList, bp, svfh, mCallbackHandler, GlobalParams.VIDEO_CATEGORY_TYPE_GITER);
					xlv.setAdapter(vla);
					// Asks the new adapter to redraw right after it is set.
					vla.notifyDataSetChanged();
				}
			} catch (Exception ex) {
				// Errors from assets, parsing or billing are printed only, and the list keeps
				// whatever adapter it had.
				ex.printStackTrace();
			}
		
	}
}
