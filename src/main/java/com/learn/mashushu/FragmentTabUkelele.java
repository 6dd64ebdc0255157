/*
 * Shows the ukulele lesson videos the user owns, inside a PageAboutMe activity. The catalogue
 * comes from the bundled asset inAppList_ukulele.json. initData refreshes owned purchases through
 * the BillingProcessor taken from the host and keeps each entry whose own product, or the
 * all-videos pack, is owned. The host receives mCallbackHandler and posts messages on it to reload
 * the list, and initData also runs on every onResume. Pull refresh only resets the indicator and
 * loads nothing.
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
import com.anjlab.android.iab.v3.BillingProcessor;
import com.learn.mashushu.Utility.AssetsFileLoader;
import com.learn.mashushu.Utility.BaseFragment;
import com.learn.mashushu.Utility.BuyVideoListAdapter;
import com.learn.mashushu.Utility.StoreVideoFileHelper;
import com.learn.mashushu.Utility.WebServiceDO;
import com.learn.mashushu.Utility.WebserviceParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FragmentTabUkelele extends BaseFragment{
	private XListView xlv;
	private PageAboutMe mPageAboutMe;
	private String tabTitle;
	private String mEmail;
	/**
	 * Created with the fragment so it can be handed to the host in onAttach.
	 */
	private CallbackHandler mCallbackHandler = new CallbackHandler(this);
	private BillingProcessor bp;
	/**
	 * Passed unchanged to BuyVideoListAdapter.
	 */
	private int[] freeVideoList = new int[] { 3, 4 };
	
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
    public void onAttach(Activity activity){
       super.onAttach(activity);
       mPageAboutMe = (PageAboutMe)activity;
       tabTitle = mPageAboutMe.getTitleData();
       // Registers the handler so the host can post purchase messages that reload this list.
       mPageAboutMe.setUkelelePurchasedHandler(mCallbackHandler);
       // bp must be set before initData runs; initInBilling can replace it later.
       bp = mPageAboutMe.getInBilling();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		initData();
	}
	
	@Override
	public void initView() {
		Log.i("initView", "tabTitle = "+tabTitle);
		xlv = (XListView)getView().findViewById(R.id.xListView);
		xlv.setHeaderColor(Color.TRANSPARENT);
		xlv.setBackgroundColor(Color.TRANSPARENT);
		xlv.setPullLoadEnable(false);
    	xlv.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Only stops the refresh indicator after 2000 ms; no data is reloaded.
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
	
	public void initInBilling(BillingProcessor _bp){
		bp = _bp;
	}

	public void initData(){
		// Any failure, such as a null bp or an unparsable asset, is caught and printed, and the
		// previous list stays on screen.
		try {
			bp.loadOwnedPurchasesFromGoogle();
			
			String strUkeleleData = new AssetsFileLoader().loadAssetJsonStringData(getActivity(), "inAppList_ukulele.json");
			WebServiceDO.VideoCategory wsdvcVideoCategory = new WebserviceParser().parserInAppVideo(strUkeleleData);
			if(wsdvcVideoCategory != null){
				StoreVideoFileHelper svfh = new StoreVideoFileHelper(getActivity(), GlobalParams.VIDEO_FOLDER_UKELELE);
				List<WebServiceDO.VideoDO> lstBuyVideoDO = new ArrayList<>();
				
				// keep only videos owned individually or through the full pack
				for (int i = 1; i <= wsdvcVideoCategory.lstFreeVideoDO.size(); i++) {
					// Product ids are 1-based: for i = 3 the id is the pattern followed by "3",
					// and it maps to catalogue entry index 2.
					String strProductId = GlobalParams.BILLING_UKELELE_BY_ID_PATTERN + String.valueOf(i);
					if (bp.listOwnedProducts().indexOf(strProductId) > -1 || bp.listOwnedProducts().indexOf(GlobalParams.BILLING_UKELELE_ALL) > -1) {
						WebServiceDO.VideoDO tempVDO = wsdvcVideoCategory.lstFreeVideoDO.get(i - 1);
						// Records the 1-based catalogue position on the entry, so a filtered row
						// still knows its original number.
						tempVDO.ImageIndex = i;
						lstBuyVideoDO.add(tempVDO);
					}
				}
				
				BuyVideoListAdapter vla = new BuyVideoListAdapter(getActivity(), lstBuyVideoDO, freeVideoList, bp, svfh, mCallbackHandler, GlobalParams.VIDEO_CATEGORY_TYPE_ULELELE);
				xlv.setAdapter(vla);
				vla.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Holds the fragment only weakly, so queued messages don't keep a destroyed fragment in
	 * memory. Messages with what 1 or 2 both reload the owned list, and others are ignored.
	 */
	private static class CallbackHandler extends Handler {
		private final WeakReference<FragmentTabUkelele> mFragment;
		CallbackHandler(FragmentTabUkelele fragment) {
			mFragment = new WeakReference<FragmentTabUkelele>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			final FragmentTabUkelele fragment = mFragment.get();
			if (fragment != null) {
				switch (msg.what) {
				case 1:
					fragment.initData();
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
}
