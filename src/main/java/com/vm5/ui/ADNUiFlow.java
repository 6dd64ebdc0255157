package com.vm5.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ADNUiFlow extends AbstractUiFlow {
    private static final String TAG = "ADNUiFlow";
    private boolean initialized = false;
    private boolean introDetectPassed = false;

    public ADNUiFlow(Context c, int window_width, int window_height, int orientation,
            Handler handler) {
        super(c, window_width, window_height, orientation, handler);
    }

    @Override
    public BaseAdplayCard initAdCard() {
        final DefaultAdCard card = (DefaultAdCard) super.initAdCard();
        card.setStoreBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performUIAction(1000);
            }
        });

        card.hideTopBar();
        return card;
    }

    @Override
    public BaseAdplayCard initEndCard() {
        final DefaultEndCard card = (DefaultEndCard) super.initEndCard();

        card.setDownloadBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performUIAction(1006);
            }

        });

        return card;
    }

    @Override
    public BaseAdplayCard initIntroExceptionCard() {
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

    @Override
    protected void onIntroCardStart() {
    }

    @Override
    protected void releaseIntroCard() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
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
        if (mInBadNetwork || mIsFinished)
            return;
        mInBadNetwork = true;

        if (mInPoorNetwork) {
            performUIAction(1010);
        }
        if (introDetectPassed) {
            mUiHandler.removeMessages(2000);
            showExceptionCard();
        } else {
            mUiHandler.removeMessages(2000);
            mUiHandler.removeMessages(2002);
            mUiHandler.removeMessages(2007);
            showIntroExceptionCard();
        }
    }

    @Override
    public void performUIAction(int uiAction, int extraTime) {
        Message msg;
        switch (uiAction) {
            case 1000:
                msg = mUiHandler.obtainMessage(2000, 1, 0);
                mUiHandler.sendMessage(msg);
                break;
            case 1001:
                msg = mUiHandler.obtainMessage(2001, 1, 0);
                mUiHandler.sendMessage(msg);
                break;
            case 1002:
                mIntroCard.startCard();
                onIntroCardStart();
                break;
            case 1003:
                msg = mUiHandler.obtainMessage(2005);
                mUiHandler.sendMessage(msg);
                break;
            case 1004:
                mIntroCard.endCard();
                onIntroCardEnd();
                break;
            case 1005:
                showTrialAnimationCard();
                break;
            case 1006:
                msg = mUiHandler.obtainMessage(2000, 3, 0);
                mUiHandler.sendMessage(msg);
                break;
            case 1007:
                msg = mUiHandler.obtainMessage(2000, 6, 0);
                mUiHandler.sendMessageDelayed(msg, extraTime);
                break;
            case 1008:
                playing();
                onStartPlaying();
                break;
            case 1009:
                onPoorNetworkStart();
                break;
            case 1010:
                onPoorNetworkEnd();
                break;
            case 1011:
                onBadNetworkStart();
                break;
            case 1012:
                msg = mUiHandler.obtainMessage(2000, 4, 0);
                mUiHandler.sendMessage(msg);
                break;
            case 1013:
                msg = mUiHandler.obtainMessage(2001, 4, 0);
                mUiHandler.sendMessage(msg);
                break;
            case 1014:
                msg = mUiHandler.obtainMessage(2000, 5, 0);
                mUiHandler.sendMessage(msg);
                break;
            case 1015:
                msg = mUiHandler.obtainMessage(2001, 5, 0);
                mUiHandler.sendMessage(msg);
                break;
            case 1016:
                onEndCardStart();
                break;
            case 1017:
                msg = mUiHandler.obtainMessage(2000, 8, 0);
                mUiHandler.sendMessageDelayed(msg, extraTime);
                break;
            case 1018:
                msg = mUiHandler.obtainMessage(2000, 7, 0);
                mUiHandler.sendMessageDelayed(msg, extraTime);
                break;
            case 1020:
                onIntroDetectPass();
                break;
            case 1021:
                msg = mUiHandler.obtainMessage(2001, 11, 0);
                mUiHandler.sendMessage(msg);
                break;
            default:
                break;
        }
    }

}
