/*
 * Plays a local video whose path, title, description and category arrive as Intent extras. On each
 * resume a background thread decodes the source file into a fixed play.mp4 under the app's data
 * folder, then posts a message to CallbackHandler, which calls playVideo on the main thread.
 * onPause stops playback, bumps iDecodeRun so a late decode message is dropped, and deletes
 * play.mp4. The layout follows orientation: landscape hides the title and description and gives
 * the video the whole screen, portrait shows them above a video area of scaled fixed height. A
 * decode or playback error shows a dialog whose button closes the activity.
 */
package com.learn.mashushu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garsalix.Utility.ViewAdjuster;
import com.learn.mashushu.Utility.FileUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class PageLocalPlay extends Activity {

	/**
	 * Source file path from the VideoPath extra, set in initData; the decode thread reads it as
	 * input.
	 */
	private 		String 			strVideoPath;
	private 		VideoView		mVideoView;
	private 		MediaController	mController;
	private 		RelativeLayout	rlTitle, rlContent, rlVideoView;
	/**
	 * Scale factor from ViewAdjuster; portrait video height is 300 times this, e.g. 1.5 gives 450
	 * pixels.
	 */
	private			float			fRatio			= 1.0f;
	/**
	 * True once onPause has run; initData and onDestroy clear it, and onError only shows its
	 * dialog while it is false.
	 */
	private 		boolean 		isPause 		= false;
	// Counts the pauses; a decode plays only if no pause came since it started.
	private 		int 			iDecodeRun		= 0;
	
	// Handler Object variable
	private 		CallbackHandler mCallbackHandler = new CallbackHandler(this); 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_local_play);
		
		initView();
		initData();
	}

	private void initView(){
		ViewAdjuster va		= new ViewAdjuster(480, 800, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
		va.resetViewChild(this,(RelativeLayout)findViewById(R.id.rlMain));
		
		// fRatio must be read before setOrientation, which uses it for the portrait height.
		fRatio       = va.getScreenScaleRatio();
		rlTitle      = (RelativeLayout)findViewById(R.id.rlTitle);
		rlContent    = (RelativeLayout)findViewById(R.id.rlContent);
		rlVideoView  = (RelativeLayout)findViewById(R.id.rlVideoView);
		
		// Sets the layout for the orientation at creation time; later changes arrive through
		// onConfigurationChanged.
		setOrientation(getResources().getConfiguration().orientation);
	}

	private void initVideo() {
        try {
			PackageManager packageManager 		= getPackageManager();
			String 	strPackagePath  = getPackageName();
			PackageInfo packageInfo 			= packageManager.getPackageInfo(strPackagePath, 0); 
			// The decoded copy is written under the app's data directory, inside
			// GlobalParams.VIDEO_FOLDER.
			final String  strDataPath = packageInfo.applicationInfo.dataDir;
        	
			// Show dialog for loading...
			final ProgressDialog progressDialog = ProgressDialog.show(this, null, this.getString(R.string.loading));
			// Snapshot of the pause counter when this decode starts, sent as arg1; e.g. started at
			// 2, a pause makes it 3, and the handler then drops the message carrying 2.
			final int iRun = iDecodeRun;

			// Create Thread to run
			Thread decodeThread = new Thread(new Runnable(){
				public void run(){
					try {
			        	// This path must match the one deleted in onPause. The decoded file always
			        	// gets the same name, so each run overwrites it, one run at a time.
			        	String  strPlayPath = strDataPath + File.separator + GlobalParams.VIDEO_FOLDER + File.separator + "play.mp4";
			        	// Locking on the class object serializes decodes across every instance of
			        	// this activity, not just this one.
			        	synchronized (PageLocalPlay.class) {
			        		FileUtil.decodeFile(new File(strVideoPath), new File(strPlayPath));
			        	}
						
						// Set Message Object
		        		Message message = new Message();
		        		// what = 1 is the only code CallbackHandler acts on. The handler was
		        		// created on the main thread, so playVideo runs there, unless a pause
		        		// came after this run started (arg1).
		        		message.what    = 1;
		        		// The decoded file's path, which playVideo opens.
		        		message.obj     = strPlayPath;
		        		message.arg1    = iRun;

		        		// Set data to transmit
		        		mCallbackHandler.sendMessage(message);
					} catch (Exception e) {
						// Decode failures end here; this dialog only finishes the activity and,
						// unlike playVideo's error dialogs, deletes no file.
						e.printStackTrace();
						
						// Dialogs must be shown on the UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(PageLocalPlay.this);
								alertDialog.setTitle(null);
								alertDialog.setMessage(PageLocalPlay.this.getString(R.string.play_error));
								alertDialog.setCancelable(false);
								alertDialog.setPositiveButton(PageLocalPlay.this.getString(R.string.button_ok), 
															  new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																	PageLocalPlay.this.finish();
																	dialog.dismiss();
																}
															  }
															 );
								alertDialog.show();
							}
						});
					} finally {
						// Dismiss progress dialog
						progressDialog.dismiss();
					}
				}
			});

			// onResume returns at once while the progress dialog stays up until the thread's
			// finally block.
			decodeThread.start();
		} catch (Exception e) {
			// Only failures before the thread starts reach this catch; decode errors are handled
			// inside the thread.
			Log.e("initVideo", "" + e.getMessage());
		}
	}

	private void initData(){
		isPause = false;
		// The launching Intent must carry these extras, since getExtras() and VideoType are used
		// without null checks.
		strVideoPath = this.getIntent().getExtras().getString("VideoPath");

		// Set Description Data
		((TextView)findViewById(R.id.tvDesc)).setText(this.getIntent().getExtras().getString("VideoDesc"));
		((TextView)findViewById(R.id.tvTitle)).setText(this.getIntent().getExtras().getString("VideoTitle"));
		
		// Set Category background
		String strCategory = this.getIntent().getExtras().getString("VideoType");
		ImageView ivBackground = (ImageView)findViewById(R.id.ivBackground);
		// An unknown category leaves ivBackground with whatever the layout gives it.
		if(strCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_GITER)){
			ivBackground.setImageResource(R.drawable.play_guitar_buy);
		}else if(strCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ST)){
			ivBackground.setImageResource(R.drawable.play_st_buy);
		}else if(strCategory.equals(GlobalParams.VIDEO_CATEGORY_TYPE_ULELELE)){
			ivBackground.setImageResource(R.drawable.play_ukelele_buy);
		}
	}

	private void playVideo(String videoUrl)
	{	try{
            // A throwaway MediaPlayer prepares the file synchronously and is released in finally;
            // a file that cannot be opened throws here and reaches the catch dialog before the
            // VideoView is touched.
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(videoUrl);
                mp.prepare();
            } finally {
                mp.release();
            }
            
			mController   = new MediaController(this);
			mVideoView    = (VideoView) findViewById(R.id.videoview);
			mVideoView.setMediaController(mController);
			mController.show();
			mVideoView.setVideoPath(videoUrl);
			
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Completion is only logged; the activity stays open.
					Log.e("onCompletion","Play Video Completion");
				}
			});
			
			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("onError","Play Video Error, errorCode = "+what+", "+extra );
					if(!isPause){
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(PageLocalPlay.this);
						alertDialog.setTitle(null);
						alertDialog.setMessage(PageLocalPlay.this.getString(R.string.play_error));
						alertDialog.setCancelable(false);
						alertDialog.setPositiveButton(PageLocalPlay.this.getString(R.string.button_ok), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Delete video
								File file = new File(PageLocalPlay.this.getIntent().getExtras().getString("VideoPath"));
								if(file.exists()){
									if(!file.delete()){
										Log.e("onError","Delete video failed!");
									}
								}
								// exit
								PageLocalPlay.this.finish();
								dialog.dismiss();
							}
						});

						alertDialog.show();
					}
					// Returning true marks the error as handled, so VideoView does not go on to
					// call the completion listener.
					return true;
				}
			});

			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// VideoView prepares the file asynchronously; playback starts only once this
					// callback fires.
					mVideoView.start();
				}
			});
			
			mVideoView.requestFocus();
		}catch(Exception e){
			Log.e("playVideo", ""+e.getMessage());
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(PageLocalPlay.this);
			alertDialog.setTitle(null);
			alertDialog.setMessage(PageLocalPlay.this.getString(R.string.play_error));
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(PageLocalPlay.this.getString(R.string.button_ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Delete video
					File file = new File(PageLocalPlay.this.getIntent().getExtras().getString("VideoPath"));
					if(file.exists()){
						if(!file.delete()){
							Log.e("onError","Delete video failed!");
						}
					}
					// exit
					PageLocalPlay.this.finish();
					dialog.dismiss();
				}
			});

			alertDialog.show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every resume starts a new decode, since onPause deleted the previous play.mp4.
		initVideo();
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		// Incrementing the counter makes any decode message still in flight fail the check in
		// handleMessage.
		iDecodeRun++;
		releaseVideo();
		try {
			PackageManager packageManager 		= getPackageManager();
			String 	strPackagePath  = getPackageName();
			PackageInfo packageInfo 			= packageManager.getPackageInfo(strPackagePath, 0); 
			strPackagePath = packageInfo.applicationInfo.dataDir;
			
        	// Same path the decode thread writes, so the decoded copy is removed whenever the
        	// activity pauses.
        	File file = new File(strPackagePath + File.separator + GlobalParams.VIDEO_FOLDER + File.separator + "play.mp4");
			if(file.exists()){
				file.delete();
			}
		} catch (Exception e) {
			Log.e("onPause", "" + e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isPause = false;
		releaseVideo();
		
		RelativeLayout 	rlMain = (RelativeLayout)findViewById(R.id.rlMain);
		if(rlMain != null){
			new ViewAdjuster().releaseImageUnit(this, rlMain);
		}
	}
	
	private void releaseVideo(){
		// Stop play video
		if((mVideoView != null) && (mVideoView.isPlaying())){
			mVideoView.stopPlayback();
		}
	}
	
	
	private void setOrientation(int orientation){
		// Landscape: title and description hidden, video area set to the full display width and
		// height with no left margin.
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			// Hide title and content
			rlTitle.setVisibility(View.GONE);
			rlContent.setVisibility(View.GONE);
			
			// Set video area width and height same to the screen
			if(rlVideoView != null){
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlVideoView.getLayoutParams();
				params.width  		= dm.widthPixels; 
				params.height 		= dm.heightPixels; 
				params.leftMargin 	= 0;
				rlVideoView.setLayoutParams(params);
			}
		}else if(orientation == Configuration.ORIENTATION_PORTRAIT){
			// Show title and content
			rlTitle.setVisibility(View.VISIBLE);
			rlContent.setVisibility(View.VISIBLE);
			
			// Set video area to screen width and a scaled fixed height
			if(rlVideoView != null){
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlVideoView.getLayoutParams();
				params.width  		= dm.widthPixels; 
				// Portrait height scales the 300 base by fRatio, while width follows the display.
				params.height 		= (int)(300 * fRatio); 
				rlVideoView.setLayoutParams(params);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Android calls this only when the activity is declared to handle configuration changes
		// itself; the layout is then switched without recreating the activity.
		setOrientation(newConfig.orientation);
	}
	
	/*
	 * Define Handler receive the message from callback
	 */
	private static class CallbackHandler extends Handler {
		/**
		 * A weak reference keeps a queued message from holding the activity alive; if it has been
		 * collected, handleMessage does nothing.
		 */
		private final WeakReference<PageLocalPlay> mActivity; 
		
		CallbackHandler(PageLocalPlay activity) { 
			mActivity = new WeakReference<PageLocalPlay>(activity);
		}

		@Override 
		public void handleMessage(Message msg) {
			PageLocalPlay activity = mActivity.get();
			if (activity != null) {
				switch (msg.what){
				case 1:
					// The message plays only if no onPause has incremented the counter since its
					// decode started.
					if (msg.arg1 == activity.iDecodeRun)
						activity.playVideo((String)msg.obj);
					break;
				default:
					break;
				}
			}
		}
	};	
}
