/* Stand-in for the YouTube Android Player API's YouTubePlayer and its listeners. */
package com.google.android.youtube.player;

/**
 * Lists fewer methods than the YouTube API's player, which adds play and pause.
 */
public interface YouTubePlayer {
	int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;

	void cueVideo(String videoId);

	void loadVideo(String videoId);

	void setFullscreenControlFlags(int flags);

	void setShowFullscreenButton(boolean show);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setFullscreen(boolean fullscreen);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}
}
