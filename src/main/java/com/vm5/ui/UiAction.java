/*
 * Integer codes shared by the UI flow. UI_ACTION_* values go to performUIAction, and MSG_UI_*
 * values are the what field of messages on the UI handler. TOSTORE_TYPE_* and EXIT_TYPE_* values
 * go in a message's arg1 to say what triggered a to-store or exit, as InterstitialUiFlow does with
 * MSG_UI_TOSTORE. Action codes lie in 1000–1021 and message codes in 2000–2009, below MSG_UI_MAX
 * at 2100, so the two ranges do not overlap. The interface also declares the startCard, endCard
 * and release hooks.
 */
package com.vm5.ui;

public interface UiAction {
	// card element click operation
	public static final int UI_ACTION_ROOT_EXIT = 1001;
	/**
	 * Values are not in declaration order; each must stay unique within this group, because a
	 * receiver can tell actions apart only by value.
	 */
	public static final int UI_ACTION_ROOT_TOSTORE = 1000;
	public static final int UI_ACTION_INTRO_FIRST_CLICK = 1003;
	public static final int UI_ACTION_INTRO_START = 1002;
	public static final int UI_ACTION_INTRO_END = 1004;
	public static final int UI_ACTION_INTRO_BTN_EXIT = 1021;
	public static final int UI_ACTION_INTRO_DETECT_PASS = 1020;
	public static final int UI_ACTION_TRIAL_ANIMATION_START = 1005;
	public static final int UI_ACTION_ENDCARD_TOSTORE = 1006;
	public static final int UI_ACTION_INTROEXCEPTION_TOSTORE = 1012;
	public static final int UI_ACTION_INTROEXCEPTION_EXIT = 1013;
	public static final int UI_ACTION_EXCEPTION_TOSTORE = 1014;
	public static final int UI_ACTION_EXCEPTION_EXIT = 1015;
	public static final int UI_ACTION_ENDCARD_START = 1016;
	public static final int UI_ACTION_BADNET_START = 1011; 


	// auto operation in reserved time
	public static final int UI_ACTION_ENDCARD_AUTO_TOSTORE_TIMER = 1007;
	public static final int UI_ACTION_EXCEPTION_AUTO_TOSTORE_TIMER = 1017;
	public static final int UI_ACTION_INTROEXCEPTION_AUTO_TOSTORE_TIMER = 1018;
	public static final int UI_ACTION_ENDCARD_AUTO_EXIT = 1019;

	// network operation
	public static final int UI_ACTION_POORNET_START = 1009;
	public static final int UI_ACTION_POORNET_END = 1010;

	// progression operation
	public static final int UI_ACTION_START_PLAYING = 1008;

	// customer specific operation
	public static final int CUSTOMER_SPECIFIC_AUTO_START = 0;
	/**
	 * A separate small group, 0–2, not drawn from the UI_ACTION range.
	 */
	public static final int CUSTOMER_SPECIFIC_INTRO_PLAY = 1;
	public static final int CUSTOMER_SPECIFIC_INTRO_EXIT = 2;

	/**
	 * Sits above every MSG_UI_* code; new message codes belong between 2000 and this value.
	 */
	public static final int MSG_UI_MAX = 2100;
	public static final int MSG_UI_TOSTORE = 2000;
	public static final int MSG_UI_EXIT = 2001;
	public static final int MSG_UI_INTRO_START = 2002;
	public static final int MSG_UI_INTRO_END = 2003;
	public static final int MSG_UI_PLAY_START = 2004;
	public static final int MSG_UI_INTRO_CLICK = 2005;
	public static final int MSG_UI_FINISH = 2006;
	public static final int MSG_UI_INTRO_DETECT = 2007;
	public static final int MSG_UI_INTRO_START_BTN_CLICK = 2008;
	public static final int MSG_UI_CUSTOME = 2009;

	/**
	 * Used as arg1 of MSG_UI_TOSTORE; for example, InterstitialUiFlow.start sends
	 * TOSTORE_TYPE_INTRO_AUTO, which is 9.
	 */
	public static final int TOSTORE_TYPE_ROOT = 1;
	public static final int TOSTORE_TYPE_INTRO_CLICK = 2;
	public static final int TOSTORE_TYPE_END_CLICK = 3;
	public static final int TOSTORE_TYPE_INTROEXCEPTION_CLICK = 4;
	public static final int TOSTORE_TYPE_EXCEPTION_CLICK = 5;
	public static final int TOSTORE_TYPE_END_AUTO = 6;
	public static final int TOSTORE_TYPE_INTROEXCEPTION_AUTO = 7;
	public static final int TOSTORE_TYPE_EXCEPTION_AUTO = 8;
	public static final int TOSTORE_TYPE_INTRO_AUTO = 9;

	/**
	 * Values 1–9 repeat the to-store numbering for the same triggers, so a trigger has one number
	 * in both groups; 10 and 11 exist only for exits.
	 */
	public static final int EXIT_TYPE_ROOT = 1;
	public static final int EXIT_TYPE_INTRO_CLICK = 2;
	public static final int EXIT_TYPE_END_CLICK = 3;
	public static final int EXIT_TYPE_INTROEXCEPTION_CLICK = 4;
	public static final int EXIT_TYPE_EXCEPTION_CLICK = 5;
	public static final int EXIT_TYPE_END_AUTO = 6;
	public static final int EXIT_TYPE_INTROEXCEPTION_AUTO = 7;
	public static final int EXIT_TYPE_EXCEPTION_AUTO = 8;
	public static final int EXIT_TYPE_INTRO_AUTO = 9;
	public static final int EXIT_TYPE_BACK_KEY = 10;
	public static final int EXIT_TYPE_INTRO_EXIT = 11;


	
	/**
	 * the card's action
	 */
	public void startCard();
	public void endCard();
	public void release();
}
