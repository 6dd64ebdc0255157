/*
 * Builds the no-countdown variant of the ADN intro card and, on start, schedules an automatic
 * to-store message 30 seconds later. Play, exit and the intro exception card each cancel queued
 * to-store messages, so that redirect fires only if the user does nothing and no intro exception
 * appears. Button events report to the constructor's handler as custom messages and then trigger
 * the first-click action. Auto-start does nothing.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.vm5.utils.AdLog;

public class ADNUiFlowNoCountdown extends ADNUiFlow {
    /**
     * Static and overwritten by every constructor, so all instances share the latest handler,
     * which is also the base flow's UI handler.
     */
    private static Handler handler;
    private static final String TAG = "AdnUiFlowNoCountdown";

    public ADNUiFlowNoCountdown(Context c, int window_width, int window_height, int orientation, Handler uiHandler) {
        super(c, window_width, window_height, orientation, uiHandler);
        handler = uiHandler;
    }

    @Override
    public void start() {
        super.start();
        Message msg = mUiHandler.obtainMessage(UiAction.MSG_UI_TOSTORE, UiAction.TOSTORE_TYPE_INTRO_AUTO, 0);
        // The delay is 30000 ms, and arg1 marks the redirect as an automatic intro one.
        mUiHandler.sendMessageDelayed(msg, 30000);
    }

    @Override
    public BaseAdplayCard initIntroCard() {
        AdLog.d(TAG, "initIntroCard Start");
        // Created with false and no countdown length, unlike the countdown variant.
        final ADNIntroCard introCard = new ADNIntroCard(mContext, mWindowWidth, mWindowHeight, mOrientation, false);
        introCard.setContentDescription("intro_view");
        introCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performUIAction(UiAction.UI_ACTION_INTRO_FIRST_CLICK);
            }
        });

        // Both white images come from different ids than in the countdown variant, still keyed by
        // language.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT){
            introCard.setWhiteImage(getResource(-18, 1, getLang()));
        }else{
            introCard.setWhiteImage(getResource(-20, 2, getLang()));
        }

        introCard.setApkBgImage(getResource(-100, 4, getAdId()));
        introCard.setPlayBtnImage(getResource(-14, 3, null));
        introCard.setPlayTabImage(getResource(-16, 3, null));
        introCard.setExitBtnImage(getResource(-15, 3, null));
        introCard.setExitTabImage(getResource(-17, 3, null));

        introCard.setPlayBtnListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pending redirect is cancelled before the check, so even a click with less
                // than a second left stops it.
                mUiHandler.removeMessages(UiAction.MSG_UI_TOSTORE);
                // The remaining whole seconds go out in arg2, e.g. delay 5 minus current 2 gives
                // 3. Below 1, the click does nothing further.
                if (((int)(introCard.getAutoStartDelaySec() - introCard.getCurrentSec())) >= 1) {
                    Message msg = handler.obtainMessage(UiAction.MSG_UI_CUSTOME, UiAction.CUSTOMER_SPECIFIC_INTRO_PLAY,
                            (int)(introCard.getAutoStartDelaySec() - introCard.getCurrentSec()));
                    handler.sendMessage(msg);
                    introCard.startClickAnimation();
                    performUIAction(UiAction.UI_ACTION_INTRO_FIRST_CLICK);
                }
            }
        });

        introCard.setExitBtnListener(new View.OnClickListener() {
            public void onClick(View view) {
                mUiHandler.removeMessages(UiAction.MSG_UI_TOSTORE);
                introCard.exitClickAnimation();
                Message msg = new Message();
                msg.what = UiAction.MSG_UI_CUSTOME;
                msg.arg1 = UiAction.CUSTOMER_SPECIFIC_INTRO_EXIT;
                handler.sendMessage(msg);
                performUIAction(UiAction.UI_ACTION_INTRO_FIRST_CLICK);
            }
        });

        introCard.setLayoutCallBack(new ADNIntroCard.SideTabIntroCardCallBack() {
            @Override
            public void onLayoutDisappear(boolean fromIntroCardStart) {
                if (fromIntroCardStart) {
                    ((DefaultAdCard) mAdCard).fadeInTopBar();
                    introCard.setVisibility(View.GONE);
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(UiAction.MSG_UI_PLAY_START));
                } else {
                    performUIAction(UiAction.UI_ACTION_INTRO_BTN_EXIT);
                    mContext = null;
                }
            }

            @Override
            public void onAutoStart() {}
        });
        AdLog.d(TAG, "initIntroCard End");
        return introCard;
    }

    @Override
    public void showIntroExceptionCard() {
        // Cancelled first so the scheduled intro redirect cannot fire while the exception card is
        // showing.
        mUiHandler.removeMessages(UiAction.MSG_UI_TOSTORE);
        super.showIntroExceptionCard();
    }
}
