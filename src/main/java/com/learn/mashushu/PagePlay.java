/*
 * Plays one video, named by the "VideoId" intent extra, in an embedded YouTube player, with its
 * title, description, like count, like and share buttons and a banner ad around it. onCreate reads
 * the extras and inflates the layout, then runs initView, initVideo, initData, setListner and
 * setAdMob in that order. Player setup finishes later in onInitializationSuccess, which stores the
 * player in mYouTubePlayer. The isShow flag decides whether the bottom like/share bar is shown,
 * whether the like count is fetched from the server, and whether rotation hides and restores that
 * bar. Two handlers take the web-service replies: adding a like triggers a new count fetch, and
 * that reply updates tvLike.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.BaseRequestListener;
import com.facebook.android.FaceBookAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;
import com.garsalix.Utility.ViewAdjuster;
import com.learn.mashushu.Utility.LikeShareHelper;
import com.learn.mashushu.Utility.WebServiceFunc;
import com.learn.mashushu.Utility.YouTubeFailureRecoveryActivity;

/**
 * Suppresses the lint warning raised by the two anonymous Handler fields declared at the end of
 * the class.
 */
@SuppressLint("HandlerLeak")
public class PagePlay extends YouTubeFailureRecoveryActivity {
	
	/**
	 * Set only in onInitializationSuccess for a player that was not restored, and null until then,
	 * so setOrientation and onConfigurationChanged check it before use.
	 */
	private YouTubePlayer mYouTubePlayer;
	private TextView tvLike;
	private RelativeLayout rlTitle;
	private RelativeLayout rlBottom;
	private RelativeLayout rlAd;
	private String mVideoId;
	private String mVideoName;
	/**
	 * Copied from the "ShowShare" extra in onCreate, and false when that extra is absent.
	 */
	private boolean isShow = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Precondition: the starting intent must carry extras, because getExtras() is dereferenced
		// with no null check here and throughout the class.
		isShow = getIntent().getExtras().getBoolean("ShowShare", false);
		mVideoId = getIntent().getExtras().getString("VideoId");
		
		// The window feature has to be requested before setContentView adds content, or the
		// platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_play);
		 
		// Order matters: initView caches rlAd before setListner reads its layout params, and
		// initVideo relies on mVideoId and isShow being set above.
		initView();
		initVideo();
		initData();
		setListner();
		setAdMob();
	}
	
	/**
	 * onConfigurationChanged only fires on a later change, so a player that starts in landscape is
	 * switched to fullscreen here.
	 */
	private void setOrientation(){
		// Rotation 90 or 270 from the display's natural orientation counts as landscape, for
		// example a phone held sideways.
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        final boolean landscape = rotation == Surface.ROTATION_90
                                  || rotation == Surface.ROTATION_270;
        if (landscape) {
        	if (mYouTubePlayer != null)
        		mYouTubePlayer.setFullscreen(true);
        }
	}
	
	/* (非 Java 註釋)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Passes the root layout to ViewAdjuster.releaseImageUnit before the superclass teardown,
		// and skips that step if findViewById returns null.
		RelativeLayout rlMain = (RelativeLayout)findViewById(R.id.rlMain);
		if(rlMain != null){
			ViewAdjuster va = new ViewAdjuster();
			va.releaseImageUnit(this, rlMain);
		}
		super.onDestroy();
	}
	
	private void initView(){
		tvLike = (TextView)findViewById(R.id.tvLike);
		rlTitle = (RelativeLayout)findViewById(R.id.rlTitle);
		rlBottom = (RelativeLayout)findViewById(R.id.rlBottom);
		rlAd = (RelativeLayout)findViewById(R.id.rlAd);
	}
	
	private void initVideo(){
		// Builds a ViewAdjuster from a 480x800 reference size and the screen size stored in
		// GlobalParams, then applies it to the children of rlMain.
		ViewAdjuster va = new ViewAdjuster(480, 800, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
		va.resetViewChild(this, (RelativeLayout) findViewById(R.id.rlMain));
		// "VideoType" must be present, because strCategory.equals throws on null; any other
		// category leaves the layout's default background.
		String strCategory = getIntent().getExtras().getString("VideoType");
		
		ImageView ivBackground = (ImageView)findViewById(R.id.ivBackground);
		
		if(strCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_GITER))
			ivBackground.setImageResource(R.drawable.play_guitar);
		else if(strCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ST))
			ivBackground.setImageResource(R.drawable.play_st);
		else if(strCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ULELELE))
			ivBackground.setImageResource(R.drawable.play_ukelele);
		
		YouTubePlayerView youTubeView = (YouTubePlayerView)findViewById(R.id.ytbVideo);
		// This activity is the initialization listener, so the result arrives asynchronously in
		// onInitializationSuccess.
		youTubeView.initialize(GlobalParams.YOUTUBE_DEVELOPER_KEY, this);
		// Records a watch for this video on the server each time initVideo runs.
		WebServiceFunc.addWatch(this, mVideoId);
		
		// The count is fetched only when the bar that shows it is visible; handlerVideoLike's
		// reply overwrites the "GoodNum" text that initData puts in tvLike.
		if(isShow)
			WebServiceFunc.getVideoLikes(PagePlay.this, handlerVideoLike, mVideoId);
	}
	
	private void setListner(){
		RelativeLayout rlBottom = (RelativeLayout)findViewById(R.id.rlBottom);
		if(!isShow){
			rlBottom.setVisibility(View.GONE);
			
			// While the bottom bar is hidden, the ad container is pinned to the parent's bottom
			// edge.
			RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)rlAd.getLayoutParams();
			rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			rlAd.setLayoutParams(rllp);
		}else{
			rlBottom.setVisibility(View.VISIBLE);
		}
		
		ImageButton imbtnLike = (ImageButton)findViewById(R.id.imbtnLike);
		imbtnLike.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LikeShareHelper lsh = new LikeShareHelper(PagePlay.this);
				String strVideoId = getIntent().getExtras().getString("VideoId");
				// A false result from saveLikeData is treated as "already liked": there is no
				// server call, only a short toast. On true, the like goes to the server and the
				// icon switches to the on state at once, before the server answers.
				if(lsh.saveLikeData(strVideoId)){
					WebServiceFunc.addLike(PagePlay.this, handlerAddLike, strVideoId);
					
					ImageButton imbtnLike = (ImageButton)findViewById(R.id.imbtnLike);
					imbtnLike.setImageResource(R.drawable.play_like_on);
				}else{
					Toast.makeText(PagePlay.this, "已加入", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageButton imbtnShare = (ImageButton)findViewById(R.id.imbtnShare);
		imbtnShare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LikeShareHelper lsh = new LikeShareHelper(PagePlay.this);
				// The id is read again from the extras, not from mVideoId, and is final so the
				// request listener can capture it.
				final String strVideoId = getIntent().getExtras().getString("VideoId");
				// The share runs only after the profile request completes, and onComplete does not
				// read the response itself.
				final FaceBookAdapter fba = new FaceBookAdapter(PagePlay.this);
				// shareVideo adds the star and posts; an exception from it shows a toast.
				// It is posted through runOnUiThread in case onComplete runs off the main thread.
				fba.getMe(new BaseRequestListener(){

					@Override
					public void onComplete(final String response, final Object state) {
						try{
							WebServiceFunc.shareVideo(PagePlay.this, strVideoId, mVideoName);
						}catch(Exception ex){
							ex.printStackTrace();
							runOnUiThread(new Runnable(){

								@Override
								public void run() {
									Toast.makeText(PagePlay.this, "分享失敗", Toast.LENGTH_SHORT).show();
								}
								
							});
						}
					}
				}, true);
			}
		});
	}
	
	/**
	 * The banner is built in code; its size and unit id are set before loadAd, which the Mobile
	 * Ads library requires.
	 */
	private void setAdMob(){
		RelativeLayout rlAdBanner = (RelativeLayout)findViewById(R.id.rlAd);
		if(rlAdBanner != null){
			AdView adView = new AdView(this);
			rlAdBanner.addView(adView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	
/**
 * Called by handlerVideoLike with the parsed server count.
 */
public void updateVideoLikes(int iCount){
		Log.i("updateVideoLikes", "iCount =  " + iCount);
		tvLike.setText(iCount + "");
	}
	
	/**
	 * 初始化資料
	 */
	private void initData(){
		
		// Cached in a field because the share listener sends the title later.
		mVideoName = getIntent().getExtras().getString("VideoTitle");
		
		TextView tvDesc = (TextView)findViewById(R.id.tvDesc);
		tvDesc.setText(getIntent().getExtras().getString("VideoDesc"));
		
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(mVideoName);
		
		TextView tvLike = (TextView)findViewById(R.id.tvLike);
		// The starting count is the raw "GoodNum" string.
		tvLike.setText(getIntent().getExtras().getString("GoodNum"));
		
		LikeShareHelper lsh = new LikeShareHelper(PagePlay.this);
		// Restores the "liked" icon for a video that LikeShareHelper already has stored.
		if(lsh.isLikeDataStored(getIntent().getExtras().getString("VideoId"))){
			ImageButton imbtnLike = (ImageButton)findViewById(R.id.imbtnLike);
			imbtnLike.setImageResource(R.drawable.play_like_on);
		}
				
	}
	
	@Override
	public void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored) {

		// Only a new, non-restored player is stored and configured here.
		if(!wasRestored){
			mYouTubePlayer = player;
			player.cueVideo(getIntent().getExtras().getString("VideoId"));
			// With this flag the player changes the screen orientation when it enters or leaves
			// fullscreen.
			player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION);
   			// Hides the status bar for this window.
   			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
   			// loadVideo starts playback right away.
   			player.loadVideo(getIntent().getExtras().getString("VideoId"));
   			// With the button hidden, fullscreen is driven only by orientation, through
   			// setOrientation and onConfigurationChanged.
   			player.setShowFullscreenButton(false);
   			
   		       player.setOnFullscreenListener(new OnFullscreenListener(){

				@Override
				public void onFullscreen(boolean _isFullScreen) {
				}
	   		   
	   	   });
   		       // Called here because the player only becomes available at this point.
   		       setOrientation();
		}
	}
	
	@Override
	protected Provider getYouTubePlayerProvider() {
		// Returns the same view that initVideo initialized.
		return (YouTubePlayerView) findViewById(R.id.ytbVideo);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Called only for the configuration changes this activity is declared to handle.
		super.onConfigurationChanged(newConfig);
		
	    // Landscape hides the title and goes fullscreen, portrait reverses that, and any other
	    // orientation value changes nothing.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	rlTitle.setVisibility(View.GONE);
	    	// The isShow check keeps a bar that setListner hid from reappearing when the device
	    	// returns to portrait.
	    	if(isShow)
	    	rlBottom.setVisibility(View.GONE);
	    	
	    	if(mYouTubePlayer != null)
	    		mYouTubePlayer.setFullscreen(true);
			
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	rlTitle.setVisibility(View.VISIBLE);
	    	if(isShow)
	    	rlBottom.setVisibility(View.VISIBLE);
	    	
	    	if(mYouTubePlayer != null)
	    		mYouTubePlayer.setFullscreen(false);
	    }
	}

	/**
	 * Codes 3 and 4 are treated as success, and any other code shows the no-network toast.
	 */
	private Handler handlerVideoLike = new Handler () { 
		@Override 
		public void dispatchMessage (Message msg) {

			switch (msg.what) { 
			case 3:
			case 4: 
				// A null obj changes nothing and an empty string shows 0. For example "12" shows
				// 12, while non-numeric text makes parseInt throw NumberFormatException.
				String strData = (String) msg.obj;
				int iData = 0;
				if(strData != null){
					if(!strData.equals("")){
						iData = Integer.parseInt(strData);
					}
					updateVideoLikes(iData);
				}
				break;
			default: 
				Toast.makeText(PagePlay.this, getString(R.string.non_network), Toast.LENGTH_LONG).show();
				break; 
			} 
		} 
	};
	
	/**
	 * On success the count is fetched again, so tvLike shows the server total after the like.
	 */
	private Handler handlerAddLike = new Handler () { 
		@Override 
		public void dispatchMessage (Message msg) {

			switch (msg.what) { 
			case 3:
			case 4: 
				WebServiceFunc.getVideoLikes(PagePlay.this, handlerVideoLike, mVideoId);
				break;
			default: 
				Toast.makeText(PagePlay.this, getString(R.string.non_network), Toast.LENGTH_LONG).show();
				break; 
			} 
		} 
	};
	
	
}
