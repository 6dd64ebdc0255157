/*
 * About/settings screen with a cancel button that closes it, three buttons that open GlobalParams
 * URLs, an email button, and a label showing the app's version name. onCreate wires all of these
 * in initData before initView rescales the layout from the 480x800 reference size.
 */
package com.learn.mashushu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsalix.Utility.ViewAdjuster;
import com.learn.mashushu.Utility.ButtonTouchEffect;

public class PageSetting extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_setting);
		
		initData();
		initView();
	}
	
	/* (非 Java 註釋)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		RelativeLayout rlMain = (RelativeLayout)findViewById(R.id.rlMain);
		if(rlMain != null){
			ViewAdjuster va = new ViewAdjuster();
			va.releaseImageUnit(this, rlMain);
		}
		super.onDestroy();
	}
	
	private void initView(){
		ViewAdjuster va = new ViewAdjuster(480, 800, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
		va.resetViewChild(this, (RelativeLayout) findViewById(R.id.rlMain));
	}
	
	private void initData(){
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		ButtonTouchEffect.buttonEffect(btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Each of these three buttons opens its URL constant in whatever activity handles
		// ACTION_VIEW for it.
		Button btnFB = (Button)findViewById(R.id.btnFB);
		btnFB.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalParams.URL_FB));
				startActivity(browserIntent);
			}
		});
		
		Button btnWeibo = (Button)findViewById(R.id.btnWeibo);
		btnWeibo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalParams.URL_WEIBO));
				startActivity(browserIntent);
			}
		});
		
		Button btnShop = (Button)findViewById(R.id.btnShop);
		btnShop.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalParams.URL_OFFICE_WEB));
				startActivity(browserIntent);
			}
		});
		
		Button btnEmail = (Button)findViewById(R.id.btnEmail);
		btnEmail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// ACTION_SENDTO with mailto: data targets email apps; the address and subject
					// come from string resources. Any exception, such as no app to handle the
					// intent, is only logged.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			        emailIntent.setType("text/html");
		            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.textview_email_title));
		            emailIntent.setData(Uri.parse("mailto:" + getString(R.string.textview_email_address)));
		            startActivity(emailIntent);
		            
				}catch(Exception ex){
		            Log.e("", "" + ex.getMessage());
		        }
			}
		});
		
		// The version name is read from the PackageManager for this package; on failure the label
		// keeps its layout text.
		PackageManager packageManager = this.getPackageManager();
		String packageName = this.getPackageName();
		PackageInfo packageInfo;
	    try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
			TextView tvVersion = (TextView)findViewById(R.id.tvVersion);
			tvVersion.setText(packageInfo.versionName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}  
	}
}
