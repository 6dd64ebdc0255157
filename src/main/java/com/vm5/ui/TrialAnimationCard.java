/*
 * Shows one centred line of white, shadowed text that zooms and fades in, then holds. Callers set
 * the language, text and listener before init, which reads all three to size the text box, fill it
 * and attach the listener. Values set after init do not reach the built view. startCard plays the
 * set, and endCard does nothing. Over the first 1000 ms the card scales from 5x to 1x about its
 * centre while alpha goes from 0 to 1. alphaAnimStop then holds full opacity from 1000 to 1700 ms,
 * so the listener's end callback fires after about 1.7 s.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import com.vm5.utils.AdLog;

public class TrialAnimationCard extends BaseAdplayCard{
	private static final String LOG_TAG = "TrialAnimationCard";
	
	/**
	 * Defaults to "en"; only "jp" changes the text box size.
	 */
	private String language = "en";
	private String text;
	
	private Animation.AnimationListener animationListener;
	private AnimationSet animationSet;
	
	public TrialAnimationCard(Context context, int windowWidth, int windowHeight, int orientation) {
		super(context, windowWidth, windowHeight, orientation);
		AdLog.d(LOG_TAG, "TrialAnimationCard create");
	}
	
	public void init() {
		AdLog.d(LOG_TAG, "TrialAnimationCard init");
		// scale animation
		Animation scaleAnimation = new ScaleAnimation(5.0f, 1.0f, 5.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1000L);
		
		// alpha animation
		Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(1000L);
		
		// alpha animation stop
		Animation alphaAnimStop = new AlphaAnimation(1.0f, 1.0f);
		// Starts as the other two finish and holds opacity at 1.0 for 700 ms, stretching the set
		// to 1700 ms.
		alphaAnimStop.setStartOffset(1000L);
		alphaAnimStop.setDuration(700L);
		
		// false lets each child keep its own interpolator instead of sharing the set's.
		animationSet = new AnimationSet(false);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(alphaAnimStop);
		
		// TextView
		int textWidth = 0;
		int textHeight = 0;
		// Sizes are base pixels scaled by getRatio(), and "jp" gets a taller box. With ratio 1.5
		// in landscape, "jp" gives 552x162 and other languages 555x94.
		if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
			if(language.equals("jp")){
				textWidth = (int)(368 * getRatio());
				textHeight = (int)(108 * getRatio());
			}else{
				textWidth = (int)(370 * getRatio());
				textHeight = (int)(63 * getRatio());
			}
		}else{
			if(language.equals("jp")){
				textWidth = (int)(364 * getRatio());
				textHeight = (int)(106 * getRatio());
			}else{
				textWidth = (int)(360 * getRatio());
				textHeight = (int)(62 * getRatio());
			}
		}
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(textWidth, textHeight, Gravity.CENTER);
		AutoResizeTextView trialTextView = new AutoResizeTextView(mContext);
		trialTextView.setGravity(Gravity.CENTER);
		trialTextView.setText(text);
		trialTextView.setTextSize(100);
		trialTextView.setTextColor(Color.WHITE);
		trialTextView.setShadowLayer(7, 0, 3, Color.BLACK);
		addView(trialTextView, textParams);
		
		// Attached last; if setAnimationListener has not been called yet, null is set.
		animationSet.setAnimationListener(animationListener);
	}
	
	private void playAnimation(){
		// Animates the card itself, so the text view moves with it; init must have run first,
		// because animationSet is built there.
		startAnimation(animationSet);
	}
	
	public void setLanguage(String lang){
		language = lang;
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	public void setAnimationListener(Animation.AnimationListener l){
		animationListener = l;
	}

	@Override
	public void startCard() {
		playAnimation();
	}

	@Override
	public void endCard() {
	}
}
