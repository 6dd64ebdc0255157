/*
 * Base activity for YouTube players: a failed initialization shows the library's recovery dialog
 * when the user can fix the problem, or a toast with the reason otherwise. The dialog is started
 * for RECOVERY_DIALOG_REQUEST, and its result starts the player again through
 * getYouTubePlayerProvider, with this activity as the listener.
 */
package com.learn.mashushu.Utility;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.learn.mashushu.GlobalParams;

/**
 * A YouTube player activity that shows why the player could not start, and starts it again when
 * the user comes back from the recovery dialog.
 */
public abstract class YouTubeFailureRecoveryActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
	private static final int RECOVERY_DIALOG_REQUEST = 1;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			Toast.makeText(this, "YouTube: " + errorReason, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// Runs for any result code and hands this activity in as the listener, so a second
			// failure comes back to onInitializationFailure.
			getYouTubePlayerProvider().initialize(GlobalParams.YOUTUBE_DEVELOPER_KEY, this);
		}
	}

	/**
	 * Subclasses return the player view or fragment used for the retry.
	 */
	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
