package com.vm5.ui;

import android.view.View;

import com.vm5.adplay.core.AdplayCentralController;

/**
 * Interface of the UI flow controller.
 *
 */
public interface UiFlow {
	/**
	 * UIFlow operations
	 */
	public void start();
	/**
	 * action takes a UiAction UI_ACTION_ code. The overload below adds an extra argument.
	 */
	public void performUIAction(int action);
	public void performUIAction(int action, int arg1);
	public void release();
	public boolean isBackKeyEnabled();
	
	/**
	 * Get the UI elements 
	 */
	public View setup();
	public BaseAdplayCard initIntroCard();
	/**
	 * Implementations may return null when the flow has no tutorial, as StandardUiFlow does.
	 */
	public BaseAdplayCard initTutorialCard();
	public BaseAdplayCard initEndCard();
	public BaseAdplayCard initIntroExceptionCard();
	public BaseAdplayCard initExceptionCard();
	public BaseAdplayCard initPoorNetworkCard();
	public BaseAdplayCard initInsideCard();
	public BaseAdplayCard initTrialAnimationCard();
	public BaseAdplayCard initAdCard();
	
	/**
	 * Set the AdPlayer view
	 */
	public void setAdplayerView(AdplayView view);
	
	/**
	 * Set the engineer view
	 */
	public void setEngineerView(View view);
	
	/**
	 * Set the session ID
	 */
	public void setSessionId(String id);
	
	/**
	 * Set the central controller
	 */
	public void setCentralController(AdplayCentralController controller);
}
