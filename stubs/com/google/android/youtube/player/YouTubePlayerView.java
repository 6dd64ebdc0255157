/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView (a renderer of YouTube videos):
 * initialize remembers the developer key and hands over a player that draws nothing and remembers
 * the video it was given and whether it is full screen, which getDeveloperKey, getVideoId and
 * isFullscreen show.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	private String developerKey;
	private String videoId;
	private boolean fullscreen;

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** onInitializationSuccess follows on the main thread. */
	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		this.developerKey = developerKey;
		// Always succeeds, with wasRestored false, unlike the real view, which binds to the
		// YouTube app's service and can fail.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
			}
		});
	}

	public String getDeveloperKey() {
		return developerKey;
	}

	public String getVideoId() {
		return videoId;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	private class Player implements YouTubePlayer {
		private OnFullscreenListener fullscreenListener;

		@Override
		public void cueVideo(String id) {
			videoId = id;
		}

		@Override
		public void loadVideo(String id) {
			videoId = id;
		}

		/**
		 * Ignored in this stub, which has no controls to change.
		 */
		@Override
		public void setFullscreenControlFlags(int flags) {
		}

		@Override
		public void setShowFullscreenButton(boolean show) {
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}

		@Override
		public void setFullscreen(boolean full) {
			fullscreen = full;
			if (fullscreenListener != null) {
				fullscreenListener.onFullscreen(full);
			}
		}
	}
}
