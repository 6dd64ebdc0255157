/*
 * Shows the signed-in user's profile page: a Facebook picture, a star count fetched from a web
 * service, and a count of purchased videos, above four tabbed fragment lists switched by custom
 * buttons. onCreate picks a layout by screen width, sets up in-app billing, then initData builds
 * the tabs and starts the Facebook profile request. That reply triggers the star query, and its
 * answer reaches handlerUserData, which shows the stars and recounts purchases. The activity also
 * serves as the billing handler: it exposes its BillingProcessor through getInBilling, takes one
 * Handler per instrument through setters, and forwards purchase callbacks to those Handlers as
 * messages.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.IBillingHandler;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.FaceBookAdapter;
import com.facebook.android.FacebookError;
import com.garsalix.Utility.ViewAdjuster;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.learn.mashushu.Utility.AssetsFileLoader;
import com.learn.mashushu.Utility.ButtonTouchEffect;
import com.learn.mashushu.Utility.DialogUnit;
import com.learn.mashushu.Utility.WebServiceDO;
import com.learn.mashushu.Utility.WebServiceFunc;
import com.learn.mashushu.Utility.WebserviceParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IBillingHandler so that billing events from the processor created in initInBilling
 * arrive on this activity.
 */
@SuppressLint("HandlerLeak") public class PageAboutMe extends FragmentActivity implements IBillingHandler
{
	private FragmentTabHost mTabHost;
	private Button btnTab1, btnTab2, btnTab3, btnTab4;
	private ImageView ivFacebook;
	private TextView tvCurrentStar, tvStarVideo, tvBuyVideo;
	
	/**
	 * One Handler per instrument, each set through its public setter. Purchase callbacks call
	 * dispatchMessage on them, which runs the Handler at once on the calling thread instead of
	 * queuing the message.
	 */
	private Handler handlerGuitarPurchased, handlerUkelelePurchased, handlerElectricGuitarPurchased;
	
	/* Facebook資料 */
	private FaceBookAdapter.FacebookMeDO mFbmdo;
	
	/**
	 * Created in initInBilling before initData runs and released in onDestroy.
	 */
	private BillingProcessor mBillingProcessor;
	
	/**
	 * Shown once the Facebook profile arrives, and dismissed when handlerUserData gets the star
	 * query's answer.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // 確認螢幕尺寸
        if (GlobalParams.SCREEN_WIDTH == 480)
        {
			setContentView(R.layout.page_about_me_480);
		} 
        else if (GlobalParams.SCREEN_WIDTH == 540)
        {
			setContentView(R.layout.page_about_me_540);
		}
        else
        {
        	setContentView(R.layout.page_about_me);
        }
        
        // Billing is set up before initData, so mBillingProcessor is already non-null when the
        // tabs are added and getInBilling can be called.
        initInBilling();
        
        initData();
        initView();
	}
	
	@Override
	protected void onDestroy()
	{
		// Ends the billing connection before the activity goes away, guarded against a null
		// processor.
		if (mBillingProcessor != null)
		{
			mBillingProcessor.release();
		}
		
		mTabHost = null;
		
		// Frees the images held under the root layout through ViewAdjuster; this is skipped when
		// the layout was never inflated.
		RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.rlMain);
	    
	    if (rlMain != null)
	    {
	    	ViewAdjuster viewAdjuster = new ViewAdjuster();
	    	
	    	viewAdjuster.releaseImageUnit(this, rlMain);
	    }
		
		super.onDestroy();
	}
	
	private void initView()
	{
		// 取得螢幕資訊並調整頁面元件大小
	    ViewAdjuster va = new ViewAdjuster(480, 800, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
	    // Resizes the children of rlMain using the 480 by 800 reference and the real screen size
	    // passed to the ViewAdjuster above.
	    va.resetViewChild(this, (RelativeLayout) findViewById(R.id.rlMain));
	}

	private void initData()
	{
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, and each fragment is placed into the
        // realtabcontent container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        
        // First Tab
        mTabHost.addTab(mTabHost.newTabSpec("Tab1").setIndicator("Tab1"), FragmentTabMyFavorite.class, null);
        // Second Tab
        mTabHost.addTab(mTabHost.newTabSpec("Tab2").setIndicator("Tab2"), FragmentTabUkelele.class, null);
        // Third Tab
        mTabHost.addTab(mTabHost.newTabSpec("Tab3").setIndicator("Tab3"), FragmentTabGuitar.class, null);
        // Fourth Tab
        mTabHost.addTab(mTabHost.newTabSpec("Tab4").setIndicator("Tab4"), FragmentTabElectricGuitar.class, null);
        
        // The host's own indicators are hidden and the four btnTab buttons replace them. Indexes 0
        // to 3 here and in setTabState must stay in the same order as the addTab calls above.
        mTabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
        mTabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
        mTabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
        mTabHost.getTabWidget().getChildAt(3).setVisibility(View.GONE);
        
        
        ivFacebook = (ImageView) findViewById(R.id.ivFacebook);
        tvCurrentStar = (TextView) findViewById(R.id.tvCurrentStar);
        tvStarVideo = (TextView) findViewById(R.id.tvStarVideo);
        tvBuyVideo = (TextView) findViewById(R.id.tvBuyVideo);
        
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        ButtonTouchEffect.buttonEffect(btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			finish();
    		}
    	});
        
        // Tab1 starts selected to match the host, which shows the first added tab at start.
        btnTab1 = (Button) findViewById(R.id.btnTab1);
        btnTab1.setSelected(true);
        btnTab1.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			setTabState(0);
    		}
    	});
        
        btnTab2 = (Button) findViewById(R.id.btnTab2);
        btnTab2.setSelected(false);
        btnTab2.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			setTabState(1);
    		}
    	});
        
        btnTab3 = (Button) findViewById(R.id.btnTab3);
        btnTab3.setSelected(false);
        btnTab3.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			setTabState(2);
    		}
    	});
        
        btnTab4 = (Button) findViewById(R.id.btnTab4);
        btnTab4.setSelected(false);
        btnTab4.setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{
    			setTabState(3);
    		}
    	});
    	
    	// Started last, after every view it later writes to (ivFacebook, tvCurrentStar,
    	// tvBuyVideo) has been looked up.
    	getUserData();
    }
	
	private void initInBilling()
	{
		mBillingProcessor = new BillingProcessor(this);
        mBillingProcessor.verifyPurchasesWithLicenseKey("YOUR_BASE64_LICENSE_KEY");
        mBillingProcessor.setBillingHandler(this);
	}
	
	/**
	 * Lets other components start purchases and read owned products through the same processor
	 * whose callbacks land on this activity.
	 */
	public BillingProcessor getInBilling()
	{
		return mBillingProcessor;
	}
	
	/**
	 * Sets the receiver of guitar purchase messages. After a single purchase it gets what 1 with
	 * the product id in obj; after a history restore it gets what 2 with no obj. A later call
	 * replaces the earlier Handler.
	 */
	public void setGuitarPurchasedHandler(Handler handlerListener)
	{
		handlerGuitarPurchased = handlerListener;
	}
	
	public void setEGuitarPurchasedHandler(Handler handlerListener)
	{
		handlerElectricGuitarPurchased = handlerListener;
	}
	
	public void setUkelelePurchasedHandler(Handler handlerListener)
	{
		handlerUkelelePurchased = handlerListener;
	}
	
	/**
	 * Shows the matching fragment and marks only its button as selected. A value outside 0 to 3
	 * changes nothing.
	 */
	private void setTabState(int iNewState)
    {
    	switch (iNewState)
    	{
			case 0:
			{
				mTabHost.setCurrentTab(0);
				
				btnTab1.setSelected(true);
				btnTab2.setSelected(false);
				btnTab3.setSelected(false);
				btnTab4.setSelected(false);
				
				break;
			}
			
			case 1:
			{
				mTabHost.setCurrentTab(1);
				
				btnTab1.setSelected(false);
				btnTab2.setSelected(true);
				btnTab3.setSelected(false);
				btnTab4.setSelected(false);
				
				break;
			}
			
			case 2:
			{
				mTabHost.setCurrentTab(2);
				
				btnTab1.setSelected(false);
				btnTab2.setSelected(false);
				btnTab3.setSelected(true);
				btnTab4.setSelected(false);
				
				break;
			}
			
			case 3:
			{
				mTabHost.setCurrentTab(3);
				
				btnTab1.setSelected(false);
				btnTab2.setSelected(false);
				btnTab3.setSelected(false);
				btnTab4.setSelected(true);
				
				break;
			}
		}
    }
	
	/**
	 * Maps the current tab index to its tag. It falls back to Tab1 when the host is null, as it is
	 * after onDestroy, or when the index is not 0 to 3.
	 */
	public String getTitleData()
	{
		String strTitle = "Tab1";
		
		if (mTabHost != null)
		{
			switch (mTabHost.getCurrentTab())
			{
				case 0:
				{
					strTitle = "Tab1";
					
					break;
				}
				
				case 1:
				{
					strTitle = "Tab2";
					
					break;
				}
				
				case 2:
				{
					strTitle = "Tab3";
					
					break;
				}
				
				case 3:
				{
					strTitle = "Tab4";
					
					break;
				}
			}
		}
		
		return strTitle;
	}
	
	/* 取得Facebook名字資料 */
    private void getUserData()
    {
        // Requests the user's Facebook profile. On success the parsed result is kept in mFbmdo,
        // and its email is sent to the star web service, whose reply goes to handlerUserData.
        final FaceBookAdapter fba = new FaceBookAdapter(this);
        fba.getMe(new BaseRequestListener()
        {
        	@Override
        	public void onComplete(final String response, Object state)
        	{
        		try
        		{        			
        			// If parsing throws, control goes to the catch below, which logs out and sends
        			// the user back to the login page.
        			mFbmdo = fba.parserFBMe(response);
        			
        			// The picture load and the progress dialog touch views, so they are posted to
        			// the UI thread from this listener.
        			runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// For example, with id 42 the URL is FACEBOOK_GRAPH followed by
							// /42/picture?type=large.
							String strFacebookImage = GlobalParams.FACEBOOK_GRAPH + "/" + mFbmdo.id + "/picture?type=large";
							
		        			UrlImageViewHelper.setUrlDrawable(ivFacebook, strFacebookImage);
		        			
		        			mProgressDialog = ProgressDialog.show(PageAboutMe.this, null, PageAboutMe.this.getString(R.string.loading), false);
						}
					});
        			
        			// The user's email is the key for the star query.
        			WebServiceFunc.getUsrStar(PageAboutMe.this, handlerUserData, mFbmdo.email);
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        			
        			// Clears the Facebook session and then opens the login page. CLEAR_TOP drops
        			// any activities above an existing login page in the task, and finish closes
        			// this page.
        			fba.logoutFacebook(new BaseRequestListener()
        			{
        				@Override
        				public void onComplete(String response, Object state)
        				{
        					Intent intent = new Intent();
        					intent.setClass(PageAboutMe.this, PageFacebookLogin.class);
        					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        					startActivity(intent);
        					
        					finish();
        				}
        			});
        		}
        	}
        	
        	@Override
        	public void onFacebookError(FacebookError e, Object state)
        	{
        		super.onFacebookError(e, state);
        		
        		e.printStackTrace();
        		
        		// Shows only a notice that can be dismissed; the page stays open with no profile,
        		// stars or purchase count loaded.
        		DialogUnit.showDefaultDialog(PageAboutMe.this, 0, null, "Facebook錯誤！", "確定", new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface dlg, int which)
    				{
    					dlg.dismiss();
    				}
    			}, "", null).show();
        	}
        }, true);
    }
    
    /**
     * Touches a view, so it must be called on the UI thread; handlerUserData calls it there.
     */
    public void updateCurrentStar(int iCount)
    {
    	Log.i("updateCurrentStar", "starCount =  " + iCount);
    	
    	tvCurrentStar.setText("" + iCount);
    }
    
    public void updateStarVideo(int iCount)
    {
    	Log.i("updateStarVideo", "starCount =  " + iCount);
    	
    	tvStarVideo.setText("" + iCount);
    }
    
    /**
     * Counts purchased videos for the three instruments. For each one it reads the bundled JSON
     * list from assets. Video i (counted from 0) counts as owned when the owned products contain
     * the instrument's pattern plus i+1, or that instrument's all-videos product. For example,
     * with pattern P, a five-video list and only P3 owned, the total is 1; if the ALL product is
     * owned, it is 5.
     */
    public void updateBuyVideo()
    {
    	int iTotalGuitar = 0, iTotalUkelele = 0, iTotalElectricGuitar = 0;
    	
    	// Any exception while loading, parsing or counting skips the rest of the method and leaves
    	// tvBuyVideo unchanged.
    	try
    	{
    		// Refreshes the owned list from Google Play before listOwnedProducts is read below.
    		mBillingProcessor.loadOwnedPurchasesFromGoogle();
    		
    		// 烏克麗麗
    		String strUkeleleData = new AssetsFileLoader().loadAssetJsonStringData(this, "inAppList_ukulele.json");
    		
    		WebServiceDO.VideoCategory wsdvcVideoCategory = new WebserviceParser().parserInAppVideo(strUkeleleData);
    		
    		// A null parse result leaves this instrument's total at 0.
    		if (wsdvcVideoCategory != null)
    		{
    			String strProductId;
    			List<WebServiceDO.VideoDO> lstBuyVideoDO = new ArrayList<WebServiceDO.VideoDO>();
    			
    			for (int i = 0; i < wsdvcVideoCategory.lstFreeVideoDO.size(); i++)
    			{
    				// Product ids are numbered from 1, while the list index starts at 0, so index
    				// 0 checks pattern plus 1.
    				strProductId = GlobalParams.BILLING_UKELELE_BY_ID_PATTERN + String.valueOf(i + 1);
    				
    				if (mBillingProcessor.listOwnedProducts().indexOf(strProductId) > -1 ||
    					mBillingProcessor.listOwnedProducts().indexOf(GlobalParams.BILLING_UKELELE_ALL) > -1)
    				{
    					lstBuyVideoDO.add(wsdvcVideoCategory.lstFreeVideoDO.get(i));
    				}
    			}
    			
    			iTotalUkelele = lstBuyVideoDO.size();
    		}
    		
    		// 吉他
    		String strGuitarData = new AssetsFileLoader().loadAssetJsonStringData(this, "inAppList_guitar.json");
    		
    		// Counted the same way as the ukulele, using the guitar pattern and the guitar
    		// all-videos product.
    		wsdvcVideoCategory = new WebserviceParser().parserInAppVideo(strGuitarData);
    		
    		if (wsdvcVideoCategory != null)
    		{
    			String strProductId;
    			List<WebServiceDO.VideoDO> lstBuyVideoDO = new ArrayList<WebServiceDO.VideoDO>();
    			
    			for (int i = 0; i < wsdvcVideoCategory.lstFreeVideoDO.size(); i++)
    			{
    				strProductId = GlobalParams.BILLING_GUITAR_BY_ID_PATTERN + String.valueOf(i + 1);
    				
    				if (mBillingProcessor.listOwnedProducts().indexOf(strProductId) > -1 ||
    					mBillingProcessor.listOwnedProducts().indexOf(GlobalParams.BILLING_GUITAR_ALL) > -1)
    				{
    					lstBuyVideoDO.add(wsdvcVideoCategory.lstFreeVideoDO.get(i));
    				}
    			}
    			
    			iTotalGuitar = lstBuyVideoDO.size();
    		}
    		
    		// 電吉他
    		String strElectricGuitarData = new AssetsFileLoader().loadAssetJsonStringData(this, "inAppList_eguitar.json");
    		
    		// Counted the same way, using the electric guitar pattern and its all-videos product.
    		wsdvcVideoCategory = new WebserviceParser().parserInAppVideo(strElectricGuitarData);
    		
    		if (wsdvcVideoCategory != null)
    		{
    			String strProductId;
    			List<WebServiceDO.VideoDO> lstBuyVideoDO = new ArrayList<WebServiceDO.VideoDO>();
    			
    			for (int i = 0; i < wsdvcVideoCategory.lstFreeVideoDO.size(); i++)
    			{
    				strProductId = GlobalParams.BILLING_ELECTRIC_GUITAR_BY_ID_PATTERN + String.valueOf(i + 1);
    				
    				if (mBillingProcessor.listOwnedProducts().indexOf(strProductId) > -1 ||
    					mBillingProcessor.listOwnedProducts().indexOf(GlobalParams.BILLING_ELECTRIC_GUITAR_ALL) > -1)
    				{
    					lstBuyVideoDO.add(wsdvcVideoCategory.lstFreeVideoDO.get(i));
    				}
    			}
    			
    			iTotalElectricGuitar = lstBuyVideoDO.size();
    		}
    		
    		// For example, 2 guitar, 5 ukulele and 0 electric guitar videos display as 7.
    		tvBuyVideo.setText("" + (iTotalGuitar + iTotalUkelele + iTotalElectricGuitar));
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result is passed on so the processor can finish a purchase and report it through the
		// IBillingHandler callbacks below.
		super.onActivityResult(requestCode, resultCode, data);
		// The purchase flow started from the tabs' lists answers here.
		mBillingProcessor.handleActivityResult(requestCode, resultCode, data);
	}
    
    // In Billing Method
    @Override
	public void onBillingInitialized()
    {
    	Log.i("onBillingInitialized", "Initialized Billing Successful!");
    	
    	// Loads the owned items as soon as the billing service connects, so later
    	// listOwnedProducts calls reflect the account.
    	mBillingProcessor.loadOwnedPurchasesFromGoogle();
	}

	@Override
	public void onProductPurchased(String productId)
	{
		// Reloads the owned items first, so a receiver that reads listOwnedProducts sees the new
		// product.
		mBillingProcessor.loadOwnedPurchasesFromGoogle();
		
		Message msg = new Message();
		
		// Routing is by substring, checked in the order guitar, ukulele, electric guitar; the
		// first pattern found in the id picks the receiver. An id that matches none of them is
		// only logged.
		if (productId.contains(GlobalParams.BILLING_GUITAR_BY_ID_PATTERN))
		{
			Log.i("onProductPurchased", "Guitar productId = " + productId);
			
			msg.what = 1;
			msg.obj = productId;
			
			handlerGuitarPurchased.dispatchMessage(msg);
		}
		else if (productId.contains(GlobalParams.BILLING_UKELELE_BY_ID_PATTERN))
		{
			Log.i("onProductPurchased", "Ukelele productId = " + productId);
			
			msg.what = 1;
			msg.obj = productId;
			
			handlerUkelelePurchased.dispatchMessage(msg);
		}
		else if (productId.contains(GlobalParams.BILLING_ELECTRIC_GUITAR_BY_ID_PATTERN))
		{
			Log.i("onProductPurchased", "Eletric Guitar productId = " + productId);
			
			msg.what = 1;
			msg.obj = productId;
			
			handlerElectricGuitarPurchased.dispatchMessage(msg);
		}
		else
		{
			Log.e("onProductPurchased", "Unknow productId = " + productId);
		}
	}

	@Override
	public void onPurchaseHistoryRestored()
	{
		// Notifies every registered instrument Handler with what 2 and no product id; Handlers
		// that were never set are skipped.
		mBillingProcessor.loadOwnedPurchasesFromGoogle();
		
		Message msg = new Message();
		msg.what = 2;
		
		if (handlerGuitarPurchased != null)
		{
			handlerGuitarPurchased.dispatchMessage(msg);
		}
		
		if (handlerUkelelePurchased != null)
		{
			handlerUkelelePurchased.dispatchMessage(msg);
		}
		
		if (handlerElectricGuitarPurchased != null)
		{
			handlerElectricGuitarPurchased.dispatchMessage(msg);
		}
	}

	@Override
	public void onBillingError(int errorCode, Throwable error)
	{
		// Each listed code is only logged, any other code is ignored, and the Throwable is not
		// inspected.
		switch (errorCode)
		{
			case 100:
			{
				Log.e("onBillingError", "Failed to load purchases!");
				
				break;
			}
			
			case 101:
			{
				Log.e("onBillingError", "Failed to initialize purchases!");
				
				break;
			}
			
			case 102:
			{
				Log.e("onBillingError", "Invalid signature error!");
				
				break;
			}
			
			case 103:
			{
				Log.e("onBillingError", "Lost context error!");
				
				break;
			}
			
			case 110:
			{
				Log.e("onBillingError", "Other Error");
				
				break;
			}
		}
	}
	
	/**
	 * Receives the star web service reply and dismisses the progress dialog first. what 3 and what
	 * 4 both carry the star count as a String in obj. Any other what value is reported as a
	 * network failure through a log entry and a long toast.
	 */
	private Handler handlerUserData = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
			
			switch (msg.what)
			{
				case 3:
				case 4:
				{
					int iCount;
					String starCount = (String) msg.obj;
					
					// 判斷有沒有抓到資料
					if (starCount != null)
					{
						// An empty string shows 0 and a numeric string is parsed, so "12" shows
						// 12. A null obj updates nothing.
						if (starCount.equals(""))
						{
							iCount = 0;
						}
						else
						{
							iCount = Integer.parseInt(starCount);
						}
						
						updateCurrentStar(iCount);
						
						// The purchase total is recounted only after a star reply that carries a
						// count, so a failed query also leaves it unset.
						updateBuyVideo();
					}
					
					break;
				}
				
				default:
				{
					if (mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
					
					Log.e("handlerSearchVideo", getString(R.string.non_network) + ", msg.what = " + msg.what);
					
					Toast.makeText(PageAboutMe.this, getString(R.string.non_network), Toast.LENGTH_LONG).show();
					
					break;
				}
			}
		}
	};
}
