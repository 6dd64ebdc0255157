/*
 * Shows a Facebook login page with a button that requests the user's profile. When that request
 * completes, the page opens PageAboutMe and closes itself. A Facebook error shows a dialog that
 * can be dismissed and keeps the page open, while Cancel simply closes it. The layout is scaled to
 * the screen on create, and images under rlMain are released on destroy.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.facebook.android.BaseRequestListener;
import com.facebook.android.FaceBookAdapter;
import com.facebook.android.FacebookError;
import com.garsalix.Utility.ViewAdjuster;
import com.learn.mashushu.Utility.ButtonTouchEffect;
import com.learn.mashushu.Utility.DialogUnit;

@SuppressLint("HandlerLeak") public class PageFacebookLogin extends Activity
{
	private ViewAdjuster mViewAdjuster;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.page_facebook_login);
        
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
		mViewAdjuster = new ViewAdjuster(480, 800, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
	    // Resizes the children of rlMain from the 480 by 800 reference to the screen size in
	    // GlobalParams.
	    mViewAdjuster.resetViewChild(this, (RelativeLayout) findViewById(R.id.rlMain));
	    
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
	    
	    Button btnFBLogin = (Button) findViewById(R.id.button_fb_Login);
	    btnFBLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final FaceBookAdapter fba = new FaceBookAdapter(PageFacebookLogin.this);
		        
		        // Only completion matters here; the response is not read.
		        fba.getMe(new BaseRequestListener()
	        	{
		        	@Override public void onComplete(String response, Object state)
		        	{
		        		try
		        		{
		        			// The page switch is posted to the UI thread from the listener. finish
		        			// removes the login page, so Back from the profile page does not
		        			// return here.
		        			runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									startActivity(new Intent(PageFacebookLogin.this, PageAboutMe.class));
									
			        				finish();
								}
							});
		        		}
		        		catch (Exception e)
		        		{
		        			// Logs out and then starts this login page again, with CLEAR_TOP
		        			// dropping any activities above it in the task.
		        			fba.logoutFacebook(new BaseRequestListener()
		        			{
		        				@Override
		        				public void onComplete(String response, Object state)
		        				{
		        					Intent intent = new Intent();
		        					intent.setClass(PageFacebookLogin.this, PageFacebookLogin.class);
		        					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        					startActivity(intent);
		        				}
		        			});
		        		}
	        		}
		        	
		        	@Override
		        	public void onFacebookError(FacebookError e, Object state)
		        	{
		        		super.onFacebookError(e, state);
		        		
		        		e.printStackTrace();
		        		
		        		// Dismissing the dialog leaves the login page in place so the user can try
		        		// again.
		        		DialogUnit.showDefaultDialog(PageFacebookLogin.this, 0, null, "Facebook錯誤！", "確定", new DialogInterface.OnClickListener()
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
		});
	}
}
