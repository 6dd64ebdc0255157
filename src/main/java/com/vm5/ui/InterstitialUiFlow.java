/*
 * Runs the interstitial ad's card flow on top of AbstractUiFlow: it builds the intro card and both
 * exception cards, arms an auto to-store timer when the flow starts, and reacts to intro detection
 * and bad network. The introDetectPassed flag, set in onIntroDetectPass, decides which exception
 * card a bad network leads to. Before the pass, pending intro start and detect messages are
 * dropped as well and the intro exception card is shown. The pending MSG_UI_TOSTORE timer is
 * cancelled once playing starts or bad network hits. Cards share mIntroCard and mBlurBitmap with
 * the superclass, and their work goes through mUiHandler.
 */
package com.vm5.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.vm5.adplay.Constants;
import com.vm5.utils.AdLog;

/**
 * FlowControler in Interstitial, include IntroCard, IntroExceptionCard, ExceptionCard 
 *
 */

public class InterstitialUiFlow extends AbstractUiFlow {
	private static final String LOG_TAG = "InterstitialUiFlow";
	/**
	 * Set once detection passes and never reset here; onBadNetworkStart uses it to pick between
	 * the two exception cards.
	 */
	private boolean introDetectPassed = false;
	
	public InterstitialUiFlow(Context context, int width, int height, int orientation, Handler uiHandler) {
		super(context, width, height, orientation, uiHandler);
		setBackgroundColor(Constants.COLOR_BG_GRAY);
	}

	@Override
	public void start(){
		super.start();
		// auto to-store timer in intro
		Message msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_INTRO_AUTO, 0); // 30 seconds timer
		mUiHandler.sendMessageDelayed(msg, 30000L);
	}
	
	/**
	 * Intro Card
	 */
	@Override
	public BaseAdplayCard initIntroCard(){
		InterstitialIntroCard introCard = new InterstitialIntroCard(mContext, mWindowWidth, mWindowHeight, mOrientation);
		introCard.setContentDescription("intro_view");
		introCard.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				performUIAction(UiAction.UI_ACTION_INTRO_FIRST_CLICK);
			}
        });
        // The play button reports the same first click as a tap on the card, then queues
        // start-button click before play start; both go through mUiHandler, so they are handled in
        // that order.
        introCard.setPlayBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performUIAction(UiAction.UI_ACTION_INTRO_FIRST_CLICK);
				
				// start button clicked -> start playing
				mUiHandler.sendEmptyMessage(UiAction.MSG_UI_INTRO_START_BTN_CLICK);
				mUiHandler.sendEmptyMessage(UiAction.MSG_UI_PLAY_START);
			}
		});
        // Every resource key fetched here is released in releaseIntroCard, so a new key must be
        // added in both places.
        introCard.setApkBgImage(getResource(-100, 4, getAdId()));
        introCard.setDescImage(getResource(-8, mOrientation, getLang()));
        introCard.setPlayBtnImage(getResource(-9, 3, null));
        introCard.setPlayBtnShadowImage(getResource(-10, 3, null));
		return introCard;
	}
	
	/**
	 * Release Intro Card
	 */
	@Override
	protected void releaseIntroCard() {
		// Posted to mUiHandler so the view removal runs on the handler's thread; the null check
		// inside makes a second call do nothing.
		mUiHandler.post(new Runnable(){
			@Override
			public void run(){
				if(mIntroCard != null){
					// Card release
					mIntroCard.release();
					getInsideLayout().removeView(mIntroCard);
					mIntroCard = null;
					
					// Resource release
					releaseResource(-100);
					releaseResource(-8);
					releaseResource(-9);
					releaseResource(-10);
				}
			}
		});
	}
	
	/**
	 * Intro Exception Card
	 */
	@Override
	public BaseAdplayCard initIntroExceptionCard(){
		DefaultExceptionCard exception = new DefaultExceptionCard(mContext, mWindowWidth, mWindowHeight, mOrientation);
		// Blurs the intro card's background, so mIntroCard must still be the InterstitialIntroCard
		// built by initIntroCard when this runs.
		mBlurBitmap = generateBlurBitmap(((InterstitialIntroCard)mIntroCard).getBgBitmap(), false);
		exception.setApkBgBlurImage(mBlurBitmap);
		exception.setApkIconImage(getResource(-101, 4, getAdId()));
		exception.setDownloadBtnImage(getResource(-12, 3, null));
		exception.setDownloadBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdLog.d(LOG_TAG, "IntroExceptionCard Download Btn Click");
                performUIAction(UiAction.UI_ACTION_INTROEXCEPTION_TOSTORE);
            }
        });
		exception.setEndPageImage(getResource(-5, mOrientation, getLang()));
		
		exception.setContentDescription("intro_badnet_view");
		exception.setId(Constants.OOPS_LAYOUT_ID);
		return exception;
	}
	
	/**
	 * Exception Card
	 */
	@Override
	public BaseAdplayCard initExceptionCard(){
		DefaultExceptionCard exception = new DefaultExceptionCard(mContext, mWindowWidth, mWindowHeight, mOrientation);
		// Before playback, with the intro card still present, the intro background is blurred;
		// otherwise the no-argument generateBlurBitmap is used.
		if(!mIsPlaying && mIntroCard!=null){
			// in intro detect
			mBlurBitmap = generateBlurBitmap(((InterstitialIntroCard)mIntroCard).getBgBitmap(), false);
		}else{
			// in playing
			mBlurBitmap = generateBlurBitmap();
		}
		
		exception.setApkBgBlurImage(mBlurBitmap);
		exception.setApkIconImage(getResource(-101, 4, getAdId()));
		exception.setDownloadBtnImage(getResource(-12, 3, null));
		exception.setDownloadBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdLog.d("ExceptionCard Download Btn Click");
                performUIAction(UiAction.UI_ACTION_EXCEPTION_TOSTORE);
            }
        });
		exception.setEndPageImage(getResource(-3, mOrientation, getLang()));
		
		exception.setContentDescription("badnet_view");
		exception.setId(Constants.OOPS_LAYOUT_ID);
		return exception;
	}
	
	@Override
	protected void onIntroDetectPass() {
		AdLog.d(LOG_TAG, "onIntroDetectPass");
		introDetectPassed = true;
		// The play button becomes clickable only after detection passes; if the intro card is
		// already gone, only the flag is recorded.
		if(mIntroCard != null)
			((InterstitialIntroCard)mIntroCard).setPlayBtnClickable(true);
	}
	
	/**
	 * Bad network detected, switch to exception card
	 */
	@Override
	protected void onBadNetworkStart(){
		// Repeated bad-network reports are ignored, as are reports after the flow finishes; a
		// poor-network state is ended first so both are not active at once.
		if(!mInBadNetwork && !mIsFinished){
			
			mInBadNetwork = true;
			if(mInPoorNetwork) performUIAction(UiAction.UI_ACTION_POORNET_END);

			if(introDetectPassed){
				mUiHandler.removeMessages(UiAction.MSG_UI_TOSTORE);
				
				// show exception card
				showExceptionCard();
			}else{
				// Before the pass, the pending intro start and detect messages are also cancelled
				// so the intro cannot advance under the exception card.
				mUiHandler.removeMessages(UiAction.MSG_UI_TOSTORE);
				mUiHandler.removeMessages(UiAction.MSG_UI_INTRO_START);
				mUiHandler.removeMessages(UiAction.MSG_UI_INTRO_DETECT);
				showIntroExceptionCard();
			}
		}
	}

	@Override
	protected void onStartPlaying() {
		// Cancelled before the superclass starts playback so the 30-second timer from start cannot
		// fire mid-play.
		mUiHandler.removeMessages(UiAction.MSG_UI_TOSTORE);
		super.onStartPlaying();
	}
}
