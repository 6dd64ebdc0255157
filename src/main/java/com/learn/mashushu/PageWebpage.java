/*
 * Shows the web page named by the "Url" extra in a WebView with JavaScript enabled and keeps link
 * navigation inside that view; the cancel button closes the screen.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garsalix.Utility.ViewAdjuster;
import com.learn.mashushu.Utility.ButtonTouchEffect;

public class PageWebpage extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_fb_fans);

		initView();
		initData();
	}
	
	private void initView(){
		ViewAdjuster va = new ViewAdjuster(480, 800, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
		va.resetViewChild(this, (RelativeLayout) findViewById(R.id.rlMain));
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initData(){

		WebView wvFbFans = (WebView)findViewById(R.id.wvFbFans);
		WebSettings webSettings = wvFbFans.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Overview mode together with a wide viewport zooms the page out to fit the screen width.
		webSettings.setLoadWithOverviewMode(true); 
        webSettings.setUseWideViewPort(true);  
		wvFbFans.loadUrl(getIntent().getExtras().getString("Url"));
		// Loading the URL in the same view and returning true keeps followed links inside this
		// WebView; the client is set after the first loadUrl.
		wvFbFans.setWebViewClient(new WebViewClient(){  
	        @Override  
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	            view.loadUrl(url);  
	            return true;  
	        }  
	    }); 
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		ButtonTouchEffect.buttonEffect(btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
