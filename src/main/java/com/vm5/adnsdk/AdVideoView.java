/*
 * Plays a cached ad video in a scaled view and reports start, pause, finish, mute and unmute to
 * one listener. Public calls that touch the player hand their work to runAsync and then take the
 * inherited mLock. A small state machine (NONE, PREPARING, DONE) ensures the player is prepared
 * only once before it starts, and a pending seek position delays the real start until the seek
 * finishes. Hiding the window pauses playback, and showing it again resumes it after a short
 * delay. The listener's onStarted and onPaused calls are posted to the main thread.
 */
package com.vm5.adnsdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

import java.io.PrintWriter;
import java.io.StringWriter;

class AdVideoView extends ScalableVideoView implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "VideoView";

    /**
     * Receives playback events. onFinished gets error true when it comes from onError and false
     * when it comes from normal completion.
     */
    interface PlaybackListener {
        void onStarted(AdVideoView videoView);

        void onFinished(AdVideoView videoView, boolean error);

        void onPaused(AdVideoView videoView);

        void onMuted(AdVideoView videoView);

        void onUnmuted(AdVideoView videoView);
    }

    /**
     * NONE means no preparation has been asked for, PREPARING means prepareAsync is pending, and
     * DONE means the player is prepared and start() may run.
     */
    private enum PlayState {
        NONE, PREPARING, DONE
    }

    /**
     * Length in milliseconds, taken from the resource's duration in seconds when the data source
     * is set.
     */
    private int duration;
    /**
     * Bound to the main looper, so runOnMain and the delayed resume always run on the UI thread.
     */
    private Handler handler = null;
    private Runnable resumeRunnable = null;
    /**
     * Starts true and goes back to true on reset or release. It is read when playback resumes
     * after the window is shown again.
     */
    private boolean muted = true;
    private PlayState state = PlayState.NONE;
    /**
     * Set while the window is hidden so the next VISIBLE event schedules exactly one resume.
     */
    private boolean resumeOnShow;

    // Position to seek to before playback starts; 0 starts from the beginning
    private int seekPosition;
    /**
     * Set only by start() so that onSeekComplete starts playback for that seek alone and ignores
     * any other seek.
     */
    private boolean seeking;

    private boolean unusedFlag = false;
    protected PlaybackListener playbackListener;

    AdVideoView(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer != null)
            return mMediaPlayer.getCurrentPosition();
        return 0;
    }

    public int getAdDuration() {
        return duration;
    }

    public float getProgress() {
        // Current position over duration in milliseconds. For example, 7750 ms into a 15.5 s
        // resource (duration 15500) gives 0.5.
        return mMediaPlayer != null ? ((float) getCurrentPosition()) / duration : 0F;
    }

    public void play(final Resource resource, final boolean muted) {
        playAt(resource, muted, 0);
    }

    // Runs the task off the main thread
    private void runAsync(Runnable runnable) {
        // On the main thread each call gets its own new thread, so several calls can run at once
        // and only mLock orders them. Off the main thread the task runs inline.
        if (Looper.myLooper() == Looper.getMainLooper())
            new Thread(runnable).start();
        else
            runnable.run();
    }

    // Runs the task on the main thread
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            handler.post(runnable);
    }

    public void playAt(final Resource resource, final boolean muted, final int position) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    // The call does nothing until the inherited ready flag is set. muted and
                    // seekPosition are stored even when a player already exists, so a paused
                    // player resumes at the new position.
                    if (mIsReady) {
                        AdVideoView.this.muted = muted;
                        AdVideoView.this.seekPosition = position;
                        if (mMediaPlayer == null) {
                            // The data source is set only once per NONE cycle. After resetPlayer
                            // or release sets state back to NONE, the player can be loaded again.
                            if (state == PlayState.NONE) {
                                try {
                                    setDataSource(resource.getCachePath());
                                    setScalableType(ScalableType.FIT_CENTER);
                                    duration = (int) (resource.getDuration() * 1000);
                                    // The player starts silent, and startPlayback then applies the
                                    // requested volume.
                                    mMediaPlayer.setVolume(0, 0);
                                    mMediaPlayer.setOnCompletionListener(AdVideoView.this);
                                    mMediaPlayer.setOnErrorListener(AdVideoView.this);
                                    mMediaPlayer.setOnSeekCompleteListener(AdVideoView.this);
                                    startPlayback(muted);

                                } catch (Exception e) {
                                    StringWriter sw = new StringWriter();
                                    e.printStackTrace(new PrintWriter(sw));
                                    Logger.error(TAG, "VideoView: startWithDataSource error = " + sw.toString());
                                }
                            }
                        } else {
                            if (!mMediaPlayer.isPlaying()) {
                                startPlayback(muted);
                            }
                        }
                    }
                }
            }
        });
    }

    public void startPlayback(final boolean muted) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mIsReady && mMediaPlayer != null) {
                        try {
                            // Volume is applied on every call, even when the player is already
                            // playing or is still preparing.
                            if (muted)
                                mMediaPlayer.setVolume(0, 0);
                            else
                                mMediaPlayer.setVolume(1, 1);
                        } catch (Exception ignored) {
                        }
                        if (!mMediaPlayer.isPlaying()) {
                            // A call made while state is PREPARING falls through both branches.
                            // This keeps prepareAsync from being asked for twice.
                            if (state == PlayState.NONE) {
                                state = PlayState.PREPARING;
                                try {
                                    prepareAsync(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            runAsync(new Runnable() {
                                                @Override
                                                public void run() {
                                                    synchronized (mLock) {
                                                        // If the player was reset or released before
                                                        // preparation finished, state is no longer PREPARING
                                                        // and the start is dropped.
                                                        if (state == PlayState.PREPARING) {
                                                            state = PlayState.DONE;
                                                            start();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            } else if (state == PlayState.DONE) {
                                start();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void start() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    // Each condition is checked again under the lock, because this runnable may
                    // run well after the call that queued it.
                    if (mIsReady && state == PlayState.DONE && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                        Logger.debug(TAG, "video status: start(" + muted + "), current position = " + getCurrentPosition());
                        // A nonzero seekPosition seeks first and leaves the actual start to
                        // onSeekComplete. seekPosition is cleared here, so a later start()
                        // continues where playback paused.
                        if (seekPosition != 0) {
                            seeking = true;
                            seekTo(seekPosition);
                            seekPosition = 0;
                        } else
                            startPlayer();
                    }
                }
            }
        });
    }

    /**
     * Called from start() while mLock is already held, which works because Java monitors are
     * reentrant. It is also called from onSeekComplete, which is why the guard is checked again.
     */
    private void startPlayer() {
        synchronized (mLock) {
            if (mIsReady && state == PlayState.DONE && mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                super.start();
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (playbackListener != null)
                            playbackListener.onStarted(AdVideoView.this);
                    }
                });
            }
        }
    }

    /**
     * Only stores the flag and does not change the volume. The stored value takes effect when
     * playback resumes through startPlayback(muted).
     */
    public void pauseAndSetMuted(boolean muted) {
        this.muted = muted;
        pause();
    }

    @Override
    public void pause() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    // The listener hears about a pause only if the player was actually playing, so
                    // a repeated pause produces a single onPaused.
                    if (mIsReady && state == PlayState.DONE && mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        Logger.debug(TAG, "video status: pause(" + muted + "), current position = " + getCurrentPosition());
                        AdVideoView.super.pause();
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (playbackListener != null)
                                    playbackListener.onPaused(AdVideoView.this);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Runs on the calling thread without mLock. Unlike onStarted and onPaused, onMuted is
     * delivered on the caller's thread. A failed setVolume is ignored, but the listener is still
     * told.
     */
    public void mute() {
        muted = true;
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setVolume(0, 0);
            } catch (Exception ignored) {
            }
        }
        if (playbackListener != null)
            playbackListener.onMuted(this);
    }

    public void unmute() {
        muted = false;
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setVolume(1, 1);
            } catch (Exception ignored) {
            }
        }
        if (playbackListener != null)
            playbackListener.onUnmuted(this);
    }

    /**
     * Calls the superclass clean(true), returns muted to true and state to NONE, and cancels any
     * pending resume.
     */
    public void resetPlayer() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    AdVideoView.super.clean(true);
                    muted = true;
                    state = PlayState.NONE;
                    handler.removeCallbacks(resumeRunnable);
                }
            }
        });
    }

    @Override
    public void release() {
        runAsync(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    AdVideoView.super.release();
                    muted = true;
                    state = PlayState.NONE;
                    handler.removeCallbacks(resumeRunnable);
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playbackListener != null)
            playbackListener.onFinished(this, false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (playbackListener != null)
            playbackListener.onFinished(this, true);
        // Returning true tells MediaPlayer the error has been handled, so it does not go on to
        // call onCompletion. The listener therefore gets a single onFinished with error true.
        return true;
    }

    @Override
    protected void onWindowVisibilityChanged(int windowVisibility) {
        super.onWindowVisibilityChanged(windowVisibility);
        switch (windowVisibility) {
            case View.VISIBLE:
                // The resume runnable is created lazily and then reused. This lets removeCallbacks
                // in resetPlayer and release cancel it by identity.
                if (resumeRunnable == null) {
                    resumeRunnable = new Runnable() {
                        @Override
                        public void run() {
                            startPlayback(muted);
                        }
                    };
                }
                if (resumeOnShow) {
                    // The 200 ms delay lets the view settle before startPlayback(muted) runs. For
                    // example, after a hide and then a show, a player in DONE calls start(). With
                    // seekPosition 0, start() resumes from the paused position.
                    handler.postDelayed(resumeRunnable, 200);
                    resumeOnShow = false;
                }
                break;
            case View.INVISIBLE:
            case View.GONE:
                // Both hidden states mark playback for resume, even if nothing was playing. In
                // that case the later startPlayback finds nothing to start or starts preparation.
                resumeOnShow = true;
                pause();
                break;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // seeking is cleared before startPlayer, so any later seek completion is ignored.
        if (seeking) {
            Logger.debug(TAG, "video status: seek position completely = " + mp.getCurrentPosition());
            seeking = false;
            startPlayer();
        }
    }
}
