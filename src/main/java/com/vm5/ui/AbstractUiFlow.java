/*
 * Builds a FrameLayout tree of stacked cards around an AdplayView, then changes which cards are
 * shown as integer UI action codes arrive through performUIAction. setup() must run before any
 * show* method, because every card is added to the inside card that setup creates. The central
 * controller supplies language, wording and drawables; the getters return null when it is absent.
 * Clicks and timers do not act on their own but send MSG_UI_* messages to the shared Handler. Four
 * flags gate the network and end-card handlers, so that together they start at most one of the
 * end, exception and intro-exception cards; subclasses override the init*Card factories and the
 * on* hooks.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vm5.adplay.Constants;
import com.vm5.adplay.core.AdplayCentralController;
import com.vm5.utils.AdLog;
import com.vm5.utils.Utils;

public abstract class AbstractUiFlow implements UiFlow {
	private static final String AbstractUiFlowTag = "AbstractUiFlow";
	
	/**
	 * Set to null by release(); no card can be built after that.
	 */
	protected Context mContext;
	private String sessionId;
	private int backgroundColor;
	private boolean backKeyEnabled;
	
	/**
	 * Receives every MSG_UI_* message and the posted release runnables; it is null after
	 * release(), so performUIAction must not be called then.
	 */
	protected Handler mUiHandler;
	protected int mWindowWidth;
	protected int mWindowHeight;
	protected int mOrientation;
	
	/**
	 * Set through setAdplayerView before setup; its current frame is the source of the end-card
	 * and exception-card blur, and releaseAdplayView clears it.
	 */
	private AdplayView adplayView;
	private View engineerView;
	protected BaseAdplayCard mPoorNetworkCard;
	protected BaseAdplayCard mAdCard;
	protected BaseAdplayCard mInsideCard;
	protected BaseAdplayCard mIntroCard;
	protected BaseAdplayCard mIntroExceptionCard;
	protected BaseAdplayCard mTutorialCard;
	protected BaseAdplayCard mTrialAnimationCard; 
	protected BaseAdplayCard mEndCard; 
	protected BaseAdplayCard mExceptionCard;
	
	private FrameLayout rootLayout;

	/**
	 * Holds the latest blur made by initEndCard, initIntroExceptionCard or initExceptionCard; each
	 * call replaces the reference, and release() recycles the one held at that time.
	 */
	protected Bitmap mBlurBitmap;
	protected AdplayCentralController mAdplayCentralController;
	
	/**
	 * Flags checked by onPoorNetworkStart, onBadNetworkStart and onEndCardStart; nothing shown
	 * here resets mInBadNetwork or mIsFinished, so each of those paths runs at most once.
	 */
	protected boolean mInPoorNetwork;
	protected boolean mInBadNetwork;
	protected boolean mIsPlaying;
	protected boolean mIsFinished;
	
	/**
	 * Window width, height and orientation are passed unchanged to every card, and each card
	 * applies its own scaling.
	 */
	public AbstractUiFlow(Context context, int window_width, int window_height, int orientation, Handler uiHandler) {
		mContext = context;
		mWindowWidth = window_width;
		mWindowHeight = window_height;
		mOrientation = orientation;
		backgroundColor = Color.BLACK;
		backKeyEnabled = true;
		mInPoorNetwork = false;
		mInBadNetwork = false;
		mIsPlaying = false;
		mIsFinished = false;
		mUiHandler = uiHandler;
	}
	
	/**
	 * Captures the current AdplayView frame and asks for the landscape turn; adplayView must not
	 * yet be released.
	 */
	protected Bitmap generateBlurBitmap() {
		return generateBlurBitmap(adplayView.getBitmap(), true);
	}
	
	/**
	 * Returns null when ori is null; otherwise it returns a new blurred bitmap and recycles ori,
	 * so callers must not use the source bitmap afterwards.
	 */
	protected Bitmap generateBlurBitmap(Bitmap ori, boolean needRotate) {
		Bitmap blurBitmap = null;
		
		if (ori != null) {
			// In landscape the AdplayView is shown turned 270 degrees, so its captured frame gets
			// the same turn before blurring, e.g. a 600x400 frame becomes 400x600; the rotated
			// copy is recycled once blurred.
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && needRotate) {
				Matrix matrix = new Matrix();
				matrix.postRotate(270.0f);
				Bitmap rotateBitmap = Bitmap.createBitmap(ori, 0, 0, ori.getWidth(), ori.getHeight(), matrix, true);
				blurBitmap = Utils.fastblur2(rotateBitmap, 25.0f, 0.25f);
				rotateBitmap.recycle();
			} else {
				blurBitmap = Utils.fastblur2(ori, 25.0f, 0.25f);
			}
			
			ori.recycle();
		}
		
		return blurBitmap;
	}

	@Override
	public void setAdplayerView(AdplayView adplayView) {
		this.adplayView = adplayView;
	}
	
	@Override
	public void setEngineerView(View engineerView) {
		this.engineerView = engineerView;
	}
	
	@Override
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	@Override
	public void start() {
		AdLog.d(AbstractUiFlowTag, "uiflow start");
		mUiHandler.sendEmptyMessageDelayed(UiAction.MSG_UI_INTRO_START, 500);
		mUiHandler.sendEmptyMessageDelayed(UiAction.MSG_UI_INTRO_DETECT, 3500);
	}

	@Override
	public View setup() {
		rootLayout = new FrameLayout(mContext);
		rootLayout.setBackgroundColor(backgroundColor);

		mAdCard = initAdCard();
		if (mAdCard != null) {
			rootLayout.addView(mAdCard);
		}
		
		// The inside card sits inside the ad card when there is one; otherwise it goes straight
		// into the root.
		mInsideCard = initInsideCard();
		if (mInsideCard != null) {
			if (mAdCard != null) {
				mAdCard.addView(mInsideCard);
			} else {
				rootLayout.addView(mInsideCard);
			}
		}
		
		// The AdplayView is turned 270 degrees in landscape, so its unturned width is the inside
		// card's height: an inside card of 1740x979 gives params 979 wide and 1740 high.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			int viewWidth = mInsideCard.getLayoutHeight();
			int viewHeight = mInsideCard.getLayoutWidth();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(viewWidth, viewHeight);
			getInsideLayout().addBorderView(adplayView, lp);
		} else {
			getInsideLayout().addBorderView(adplayView);
		}
		
		// Order of addition into the inside layout is adplayView, tutorial card, intro card; the
		// show* methods add their cards after these.
		mTutorialCard = initTutorialCard();
		if (mTutorialCard != null) {
			getInsideLayout().addBorderView(mTutorialCard);
		}

		mIntroCard = initIntroCard();
		if (mIntroCard != null) {
			getInsideLayout().addBorderView(mIntroCard);
		}
		
		// Strip height is a fraction of the window height, e.g. portrait 1920 gives
		// (int)(1920*0.067) = 128 px and landscape 1080 gives 101 px.
		if (engineerView != null) {
			int h;
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				h = (int) (mWindowHeight * 0.09399999999999997);
			} else {
				h = (int) (mWindowHeight * 0.06699999999999995);
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mWindowWidth, h, Gravity.BOTTOM);
			rootLayout.addView(engineerView, lp);
			
			// A 1x1 TextView at the bottom whose text is the session id, or empty when none was
			// set.
			FrameLayout.LayoutParams sidParams = new FrameLayout.LayoutParams(1, 1, Gravity.BOTTOM);
			TextView sidView = new TextView(mContext);
			sidView.setContentDescription("sid");
			sidView.setText(sessionId == null ? "" : sessionId);
			rootLayout.addView(sidView, sidParams);
		}
		
		return rootLayout;
	}
	
	/**
	 * Fades the end card in over 1000 ms. When the fade ends, removal of the trial card, intro
	 * card and AdplayView is posted and startCard runs at once, so it starts before those posted
	 * removals. initEndCard blurs the AdplayView frame, so this must run before releaseAdplayView.
	 */
	public void showEndCard() {
		mEndCard = initEndCard();
		if (mEndCard != null) {
			Animation anim = new AlphaAnimation(0f, 1f);
			anim.setDuration(1000);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					releaseTrialAnimationCard();
					releaseIntroCard();
					releaseAdplayView();
					mEndCard.startCard();
				}
			});
			getInsideLayout().addBorderView(mEndCard);
			mEndCard.startAnimation(anim);
			// Sends MSG_UI_TOSTORE with TOSTORE_TYPE_END_AUTO six seconds after the fade starts.
			performUIAction(UiAction.UI_ACTION_ENDCARD_AUTO_TOSTORE_TIMER, 6000);
		}
	}
	
	/**
	 * Same teardown as showEndCard but with a 500 ms fade and no auto-store timer; it needs
	 * mIntroCard still present, because initIntroExceptionCard reads its background.
	 */
	public void showIntroExceptionCard() {
        mIntroExceptionCard = initIntroExceptionCard();
		if (mIntroExceptionCard != null) {
			Animation anim = new AlphaAnimation(0f, 1f);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					releaseTrialAnimationCard();
					releaseIntroCard();
					releaseAdplayView();
					mIntroExceptionCard.startCard();
				}
			});
			getInsideLayout().addBorderView(mIntroExceptionCard);
			mIntroExceptionCard.startAnimation(anim);
		}
	}
	
	/**
	 * Like showIntroExceptionCard, but the blur comes from the AdplayView frame, so adplayView
	 * must still be set.
	 */
	public void showExceptionCard() {
        mExceptionCard = initExceptionCard();
		if (mExceptionCard != null) {
			Animation anim = new AlphaAnimation(0f, 1f);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					releaseTrialAnimationCard();
					releaseIntroCard();
					releaseAdplayView();
					mExceptionCard.startCard();
				}
			});
			getInsideLayout().addBorderView(mExceptionCard);
			mExceptionCard.startAnimation(anim);
		}
	}
	
	/**
	 * initTrialAnimationCard must return a TrialAnimationCard, because the result is cast. When
	 * its animation ends, the trial card and intro card are removed but the AdplayView stays.
	 */
	public void showTrialAnimationCard() {
		mTrialAnimationCard = initTrialAnimationCard();
		if (mTrialAnimationCard != null) {
			TrialAnimationCard trialAnimationCard = (TrialAnimationCard) mTrialAnimationCard;
			trialAnimationCard.setLanguage(getLang());
			// With wording parts "A" and "B" and a time limit of 30, the text is "A 30 B";
			// getTimeLimit must give an integral value for %d.
			trialAnimationCard.setText(String.format(
					"%s %d %s",
					mAdplayCentralController.getWordingData().getTrialAnim1(
							getLang()),
					mAdplayCentralController.getAdResponse().getTimeLimit(),
					mAdplayCentralController.getWordingData().getTrialAnim2(
							getLang())));
			trialAnimationCard
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							releaseTrialAnimationCard();
							releaseIntroCard();
						}
					});
			// init() runs before the card is added and started.
			trialAnimationCard.init();
			getInsideLayout().addBorderView(mTrialAnimationCard);
			mTrialAnimationCard.startCard();
		}
	}

	@Override
	public void setCentralController(AdplayCentralController centralController) {
		mAdplayCentralController = centralController;
	}
	
	@Override
	public BaseAdplayCard initAdCard() {
		DefaultAdCard adCard = new DefaultAdCard(mContext, mWindowWidth, mWindowHeight, mOrientation);
		adCard.setCloseBtnImage(getResource(-1, mOrientation, getLang()));
		adCard.setStoreBtnImage(getResource(-2, mOrientation, getLang()));
		adCard.setAdplayTitleImage(getResource(-13, mOrientation, null));
		adCard.setCloseBtnListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				AdLog.d(AbstractUiFlowTag, "Close Btn clicked");
				performUIAction(UiAction.UI_ACTION_ROOT_EXIT);
			}
		});
		adCard.setStoreBtnListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				AdLog.d(AbstractUiFlowTag, "Store Btn clicked");
				performUIAction(UiAction.UI_ACTION_ROOT_TOSTORE);
			}
		});
		return adCard;
	}
	
	@Override
	public BaseAdplayCard initInsideCard() {
		return new BaseInsideCard(mContext, mWindowWidth, mWindowHeight, mOrientation);
	}
	
	@Override
	public BaseAdplayCard initIntroCard() {
		// A click anywhere on the card sends MSG_UI_INTRO_CLICK. The three resource types loaded
		// here (-100, -11, -7) are the ones releaseIntroCard frees.
		DefaultIntroCard introCard = new DefaultIntroCard(mContext, mWindowWidth, mWindowHeight, mOrientation);
		introCard.setContentDescription("intro_view");
		introCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performUIAction(UiAction.UI_ACTION_INTRO_FIRST_CLICK);
			}
		});
		introCard.setApkBgImage(getResource(-100, 4, getAdId()));
		introCard.setDescImage(getResource(-7, mOrientation, getLang()));
		introCard.setPlayBtnImage(getResource(-11, 3, null));
		return introCard;
	}
	
	@Override
	public BaseAdplayCard initTutorialCard() {
		return null;
	}
	
	@Override
	public BaseAdplayCard initEndCard() {
		DefaultEndCard endCard = new DefaultEndCard(mContext, mWindowWidth, mWindowHeight, mOrientation, getLang());
		endCard.setContentDescription("endcard");
		mBlurBitmap = generateBlurBitmap();
		endCard.setApkBgBlurImage(mBlurBitmap);
		endCard.setApkIconImage(getResource(-101, 4, getAdId()));
		endCard.setDownloadBtnImage(getResource(-12, 3, null));
		endCard.setDownloadBtnListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdLog.d("FinishLayout Download Btn Click");
				performUIAction(UiAction.UI_ACTION_ENDCARD_TOSTORE);
			}
		});
		endCard.setTitleText(getApkTitle());
		endCard.setEndPageImage(getResource(-4, mOrientation, getLang()));
		endCard.setId(Constants.FINISH_LAYOUT_ID);
		return endCard;
	}

	@Override
	public BaseAdplayCard initIntroExceptionCard() {
		DefaultExceptionCard introExceptionCard = new DefaultExceptionCard(mContext, mWindowWidth, mWindowHeight, mOrientation);
		Bitmap introBgBitmap = ((DefaultIntroCard)mIntroCard).getBgBitmap();
		mBlurBitmap = generateBlurBitmap(introBgBitmap, false);
		introExceptionCard.setApkBgBlurImage(mBlurBitmap);
		introExceptionCard.setApkIconImage(getResource(-101, 4, getAdId()));
		introExceptionCard.setDownloadBtnImage(getResource(-12, 3, null));
		introExceptionCard.setDownloadBtnListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdLog.d(AbstractUiFlowTag, "IntroExceptionCard Download Btn Click");
				performUIAction(UiAction.UI_ACTION_INTROEXCEPTION_TOSTORE);
			}
		});
		introExceptionCard.setEndPageImage(getResource(-5, mOrientation, getLang()));
		introExceptionCard.setContentDescription("intro_badnet_view");
		introExceptionCard.setId(Constants.OOPS_LAYOUT_ID);
		return introExceptionCard;
	}

	@Override
	public BaseAdplayCard initExceptionCard() {
		DefaultExceptionCard exceptionCard = new DefaultExceptionCard(mContext, mWindowWidth, mWindowHeight, mOrientation);
		mBlurBitmap = generateBlurBitmap();
		exceptionCard.setApkBgBlurImage(mBlurBitmap);
		exceptionCard.setApkIconImage(getResource(-101, 4, getAdId()));
		exceptionCard.setDownloadBtnImage(getResource(-12, 3, null));
		exceptionCard.setDownloadBtnListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AdLog.d("ExceptionCard Download Btn Click");
				performUIAction(UiAction.UI_ACTION_EXCEPTION_TOSTORE);
			}
		});
		exceptionCard.setEndPageImage(getResource(-3, mOrientation, getLang()));
		exceptionCard.setContentDescription("badnet_view");
		exceptionCard.setId(Constants.OOPS_LAYOUT_ID);
		return exceptionCard;
	}
	
	@Override
	public BaseAdplayCard initTrialAnimationCard() {
		return new TrialAnimationCard(mContext, mWindowWidth, mWindowHeight, mOrientation);
	}
	
	@Override
	public BaseAdplayCard initPoorNetworkCard() {
		DefaultPoorNetworkCard poorNetCard = new DefaultPoorNetworkCard(mContext, mWindowWidth, mWindowHeight, mOrientation);
		poorNetCard.setContentDescription("poornet");
		poorNetCard.setWifiIconImage(mAdplayCentralController.getResourceManager().getResource(-6, mOrientation, getLang()));
		poorNetCard.setId(Constants.POOR_NETWORK_LAYOUT_ID);
		return poorNetCard;
	}
	
	@Override
	public boolean isBackKeyEnabled() {
		return backKeyEnabled;
	}

	/**
	 * The removal is posted, so it happens on a later handler turn; a second run finds null and
	 * does nothing.
	 */
	protected void releaseTrialAnimationCard() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mTrialAnimationCard != null) {
					getInsideLayout().removeView(mTrialAnimationCard);
					mTrialAnimationCard = null;
				}
			}
		});
	}
	
	/**
	 * Releases the card, removes it and frees the three resource types that initIntroCard loaded.
	 */
	protected void releaseIntroCard() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
		    	if (mIntroCard != null) {
		    		mIntroCard.release();
		    		getInsideLayout().removeView(mIntroCard);
		    		mIntroCard = null;
		    		releaseResource(-100);
		    		releaseResource(-11);
		    		releaseResource(-7);
		    	}
			}
		});
	}
	
	/**
	 * Once this runs, the no-argument generateBlurBitmap has no view to capture, so initEndCard
	 * and initExceptionCard must run before it.
	 */
	private void releaseAdplayView() {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (adplayView != null) {
					getInsideLayout().removeView(adplayView);
					adplayView = null;
				}
			}
		});
	}
	
	/**
	 * Changes only what isBackKeyEnabled reports.
	 */
	protected void enableBackKey(boolean enable) {
		backKeyEnabled = enable;
	}
	
	/**
	 * Read once in setup(), so later calls leave the root background unchanged.
	 */
	protected void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/**
	 * Null before setup(); the cast requires initInsideCard to return a BaseInsideCard.
	 */
	protected BaseInsideCard getInsideLayout() {
		return (BaseInsideCard)mInsideCard;
	}

	protected String getLang() {
		return mAdplayCentralController == null ? null : mAdplayCentralController.getLanguage();
	}
	
	protected String getApkName() {
		return mAdplayCentralController == null ? null : mAdplayCentralController.getAdResponse().getApkId();
	}
	
	protected String getApkTitle() {
		return mAdplayCentralController == null ? null : mAdplayCentralController.getAdResponse().getTitle();
	}

	protected String getAdId() {
		return mAdplayCentralController == null ? null : mAdplayCentralController.getAdId();
	}

	protected void releaseResource(int resType) {
		if (mAdplayCentralController != null) {
			mAdplayCentralController.getResourceManager().releaseResource(resType);
		}
	}
	
	/**
	 * Returns null when no controller is set; otherwise it passes the arguments to the resource
	 * manager unchanged.
	 */
	protected Drawable getResource(int resType, int orientation, String extInfo) {
		return mAdplayCentralController == null ? null : mAdplayCentralController.getResourceManager().getResource(resType, orientation, extInfo);
	}
	
	protected void onIntroCardStart() {
		// Nothing to do
	}
	
	protected void onIntroCardEnd() {
		// Show trial animation card
		performUIAction(UiAction.UI_ACTION_TRIAL_ANIMATION_START);
	}
	
	protected void onStartPlaying() {
		// End the intro card
		performUIAction(UiAction.UI_ACTION_INTRO_END);
	}

	/**
	 * Adds and starts the poor-network card in the inside layout and sets mInPoorNetwork.
	 */
	protected void onPoorNetworkStart() {
		if (mInPoorNetwork || mInBadNetwork || mIsFinished) {
			// Already showing a network card or finished, ignore the poor network message
			return;
		}
		mInPoorNetwork = true;
		mPoorNetworkCard = initPoorNetworkCard();
		if (mPoorNetworkCard != null) {
			getInsideLayout().addBorderView(mPoorNetworkCard);
			mPoorNetworkCard.startCard();
		}
	}
	
	/**
	 * Ends the card before removing it; a second call returns early because mPoorNetworkCard is
	 * null.
	 */
	protected void onPoorNetworkEnd() {
		if (!mInPoorNetwork || mPoorNetworkCard == null) {
			return;
		}
		mInPoorNetwork = false;
		mPoorNetworkCard.endCard();
		getInsideLayout().removeView(mPoorNetworkCard);
		mPoorNetworkCard = null;
	}
	
	/**
	 * Any poor-network card is ended first, and synchronously, because performUIAction calls
	 * onPoorNetworkEnd directly. Before playing starts, the pending intro messages are cancelled
	 * and the intro-exception card is shown; after playing starts, the exception card is shown.
	 */
	protected void onBadNetworkStart() {
		if (mInBadNetwork || mIsFinished) {
			return;
		}
		mInBadNetwork = true;
		if (mInPoorNetwork) {
			performUIAction(UiAction.UI_ACTION_POORNET_END);
		}
		if (mIsPlaying) {
			showExceptionCard();
		} else {
			mUiHandler.removeMessages(UiAction.MSG_UI_INTRO_START);
			mUiHandler.removeMessages(UiAction.MSG_UI_INTRO_DETECT);
			showIntroExceptionCard();
		}
	}
	
	/**
	 * Marks the flow finished before showing the card, so later poor-network and bad-network
	 * starts are ignored.
	 */
	protected void onEndCardStart() {
		if (mIsFinished || mInBadNetwork) {
			// If has already finished, ignore this end card message
			return;
		}
		mIsFinished = true;
		if (mInPoorNetwork) {
			performUIAction(UiAction.UI_ACTION_POORNET_END);
		}
		showEndCard();
	}
	
	protected void onIntroDetectPass() {
		// Nothing to do
	}
	
	@Override
	public void performUIAction(int action) {
		performUIAction(action, 0);
	}
	
	@Override
    public void performUIAction(int action, int data) {
		// The three *_AUTO_TOSTORE_TIMER actions use data as a delay in milliseconds; all others
		// ignore it. UI_ACTION_INTRO_START and UI_ACTION_INTRO_END dereference mIntroCard, so they
		// must come before releaseIntroCard. Unknown codes are ignored.
		Message msg;
		switch (action) {
		case UiAction.UI_ACTION_ROOT_TOSTORE:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_ROOT, 0);
			mUiHandler.sendMessage(msg);
			break;
			
		case UiAction.UI_ACTION_ROOT_EXIT:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_EXIT, UiAction.EXIT_TYPE_ROOT, 0);
			mUiHandler.sendMessage(msg);
			break;
			
		case UiAction.UI_ACTION_INTRO_START:
			mIntroCard.startCard();
			onIntroCardStart();
			break;
			
		case UiAction.UI_ACTION_INTRO_FIRST_CLICK:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_INTRO_CLICK);
			mUiHandler.sendMessage(msg);
			break;
			
		case UiAction.UI_ACTION_INTRO_END:
			mIntroCard.endCard();
			onIntroCardEnd();
			break;
			
		case UiAction.UI_ACTION_TRIAL_ANIMATION_START:
			showTrialAnimationCard();
			break;
			
		case UiAction.UI_ACTION_ENDCARD_TOSTORE:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_END_CLICK, 0);
			mUiHandler.sendMessage(msg);
			break;
			
		case UiAction.UI_ACTION_ENDCARD_AUTO_TOSTORE_TIMER:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_END_AUTO, 0);
			mUiHandler.sendMessageDelayed(msg, data);
			break;
			
		// The flag is set before the hook runs, so onStartPlaying and the intro-end chain see
		// isPlaying() as true.
		case UiAction.UI_ACTION_START_PLAYING:
			mIsPlaying = true;
			onStartPlaying();
			break;
			
		case UiAction.UI_ACTION_POORNET_START:
			onPoorNetworkStart();
			break;
			
		case UiAction.UI_ACTION_POORNET_END:
			onPoorNetworkEnd();
			break;
			
		case UiAction.UI_ACTION_BADNET_START:
			onBadNetworkStart();
			break;
			
		case UiAction.UI_ACTION_INTROEXCEPTION_TOSTORE:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_INTROEXCEPTION_CLICK, 0);
			mUiHandler.sendMessage(msg);
			break;
			
		case UiAction.UI_ACTION_INTROEXCEPTION_EXIT:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_EXIT, UiAction.EXIT_TYPE_INTROEXCEPTION_CLICK, 0);
			mUiHandler.sendMessage(msg);
			break;
			
		case UiAction.UI_ACTION_EXCEPTION_TOSTORE:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_EXCEPTION_CLICK, 0);
			mUiHandler.sendMessage(msg); 
			break;
			
		case UiAction.UI_ACTION_EXCEPTION_EXIT:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_EXIT, UiAction.EXIT_TYPE_EXCEPTION_CLICK, 0);
			mUiHandler.sendMessage(msg);
			break;
			
		case UiAction.UI_ACTION_ENDCARD_START:
			onEndCardStart();
			break;
			
		case UiAction.UI_ACTION_EXCEPTION_AUTO_TOSTORE_TIMER:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_EXCEPTION_AUTO, 0);
			mUiHandler.sendMessageDelayed(msg, data);
			break;
			
		case UiAction.UI_ACTION_INTROEXCEPTION_AUTO_TOSTORE_TIMER:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_INTROEXCEPTION_AUTO, 0);
			mUiHandler.sendMessageDelayed(msg, data);
			break;
			
		case UiAction.UI_ACTION_ENDCARD_AUTO_EXIT:
			msg = mUiHandler.obtainMessage(UiAction.MSG_UI_EXIT, UiAction.EXIT_TYPE_END_AUTO, 0);
			mUiHandler.sendMessage(msg);
			break;
			
		case UiAction.UI_ACTION_INTRO_DETECT_PASS:
			onIntroDetectPass();
			break;

		default:
			break;
		}
    }
	
	protected boolean isPlaying() {
		return mIsPlaying;
	}
	
	/**
	 * Sets only the flag; unlike UI_ACTION_START_PLAYING, it does not run onStartPlaying.
	 */
	protected void playing() {
		setPlaying(true);
	}
	
	private void setPlaying(boolean play) {
		mIsPlaying = play;
	}
	
	@Override
	public void release() {
		if (mBlurBitmap != null) {
			mBlurBitmap.recycle();
			mBlurBitmap = null;
		}
		mContext = null;
		mAdplayCentralController = null;
		mUiHandler = null;
	}
}
