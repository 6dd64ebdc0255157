/*
 * A FrameLayout base for the cards that derives a scale ratio and a layout size from the window,
 * exposes them through getters, and gives empty startCard, endCard and release methods for
 * subclasses to override.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.FrameLayout;

public class BaseAdplayCard extends FrameLayout implements UiAction {
	private static final String BaseAdplayCardTag = "BaseAdplayCard";
	
	protected Context mContext;
	protected int mWindowWidth;
	protected int mWindowHeight;
	protected int mOrientation;
	protected boolean mIsTablet;
	protected double mRatio;
	protected int mWidth;
	protected int mHeight;
	
	public BaseAdplayCard(Context context, int window_width, int window_height, int orientation) {
		super(context);
				
		mContext = context;
		mWindowWidth = window_width;
		mWindowHeight = window_height;
		mOrientation = orientation;
		
		// Same adjustment as AdplayView: portrait 1200x1920 has 1920 < 1992, so mIsTablet is set
		// and mWindowWidth becomes 1080.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	mIsTablet = mWindowWidth < mWindowHeight * 1.66;
	    	if (mIsTablet) {
	    		mWindowHeight = mWindowWidth * 9 / 16;
	    	}
	    } else {
	    	mIsTablet = mWindowHeight < mWindowWidth * 1.66;
	    	if (mIsTablet) {
	    		mWindowWidth = mWindowHeight * 9 / 16;
	    	}
	    }
	    final double REFERENCE_WIDTH = 1280;
		
		// Portrait window height 1920 gives a ratio of 1.5, so mWidth is (int)(672*1.5) = 1008 and
		// mHeight is 1794.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mRatio = mWindowWidth / REFERENCE_WIDTH;
		} else {
			mRatio = mWindowHeight / REFERENCE_WIDTH;
		}
		
		final int REAL_WIDTH = 672;
		final int REAL_HEIGHT = 1196;
		final int REAL_LANDSCAPE_WIDTH = 1160;
		final int REAL_LANDSCAPE_HEIGHT = 653;
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mWidth = (int)(REAL_LANDSCAPE_WIDTH * mRatio);
		} else {
			mWidth = (int)(REAL_WIDTH * mRatio);
		}
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mHeight = (int)(REAL_LANDSCAPE_HEIGHT * mRatio);
		} else {
			mHeight = (int)(REAL_HEIGHT * mRatio);
		}
	}
	
	/**
	 * These sizes are what AbstractUiFlow swaps to lay out the turned landscape AdplayView.
	 */
	public int getLayoutWidth() {
		return mWidth;
	}
	
	public int getLayoutHeight() {
		return mHeight;
	}
	
	public boolean isTabletLayout() {
		return mIsTablet;
	}
	
	public double getRatio() {
		return mRatio;
	}
	
	@Override
	public void startCard() {
		// nothing to do
	}
	
	@Override
	public void endCard() {
		// nothing to do
	}
	
	@Override
	public void release() {
		// nothing to do
	}
}
