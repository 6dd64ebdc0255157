/*
 * Shows a help walkthrough of four images in a ViewPager, one PlaceholderFragment per image, which
 * SectionsPagerAdapter builds from VIEW_PAGER_IMAGES with its index and the total page count
 * stored in the fragment's arguments. Tapping a page's image calls back into the activity's
 * goToPageNum to move to the next index, and the last page also shows an exit layout that finishes
 * the activity. The back key is ignored, so the walkthrough is left through those click handlers.
 */
package com.learn.mashushu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garsalix.Utility.ViewAdjuster;

public class PageHelp extends FragmentActivity {
	private ViewAdjuster 		mViewAdjuster;
	/**
	 * Page order of the walkthrough; its length sets both the adapter's page count and the upper
	 * bound checked in goToPageNum.
	 */
	private final int[]			VIEW_PAGER_IMAGES = { 	R.drawable.page01, 
		    										  	R.drawable.page02, 
		    										  	R.drawable.page03, 
		    										  	R.drawable.page04 };

	private SectionsPagerAdapter 	mSectionsPagerAdapter;

	private ViewPager				mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_help);

		initView();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		RelativeLayout 	rlMain = (RelativeLayout)findViewById(R.id.rlMain);
		// The null check skips the release step when the content view has no rlMain.
		if(rlMain != null){
			new ViewAdjuster().releaseImageUnit(this, rlMain);
		}
	}

	/**
	 * The empty body keeps the back key from closing the help screen; onClick's finish calls are
	 * the way out.
	 */
	@Override
	public void onBackPressed() {
		//do nothing;
	}
    
	private void initView(){
		// The adjuster gets a 480x800 base size and the screen size from GlobalParams, and is
		// applied to rlMain's children before the pager is filled.
		mViewAdjuster        = new ViewAdjuster(480, 800, GlobalParams.SCREEN_WIDTH, GlobalParams.SCREEN_HEIGHT, false);
		mViewAdjuster.resetViewChild(this,(RelativeLayout)findViewById(R.id.rlMain));

		// The support FragmentManager is available because this class extends FragmentActivity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), VIEW_PAGER_IMAGES);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
	}

	/**
	 * A fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements View.OnClickListener {
		/**
		 * Keys for the Bundle set in newInstance and read back in onCreateView.
		 */
		private final static String ARG_SECTION_IMAGE = "ARG_SECTION_IMAGE";
		private final static String ARG_SECTION_INDEX = "ARG_SECTION_INDEX";
		private final static String ARG_SECTION_COUNT = "ARG_SECTION_COUNT";
		/**
		 * Zero-based index of this page, loaded in onCreateView and used by onClick to ask for the
		 * following page.
		 */
		private int currentPageNum = 0; 
		private Context mContext;
		private View mView;

		/**
		 * Returns a new instance of this fragment for the given image,
		 * page index and page count.
		 */
		public static PlaceholderFragment newInstance(Context context, int imageID, int pageNum, int pageCount) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			// mContext is set here directly rather than from the arguments Bundle; onDestroy
			// passes it to releaseImageUnit.
			fragment.mContext = context;

			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_IMAGE, imageID);
			args.putInt(ARG_SECTION_INDEX, pageNum);
			args.putInt(ARG_SECTION_COUNT, pageCount);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public void onDestroy() {
			// mView is null if onCreateView never ran, in which case nothing is released.
			if (mView != null) {
				RelativeLayout rlMain = (RelativeLayout) mView.findViewById(R.id.rlMain);
				if (rlMain != null) {
					new ViewAdjuster().releaseImageUnit(mContext, rlMain);
				}
			}
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mView = inflater.inflate(R.layout.fragment_help, container, false);
			
			int imageID = getArguments().getInt(ARG_SECTION_IMAGE);
			// All three values come from the Bundle built in newInstance, so this fragment must be
			// created through that method.
			currentPageNum = getArguments().getInt(ARG_SECTION_INDEX);
			int pageCount = getArguments().getInt(ARG_SECTION_COUNT);

			ImageView imageView = (ImageView) mView.findViewById(R.id.section_image);
			imageView.setBackgroundResource(imageID);
			imageView.setOnClickListener(this);
			
			// Only the last page shows the exit layout: with four images pageCount is 4, so only
			// index 3 makes rlMainButton visible and wires it to onClick.
			if(currentPageNum == pageCount-1){
				RelativeLayout btnExit = (RelativeLayout)mView.findViewById(R.id.rlMainButton);
				btnExit.setVisibility(View.VISIBLE);
				btnExit.setOnClickListener(this);
			}
			
			return mView;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.section_image:
				((PageHelp) getActivity()).goToPageNum(currentPageNum+1);
				break;
			case R.id.rlMainButton:
				getActivity().finish();
				break;
			case R.id.button_login:
				getActivity().finish();
				break;
			default:
				break;
			}
		}
		
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		private int[] images;
		public SectionsPagerAdapter(FragmentManager fm, int[] images) {
			super(fm);
			this.images = images;
		}

		@Override
		public Fragment getItem(int position) {
			// Each fragment gets the enclosing activity as its context, the image at this
			// position, the position itself and the array length as page count.
			return PlaceholderFragment.newInstance(PageHelp.this, images[position], position, images.length);
		}

		@Override
		public int getCount() {
			return images.length;
		}

	}
	
	protected void goToPageNum(int num) {
		Log.i("goToPageNum",num+"/"+VIEW_PAGER_IMAGES.length);
		// Moves only when num is below the page count, e.g. 4 of 4 is logged and ignored.
		if(num<VIEW_PAGER_IMAGES.length){
			mViewPager.setCurrentItem(num);
		}
	}

}
