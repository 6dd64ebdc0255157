/*
 * Shows the page at GlobalParams.URL_FB inside a WebView with JavaScript enabled, and keeps any
 * link the user follows inside that WebView. The layout is scaled to the screen after the WebView
 * is set up, images under rlMain are released on destroy, and Cancel closes the activity.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garsalix.Utility.ViewAdjuster;
import com.learn.mashushu.Utility.ButtonTouchEffect;

public class PageFbFans extends Activity
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.page_fb_fans);
        
        initData();
        initView();
	}
	
	@Override
	protected void onDestroy()
	{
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
	    va.resetViewChild(this, (RelativeLayout) findViewById(R.id.rlMain));
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initData()
	{
		final WebView wvFbFans = (WebView) findViewById(R.id.wvFbFans);
		
		WebSettings webSettings = wvFbFans.getSettings();
		// Overview mode together with a wide viewport zooms the page out so its full width fits
		// the view.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		
		wvFbFans.loadUrl(GlobalParams.URL_FB);
		wvFbFans.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loads each requested URL into this same WebView and returns true, so the system
				// browser is not opened.
				view.loadUrl(url);
				
				return true;
			}
		});
		
		
		// Cancel gets a touch effect and only closes the activity.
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
	}
}
