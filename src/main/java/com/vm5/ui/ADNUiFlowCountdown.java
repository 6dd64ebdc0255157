/*
 * Builds the countdown variant of the ADN intro card, using the countdown length from the central
 * controller and images chosen by orientation. Play, exit and auto-start events report to the
 * constructor's handler as custom messages, with arg2 holding the whole seconds left. When the
 * card's animation ends, its layout callback either reveals the ad and asks the UI handler to
 * start play, or sends the intro exit action.
 */
package com.vm5.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.vm5.utils.AdLog;

public class ADNUiFlowCountdown extends ADNUiFlow {
    private static final String TAG = "AdnUiFlowCountdown";
    /**
     * This field is static, so every instance shares the handler passed to the most recent
     * constructor, which is also the handler the base flow gets.
     */
    private static Handler countdownHandler;

    public ADNUiFlowCountdown(Context c, int window_width, int window_height, int orientation, Handler handler) {
        super(c, window_width, window_height, orientation, handler);
        countdownHandler = handler;
    }

    @Override
    public BaseAdplayCard initIntroCard() {
        AdLog.d(TAG, "initIntroCard Start");
        final ADNIntroCard introCard = new ADNIntroCard(mContext, mWindowWidth, mWindowHeight, mOrientation, true, mAdplayCentralController.getADNCountDownMs());

        introCard.setContentDescription("intro_view");

        introCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performUIAction(UiAction.UI_ACTION_INTRO_FIRST_CLICK);
            }
        });

        // Portrait and landscape load different white images, both keyed by language. The other
        // images are shared, and the background is keyed by ad id.
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT){
            introCard.setWhiteImage(getResource(-19, 1, getLang()));
        }else{
            introCard.setWhiteImage(getResource(-21, 2, getLang()));
        }
        introCard.setApkBgImage(getResource(-100, 4, getAdId()));
        introCard.setPlayBtnImage(getResource(-14, 3, null));
        introCard.setPlayTabImage(getResource(-16, 3, null));
        introCard.setExitBtnImage(getResource(-15, 3, null));
        introCard.setExitTabImage(getResource(-17, 3, null));

        introCard.setPlayBtnListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click counts only while at least one whole second remains, e.g. a delay of 5
                // and current 3 gives 2 and proceeds, while current 5 gives 0 and is ignored.
                if (mUiHandler != null && ((int)(introCard.getAutoStartDelaySec() - introCard.getCurrentSec())) >= 1) {
                    // The play message is sent only once the countdown is past zero; the animation
                    // and the first-click action run either way.
                    if (introCard.getCurrentSec() > 0) {
                        Message msg = countdownHandler.obtainMessage(UiAction.MSG_UI_CUSTOME, UiAction.CUSTOMER_SPECIFIC_INTRO_PLAY,
                                (int)(introCard.getAutoStartDelaySec() - introCard.getCurrentSec()));
                        countdownHandler.sendMessage(msg);
                    }
                    introCard.startClickAnimation();
                    performUIAction(UiAction.UI_ACTION_INTRO_FIRST_CLICK);
                }
            }
        });

        introCard.setExitBtnListener(new View.OnClickListener() {
            public void onClick(View view) {
                introCard.exitClickAnimation();
                Message msg = new Message();
                msg.what = UiAction.MSG_UI_CUSTOME;
                msg.arg1 = UiAction.CUSTOMER_SPECIFIC_INTRO_EXIT;
                countdownHandler.sendMessage(msg);
                performUIAction(UiAction.UI_ACTION_INTRO_FIRST_CLICK);
            }
        });

        introCard.setLayoutCallBack(new ADNIntroCard.SideTabIntroCardCallBack() {

            @Override
            public void onLayoutDisappear(boolean fromIntroCardStart) {
                // True means the start animation ended, so the top bar returns, the intro is
                // hidden and play starts. Otherwise the intro exit action is sent and the context
                // reference is dropped.
                if (fromIntroCardStart) {
                    ((DefaultAdCard) mAdCard).fadeInTopBar();
                    introCard.setVisibility(View.GONE);
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(UiAction.MSG_UI_PLAY_START));
                } else {
                    AdLog.d(TAG, "Exit Button clicked, animation ends");
                    performUIAction(UiAction.UI_ACTION_INTRO_BTN_EXIT);
                    mContext = null;
                }
            }

            @Override
            public void onAutoStart() {
                Message msg = countdownHandler.obtainMessage(UiAction.MSG_UI_CUSTOME, UiAction.CUSTOMER_SPECIFIC_AUTO_START,
                        (int)(introCard.getAutoStartDelaySec() - introCard.getCurrentSec()));
                countdownHandler.sendMessage(msg);
                introCard.startClickAnimation();
            }
        });
        AdLog.d(TAG, "initIntroCard End");
        return introCard;
    }
}
