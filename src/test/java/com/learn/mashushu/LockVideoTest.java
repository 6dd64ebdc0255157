/*
 * Checks star unlocks in FragmentLock's list. A signed-in user taps a lock video and agrees to its
 * price. The video is then either unlocked with its stars deducted, or the user is told the stars
 * are too few and nothing changes. lockList waits for PageMain's GET_VIDEO reply, signs in through
 * getMe, adds the fragment by hand and waits for rows. unlock answers the price question and
 * returns the message of the dialog that follows.
 */
package com.learn.mashushu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.XListView;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.FaceBookAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LockVideoTest {
	private static final String EMAIL = "player@example.com";

	/** PageMain with the user signed in, showing FragmentLock's list of the lock videos. */
	private static XListView lockList() throws Exception {
		// Clearing the cache first makes the wait below see a GET_VIDEO reply fetched for this
		// PageMain, not one left by an earlier test.
		GlobalParams.hmTempWSDO.clear();
		final PageMain main = PageMainTest.start();
		PageMainTest.await(() -> GlobalParams.hmTempWSDO.containsKey("GET_VIDEO"));
		final String[] me = new String[1];
		new FaceBookAdapter(main).getMe(new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				me[0] = response;
			}
		}, true);
		PageMainTest.await(() -> me[0] != null);
		FragmentLock lock = new FragmentLock();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, lock).commit();
		// Runs the commit at once so the fragment's view exists before it is looked up.
		main.getSupportFragmentManager().executePendingTransactions();
		final XListView list = (XListView) lock.getView().findViewById(R.id.xListView);
		PageMainTest.await(() -> list.getChildCount() > 3);
		return list;
	}

	/** Taps the row, agrees to pay its stars and returns the message that answers. */
	private static String unlock(View row, int price) throws Exception {
		row.performClick();
		final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The price is formatted into the question's message, which ties each row to its star
		// cost.
		assertEquals(String.format(row.getContext().getString(R.string.alert_lock_video_message), price), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first dialog other than the question is the answer to the unlock.
		PageMainTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void starsUnlockALockVideo() throws Exception {
		final XListView list = lockList();
		// the user starts with no stars and earns the video's two
		int before = VideoListTest.count("addStar/" + EMAIL + "/2");
		// Row 1 costs 2 stars and answers with the success message. Afterwards the star count must
		// be 2 below the value that count returned beforehand.
		assertEquals(list.getContext().getString(R.string.alert_lock_video_successful_message), unlock(list.getChildAt(1), 2));
		PageMainTest.await(() -> list.getChildAt(1).findViewById(R.id.ivLock).getVisibility() == View.GONE);
		assertEquals(before - 2, VideoListTest.stars());
	}

	@Test
	public void tooFewStarsUnlockNothing() throws Exception {
		final XListView list = lockList();
		int before = VideoListTest.stars();
		// Row 3 asks for 10 stars, more than the user holds, so the shortage message comes back,
		// the lock stays and the count is unchanged.
		assertEquals(list.getContext().getString(R.string.alert_lock_video_star_short_message), unlock(list.getChildAt(3), 10));
		assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.ivLock).getVisibility());
		assertEquals(before, VideoListTest.stars());
	}
}
