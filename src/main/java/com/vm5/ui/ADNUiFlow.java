/*
 * Customises the ad UI flow. The ad card starts with its top bar hidden and sends store clicks as
 * to-store messages; the end card's download button does the same, and the bar fades back in
 * before either exception card is shown. User and timer actions reach performUIAction. It turns
 * most of them into UI handler messages, with arg1 giving the to-store or exit type, and handles
 * the rest by calling card or flow methods directly. Bad-network handling cancels queued messages
 * first, then shows the intro exception card or the general one depending on whether intro
 * detection has passed.
 */
package com.vm5.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ADNUiFlow extends AbstractUiFlow {
    private static final String TAG = "ADNUiFlow";
    private boolean initialized = false;
    /**
     * Set when intro detection passes and never cleared here. It decides which exception card a
     * bad network produces.
     */
    private boolean introDetectPassed = false;

    public ADNUiFlow(Context c, int window_width, int window_height, int orientation,
            Handler handler) {
        super(c, window_width, window_height, orientation, handler);
    }

    @Override
    public BaseAdplayCard initAdCard() {
        // The cast requires the base class to build a DefaultAdCard; any other card type throws
        // ClassCastException here.
        final DefaultAdCard card = (DefaultAdCard) super.initAdCard();
        card.setStoreBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performUIAction(UiAction.UI_ACTION_ROOT_TOSTORE);
            }
        });

        // The bar stays hidden until an exception card appears or the intro card's layout callback
        // fades it back in.
        card.hideTopBar();
        return card;
    }

    @Override
    public BaseAdplayCard initEndCard() {
        final DefaultEndCard card = (DefaultEndCard) super.initEndCard();

        card.setDownloadBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performUIAction(UiAction.UI_ACTION_ENDCARD_TOSTORE);
            }

        });

        return card;
    }

    @Override
    public BaseAdplayCard initIntroExceptionCard() {
        // mAdCard must already be a DefaultAdCard, so the ad card has to be initialised before
        // either exception card.
        if (((DefaultAdCard) mAdCard).isTopBarHidden()) {
            ((DefaultAdCard) mAdCard).fadeInTopBar();
        }
        return super.initIntroExceptionCard();
    }

    @Override
    public BaseAdplayCard initExceptionCard() {
        if (((DefaultAdCard) mAdCard).isTopBarHidden()) {
            ((DefaultAdCard) mAdCard).fadeInTopBar();
        }
        return super.initExceptionCard();
    }

    /**
     * Left empty so that starting the intro card triggers no extra behaviour in this flow.
     */
    @Override
    protected void onIntroCardStart() {
    }

    @Override
    protected void releaseIntroCard() {
        // Release is posted to the UI handler, so the view is removed on the handler's thread,
        // after messages already queued.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // The null check makes a second release a no-op. Each releaseResource id matches
                // an id that the intro card builders pass to getResource, so those resources are
                // freed together with the card.
                if (mIntroCard != null) {
                    mIntroCard.release();
                    mInsideCard.removeView(mIntroCard);
                    mIntroCard = null;

                    releaseResource(-100);
                    releaseResource(-14);
                    releaseResource(-15);
                    releaseResource(-20);
                    releaseResource(-18);
                    releaseResource(-21);
                    releaseResource(-19);
                    releaseResource(-16);
                    releaseResource(-17);
                }
            }
        };
        mUiHandler.post(r);
    }

    @Override
    protected void onIntroDetectPass() {
        introDetectPassed = true;
    }

    @Override
    protected void onBadNetworkStart() {
        // Runs at most once per flow and never after it finishes, since mInBadNetwork is not
        // cleared here.
        if (mInBadNetwork || mIsFinished)
            return;
        mInBadNetwork = true;

        // An active poor-network state is ended first, through the normal action path.
        if (mInPoorNetwork) {
            performUIAction(UiAction.UI_ACTION_POORNET_END);
        }
        // Both branches drop any queued to-store message so that no store redirect fires behind
        // the exception card. Before detection has passed, queued intro start and intro detect
        // messages are dropped as well.
        if (introDetectPassed) {
            mUiHandler.removeMessages(UiAction.MSG_UI_TOSTORE);
            showExceptionCard();
        } else {
            mUiHandler.removeMessages(UiAction.MSG_UI_TOSTORE);
            mUiHandler.removeMessages(UiAction.MSG_UI_INTRO_START);
            mUiHandler.removeMessages(UiAction.MSG_UI_INTRO_DETECT);
            showIntroExceptionCard();
        }
    }

    @Override
    public void performUIAction(int uiAction, int extraTime) {
        Message msg;
        // Message actions pass the to-store or exit type in arg1 and 0 in arg2. Timer actions send
        // the same message delayed by extraTime milliseconds, and unknown actions are ignored.
        switch (uiAction) {
            case UiAction.UI_ACTION_ROOT_TOSTORE:
                msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_ROOT, 0);
                mUiHandler.sendMessage(msg);
                break;
            case UiAction.UI_ACTION_ROOT_EXIT:
                msg = mUiHandler.obtainMessage(UiAction.MSG_UI_EXIT, UiAction.EXIT_TYPE_ROOT, 0);
                mUiHandler.sendMessage(msg);
                break;
            case UiAction.UI_ACTION_INTRO_START:
                // INTRO_START and INTRO_END call mIntroCard directly, so the intro card must exist
                // and not yet be released.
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
                mUiHandler.sendMessageDelayed(msg, extraTime);
                break;
            case UiAction.UI_ACTION_START_PLAYING:
                playing();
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
                mUiHandler.sendMessageDelayed(msg, extraTime);
                break;
            case UiAction.UI_ACTION_INTROEXCEPTION_AUTO_TOSTORE_TIMER:
                msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_INTROEXCEPTION_AUTO, 0);
                mUiHandler.sendMessageDelayed(msg, extraTime);
                break;
            case UiAction.UI_ACTION_INTRO_DETECT_PASS:
                onIntroDetectPass();
                break;
            case UiAction.UI_ACTION_INTRO_BTN_EXIT:
                msg = mUiHandler.obtainMessage(UiAction.MSG_UI_EXIT, UiAction.EXIT_TYPE_INTRO_EXIT, 0);
                mUiHandler.sendMessage(msg);
                break;
            default:
                break;
        }
    }

}
