/*
 * Stand-in for com.yqritc.scalablevideoview.ScalableVideoView (not served by any registry): a TextureView
 * that plays through Android's MediaPlayer, with the members AdVideoView uses. It is ready once it is
 * attached to a window; the picture goes to the texture's surface when that becomes available.
 */
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnVideoSizeChangedListener {

	protected MediaPlayer mMediaPlayer;
	protected final Object mLock = new Object();
	protected boolean mIsReady;
	private ScalableType mScalableType = ScalableType.FIT_CENTER;
	private Surface mSurface;

	public ScalableVideoView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public boolean isReady() {
		return mIsReady;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mIsReady = true;
	}

	public void setDataSource(String path) throws IOException {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			if (mSurface != null) {
				mMediaPlayer.setSurface(mSurface);
			}
		} else {
			mMediaPlayer.reset();
		}
		mMediaPlayer.setDataSource(path);
	}

	public void setScalableType(ScalableType scalableType) {
		mScalableType = scalableType;
		if (mMediaPlayer != null) {
			onVideoSizeChanged(mMediaPlayer, mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
		}
	}

	public void prepareAsync(MediaPlayer.OnPreparedListener listener) {
		mMediaPlayer.setOnPreparedListener(listener);
		mMediaPlayer.prepareAsync();
	}

	public int getCurrentPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	public void start() {
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
	}

	public void pause() {
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
	}

	public void seekTo(int msec) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(msec);
		}
	}

	public void reset() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
		}
	}

	/** Resets the player; with release it also frees it, so the next setDataSource makes a new one. */
	public void clean(boolean release) {
		reset();
		if (release) {
			release();
		}
	}

	public void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		mSurface = new Surface(texture);
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(mSurface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(null);
		}
		mSurface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {
	}

	/** FIT_CENTER: the whole video shows, centred, at its own aspect ratio. */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int videoWidth, int videoHeight) {
		// The scale type set through setScalableType is never read here, so every size change fits
		// the video centred, whereas the library builds the matrix from whichever ScalableType was
		// chosen.
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (videoWidth == 0 || videoHeight == 0 || viewWidth == 0 || viewHeight == 0) {
			return;
		}
		float scale = Math.min((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
		float sx = videoWidth * scale / viewWidth;
		float sy = videoHeight * scale / viewHeight;
		Matrix matrix = new Matrix();
		matrix.setScale(sx, sy, viewWidth / 2f, viewHeight / 2f);
		setTransform(matrix);
	}
}
