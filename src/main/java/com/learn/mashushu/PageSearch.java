/*
 * Search screen: the user types a query and taps search, and the reply arrives at
 * handlerSearchVideo as a map of categories. The entry under GlobalParams.SEARCH_VIDEO is shown in
 * an XListView, with sharing enabled. After results arrive, searchAnim slides the content panel
 * down and back up, then fixes its final spot with a negative top margin. On the first search it
 * also lifts the panel by the header image height. Pull-to-refresh and load-more wait two seconds,
 * call initData again and reset the list header.
 */
package com.learn.mashushu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.XListView;
import com.garsalix.Utility.ViewAdjuster;
import com.learn.mashushu.Utility.ButtonTouchEffect;
import com.learn.mashushu.Utility.NetworkUtil;
import com.learn.mashushu.Utility.VideoListAdapter;
import com.learn.mashushu.Utility.WebServiceDO.VideoCategory;
import com.learn.mashushu.Utility.WebServiceFunc;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class PageSearch extends Activity{
	
	private Handler mHandler;
	/**
	 * Holds the last search reply; it is cleared before each new search and replaced by the reply
	 * map.
	 */
	private HashMap<String, VideoCategory> mapSearch;
	private XListView xlv; 
	private EditText mEditTextInput;
	/**
	 * Stays true until the first down animation ends, so only the first search lifts the panel by
	 * the header height.
	 */
	private boolean isFirstSearch = true;
	private ViewAdjuster mViewAdjuster;
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_search);
		// initData can run before initView because mEditTextInput is read only inside the click
		// listener, after initView has set it.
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
		// Kept as a field because searchAnim reads its screen scale ratio.
		mViewAdjuster = new ViewAdjuster(480, 800, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
		mViewAdjuster.resetViewChild(this, (RelativeLayout) findViewById(R.id.rlMain));
		mHandler = new Handler();
		mEditTextInput = (EditText)findViewById(R.id.editview_search);
		xlv = (XListView) findViewById(R.id.xListView);
		// Pull-up loading is disabled, but onLoadMore is still wired below.
		xlv.setPullLoadEnable(false);
		xlv.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// After 2000 ms, initData only binds the button listeners again, so a refresh does
				// not re-run the search.
				mHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						initData();
						onLoaded();		
					}
					
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				mHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						initData();
						onLoaded();		
					}
					
				}, 2000);
			}
			
		});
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
		
		Button btnSearch = (Button)findViewById(R.id.btnSearch);
		ButtonTouchEffect.buttonEffect(btnSearch);
		btnSearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty input does nothing at all, not even hiding the keyboard.
				if(!mEditTextInput.getText().toString().equals("")){
					
					if(NetworkUtil.checkNetworkStatus(PageSearch.this)){
						
						if(mapSearch != null){
							mapSearch.clear();
							mapSearch = null;
						}
						
						// The dialog cannot be cancelled by the user; handlerSearchVideo dismisses
						// it on any reply code.
						mProgressDialog = ProgressDialog.show(PageSearch.this, null, getString(R.string.loading), false);
						
						WebServiceFunc.searchVideo(PageSearch.this, handlerSearchVideo, mEditTextInput.getText().toString());
					}else{
						Toast.makeText(PageSearch.this, getString(R.string.non_network), Toast.LENGTH_LONG).show();
					}
					
					// The keyboard is hidden after every non-empty attempt, online or not.
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditTextInput.getWindowToken(), 0);
				}
			}
		});
	}
	
	
	private void onLoaded() {
		xlv.stopRefresh();
		xlv.stopLoadMore();
		xlv.setRefreshTime("剛剛");
	}
	
	private void searchAnim(){
		final RelativeLayout rlContent = (RelativeLayout)findViewById(R.id.rlContent);
		final RelativeLayout rlSearch = (RelativeLayout)findViewById(R.id.rlSearch);
		final ImageView ivMashushu = (ImageView)findViewById(R.id.ivMashushu);
		// For example, with an 800-pixel screen and a 100-pixel bar whose top is at y=200, downY
		// is 800-100-200=500, so the panel slides until the bar meets the screen bottom.
		int searchHeight = rlSearch.getMeasuredHeight();
		int[] rlSearchLocation = {-1,-1};
		rlSearch.getLocationOnScreen(rlSearchLocation);
		final int downY = GlobalParams.SCREEN_HEIGHT - searchHeight - rlSearchLocation[1];
		final int topYOrg = ivMashushu.getMeasuredHeight();
		// The header height minus 40 reference pixels, scaled; with a 200-pixel header and a ratio
		// of 1.5 this is 200-60=140, truncated by the int cast.
		final int topMargin = (int)(ivMashushu.getMeasuredHeight() - 40 * mViewAdjuster.getScreenScaleRatio());
		Log.i("searchAnim", "downY = " + downY);
		Log.i("searchAnim", "topY = " + topYOrg);
		final TranslateAnimation anim = new TranslateAnimation(0, 0, 0, downY);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				// Later searches leave topY at 0, so the second leg returns to the starting
				// offset. The first search ends topYOrg above it and hides the list until that leg
				// starts.
				int topY = 0;
				if(isFirstSearch){
					isFirstSearch = false;
					topY = topYOrg;
					
					View viewListView = findViewById(R.id.rlListView);
					viewListView.setVisibility(View.GONE);
				}
				
				TranslateAnimation anim = new TranslateAnimation(0, 0, downY, -topY);
		        anim.setDuration(500);
		        anim.setInterpolator(new AccelerateInterpolator());
		        anim.setAnimationListener(new AnimationListener() {
		        	
					@Override
					public void onAnimationStart(Animation animation) {
						View viewListView = findViewById(R.id.rlListView);
						viewListView.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						
						// A view animation does not move the layout, so the end offset is made
						// permanent with a negative top margin. The params are copied from
						// rlSearch's, not rlContent's.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rlSearch.getLayoutParams());
				        params.setMargins(0, -topMargin , 0, 0);
				        rlContent.setLayoutParams(params);

					}
		        	
		        });
				rlContent.startAnimation(anim);


			}
        	
        });
		rlContent.startAnimation(anim);
	}
	
	private void updateListView(){
		// Requires a reply map; the animation runs even when the category or its list is missing.
		if(xlv != null && mapSearch != null){
			VideoCategory wsdoCategory = mapSearch.get(GlobalParams.SEARCH_VIDEO);
			if(wsdoCategory != null){
				if(wsdoCategory.lstFreeVideoDO != null){
					VideoListAdapter vla = new VideoListAdapter(PageSearch.this, wsdoCategory.lstFreeVideoDO);
					vla.isShowShare = true;
					xlv.setAdapter(vla);
				}
			}
			searchAnim();
		}
	}
	
	/**
	 * The progress dialog is dismissed first for every message. Codes 3 and 4 mean success, and a
	 * null or empty map leaves the list as it was.
	 */
	private Handler handlerSearchVideo = new Handler () { 
		@Override 
		public void dispatchMessage (Message msg) {

			if(mProgressDialog != null)
				mProgressDialog.dismiss();
			
			switch (msg.what) { 
			case 3:
			case 4: 
				// Unchecked cast: the search call is expected to put this map type in msg.obj.
				mapSearch = (HashMap<String, VideoCategory>) msg.obj;
				if(mapSearch != null && mapSearch.size() > 0){
					updateListView();
				}
				break;
			default: 
				Toast.makeText(PageSearch.this, getString(R.string.non_network), Toast.LENGTH_LONG).show();
				break; 
			} 
		} 
	};
}
