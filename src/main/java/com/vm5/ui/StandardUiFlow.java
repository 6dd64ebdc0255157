/*
 * Standard flow that keeps AbstractUiFlow's default cards, shows no tutorial card, and starts
 * playback as soon as intro detection passes.
 */
package com.vm5.ui;

import android.content.Context;
import android.os.Handler;

import com.vm5.adplay.Constants;

/**
 * Standard flow controller, uses the default cards and has no tutorial card
 *
 */
public class StandardUiFlow extends AbstractUiFlow{
	private static final String LOG_TAG = "StandardUiFlow";
	
	public StandardUiFlow(Context context, int width, int height, int orientation, Handler uiHandler){
		super(context, width, height, orientation, uiHandler);
		setBackgroundColor(Constants.COLOR_BG_GRAY);
	}
	
	@Override
	public BaseAdplayCard initAdCard(){
		return super.initAdCard();
	}
	
	@Override
	public BaseAdplayCard initIntroCard(){
		return super.initIntroCard();
	}
	
	@Override
	public BaseAdplayCard initTutorialCard(){
		// Returning null means this flow has no tutorial card.
		return null;
	}
	
	@Override
	public BaseAdplayCard initEndCard(){
		return super.initEndCard();
	}
	
	@Override
	public BaseAdplayCard initIntroExceptionCard(){
		return super.initIntroExceptionCard();
	}
	
	@Override
	public BaseAdplayCard initExceptionCard(){
		return super.initExceptionCard();
	}

	@Override
	protected void onIntroDetectPass() {
		// No play-button wait here: play start is queued right away.
		mUiHandler.sendEmptyMessage(UiAction.MSG_UI_PLAY_START);
	}

}
