/*
 * Stand-in for the playable-ad player, which renders the live video and audio streams of a remote
 * machine on a Surface and sends the touches back on a control stream. This stand-in connects to
 * nothing: once prepared and started it reports itself ready, qualified and rendering, posts the
 * connect and first-frame messages and one stream report to the activity's handler, and takes the
 * touches (the first touch while the audio plays posts the first-touch message).
 */
package com.vm5.adplay.player;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

public class Adplayer {

    public static class Factory {
        public static Adplayer newInstance(Context context, DefaultRenderBuilder builder, Handler handler) {
            return new Adplayer(builder, handler);
        }
    }

    private final DefaultRenderBuilder builder;
    private final Handler handler;
    private Surface surface;
    private volatile boolean prepared;
    private volatile boolean started;
    private volatile boolean released;
    private volatile boolean audioPlaying;
    private boolean touched;

    private final View.OnTouchListener inputRenderer = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (released) {
                return false;
            }
            if (audioPlaying && !touched) {
                touched = true;
                post(1205);
            }
            return true;
        }
    };

    private Adplayer(DefaultRenderBuilder builder, Handler handler) {
        this.builder = builder;
        this.handler = handler;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void prepare() {
        if (released) {
            return;
        }
        prepared = true;
        post(1000);
        post(1006);
        post(1012);
    }

    public void start() {
        if (released || !prepared) {
            return;
        }
        started = true;
        post(1001);
        post(1007);
        post(1013);
        post(1002);
        post(1008);
        if (!released) {
            handler.obtainMessage(1301, new ReportInfo(0, 0, 0, 0, 0)).sendToTarget();
        }
    }

    private void post(int what) {
        if (!released) {
            handler.sendEmptyMessage(what);
        }
    }

    public Object getInputTrackRenderer() {
        return inputRenderer;
    }

    public void onFrameUpdated() {
    }

    public boolean isReady() {
        return prepared && !released;
    }

    public boolean isQualified() {
        return started && !released;
    }

    public boolean isRendering() {
        return started && !released && surface != null;
    }

    public void setAudioPlaying(boolean playing) {
        audioPlaying = playing;
    }

    public void stop() {
        started = false;
    }

    public void release() {
        released = true;
        surface = null;
    }
}
