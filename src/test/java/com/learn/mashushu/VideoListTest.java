/*
 * Drives the app's video lists under Robolectric, checking each row's More, Like, Share and
 * Favourite buttons, row taps, the ad cards in the hot list and serialization of a video record.
 * Each test starts the main page through PageMainTest's helpers, finds a laid-out row by its title
 * with row, opens its buttons with tap, and then reads the outcome from dialogs, toasts, started
 * intents or the services themselves. The static helpers ask, count, stars and wall query the
 * services named by the app.service and facebook.graph system properties. Assertions compare a
 * server count read before a tap with the count read after it. The two static maps in GlobalParams
 * are emptied before each test.
 */
package com.learn.mashushu;

import static com.learn.mashushu.PageMainTest.await;
import static com.learn.mashushu.PageMainTest.list;
import static com.learn.mashushu.PageMainTest.start;
import static com.learn.mashushu.PageMainTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.XListView;
import com.facebook.android.FaceBookAdapter;
import com.google.android.gms.ads.AdView;
import com.learn.mashushu.Utility.WebServiceDO;
import com.vm5.adplay.AdplayActivity;
import com.vm5.adplay.AdplayManager;
import com.vm5.adplay.AdplayManagerTest;
import com.vm5.adplay.core.AdplayCentralController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {
	/**
	 * Title of the row most tests act on; rows are matched by exact equality with their
	 * tvVideoTitle text.
	 */
	static final String FIRST = "吉他入門：認識六條弦";

	/**
	 * GlobalParams holds these maps statically, so without clearing them one test's entries would
	 * still be there in the next.
	 */
	@Before
	public void noCachedReply() {
		GlobalParams.hmTempWSDO.clear();
		GlobalParams.hmPagerTitleColor.clear();
	}

	/** The reply of the stand-in: a POST to the web service, a GET from the Graph. */
	static String ask(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The method is chosen by prefix: URLs under the app.service property go as POST, all
		// others as GET. The property must be set, since startsWith(null) throws
		// NullPointerException.
		c.setRequestMethod(url.startsWith(System.getProperty("app.service")) ? "POST" : "GET");
		try (InputStream in = c.getInputStream()) {
			// Reads the whole body and decodes it as UTF-8; a reply with a status of 400 or above
			// makes getInputStream throw, which fails the test.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static int count(String function) throws Exception {
		// The reply must be a bare decimal integer, or parseInt throws NumberFormatException;
		// tests read counts such as movieLike/hotGtr0001 this way before and after acting.
		return Integer.parseInt(ask(System.getProperty("app.service") + function));
	}

	static int stars() throws Exception {
		// Reads the count under one fixed star path; the share test compares it before and after
		// sharing.
		return count("star/player@example.com");
	}

	static String wall(Context context) throws Exception {
		// GETs the account's feed from the Graph base URL with the access token FaceBookAdapter
		// gives for this context; the share test looks in it for the posted video link.
		return ask(System.getProperty("facebook.graph") + "/me/feed?access_token=" + new FaceBookAdapter(context).getAccessToken());
	}

	/** The shown row of the list with this title. */
	static View row(final XListView list, final String title) throws Exception {
		// A one-element array carries the match out of the lambda, which can only capture
		// effectively final locals.
		final View[] found = new View[1];
		await(() -> {
			// Only the list's laid-out children are searched, so a row off screen never matches
			// and the await keeps retrying until it gives up; if two shown rows carry the title,
			// the last one wins.
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView tv = (TextView) list.getChildAt(i).findViewById(R.id.tvVideoTitle);
				if (tv != null && tv.getText().toString().equals(title)) {
					found[0] = list.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Opens the row's buttons and taps one of them. */
	static void tap(XListView list, String title, int button) throws Exception {
		// The row must already be laid out; its More button toggles that row's three buttons.
		row(list, title).findViewById(R.id.btnFuncMore).performClick();
		// the list binds its rows again, and the open row shows all three buttons
		await(() -> row(list, title).findViewById(R.id.btnFavorite).getVisibility() == View.VISIBLE);
		// The row is looked up again rather than reused, since after the rebind the title may sit
		// in another child view.
		View shown = row(list, title).findViewById(button);
		// Fails at once if the requested button is hidden, rather than clicking an invisible view.
		assertEquals(View.VISIBLE, shown.getVisibility());
		shown.performClick();
	}

	static String dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert exists or the latest one is closed, so awaits can write
		// "text".equals(dialog()) without a null check.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/**
	 * The tall screen qualifier lets both titled rows be laid out at once, which row needs in
	 * order to find them.
	 */
	@Test
	@Config(qualifiers = "w320dp-h900dp")
	public void moreOpensTheButtonsOfOneRowAtATime() throws Exception {
		XListView hot = list(start(), 0);
		row(hot, FIRST).findViewById(R.id.btnFuncMore).performClick();
		await(() -> row(hot, FIRST).findViewById(R.id.btnFavorite).getVisibility() == View.VISIBLE);
		// Opening the second row's buttons closes the first row's: its Like goes INVISIBLE while
		// the second row's Share is VISIBLE.
		row(hot, "烏克麗麗：第一首歌").findViewById(R.id.btnFuncMore).performClick();
		await(() -> row(hot, FIRST).findViewById(R.id.btnLike).getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, row(hot, "烏克麗麗：第一首歌").findViewById(R.id.btnShare).getVisibility());
		// A second More tap on the same row closes its buttons again.
		row(hot, "烏克麗麗：第一首歌").findViewById(R.id.btnFuncMore).performClick();
		await(() -> row(hot, "烏克麗麗：第一首歌").findViewById(R.id.btnShare).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void likeIsSentOnceAndTheSecondTapSaysSo() throws Exception {
		PageMain main = start();
		// The server's like count is read first so the checks below are relative to whatever count
		// earlier runs left.
		int likes = count("movieLike/hotGtr0001");
		tap(list(main, 0), FIRST, R.id.btnLike);
		// The tap raises a ProgressDialog with the R.string.liking text while the request runs;
		// once it closes, the server count must have grown by exactly one.
		Dialog liking = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.liking), shadowOf((ProgressDialog) liking).getMessage());
		await(() -> !liking.isShowing());
		assertEquals(likes + 1, count("movieLike/hotGtr0001"));
		// the row it closed stays closed when the list binds its rows again
		list(main, 0).invalidateViews();
		// isLayoutRequested turns false once the rebind's layout pass has run, so the row read
		// next reflects the new binding.
		await(() -> !list(main, 0).isLayoutRequested());
		assertEquals(View.INVISIBLE, row(list(main, 0), FIRST).findViewById(R.id.btnFavorite).getVisibility());

		// A second like on the same video gives an alert instead of another request, and the count
		// stays at likes + 1.
		tap(list(main, 0), FIRST, R.id.btnLike);
		assertEquals("你已按過讚！", dialog());
		assertEquals(likes + 1, count("movieLike/hotGtr0001"));
	}

	@Test
	public void shareSignsInAddsAStarPostsAndSaysSharedOnce() throws Exception {
		PageMain main = start();
		// Star count before sharing; the share must add exactly one star and put the video's watch
		// link on the account's feed.
		int stars = stars();
		tap(list(main, 0), FIRST, R.id.btnShare);
		await(() -> "獲得星星囉！".equals(dialog()));
		await(() -> stars() == stars + 1);
		assertTrue(wall(main).contains("https://www.youtube.com/watch?v=hotGtr0001"));

		// After this dialog() gives null until a new alert shows, so the await below can only pass
		// on the second tap's message.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tap(list(main, 0), FIRST, R.id.btnShare);
		await(() -> "你已分享此影片".equals(dialog()));
		// A repeated share adds no star.
		assertEquals(stars + 1, stars());
	}

	@Test
	public void favouriteAddsToTheFavouritesPageWhichRemovesIt() throws Exception {
		PageMain main = start();
		// The first favourite tap reports through a toast; a second tap on the same row shows the
		// same text in an alert instead.
		tap(list(main, 0), FIRST, R.id.btnFavorite);
		assertEquals("影片已加入收藏！", ShadowToast.getTextOfLatestToast());
		tap(list(main, 0), FIRST, R.id.btnFavorite);
		assertEquals("影片已加入收藏！", dialog());

		// Opens the favourites page, whose list list(main, 4) returns; tapping Favourite there
		// removes the video, leaving two entries, and the list stays shown.
		main.findViewById(R.id.imbtnFavorite).performClick();
		XListView favorites = list(main, 4);
		tap(favorites, FIRST, R.id.btnFavorite);
		await(() -> favorites.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, favorites.getVisibility());
	}

	@Test
	public void rowTapOpensPagePlayWithTheVideo() throws Exception {
		PageMain main = start();
		// Like count read beforehand, because the play intent carries it as the GoodNum string
		// extra.
		int likes = count("movieLike/hotGtr0001");
		// Tapping the row itself, not one of its buttons, starts PagePlay; the intent carries the
		// video's id, type, title, description, the ShowShare flag and the like count.
		row(list(main, 0), FIRST).performClick();
		Intent play = started(PagePlay.class);
		assertEquals("hotGtr0001", play.getStringExtra("VideoId"));
		assertEquals("guitar", play.getStringExtra("VideoType"));
		assertEquals(FIRST, play.getStringExtra("VideoTitle"));
		assertEquals("從零開始認識吉他的構造與調音", play.getStringExtra("VideoDesc"));
		assertTrue(play.getBooleanExtra("ShowShare", false));
		assertEquals(String.valueOf(likes), play.getStringExtra("GoodNum"));
	}

	@Test
	public void hotPageShowsNativeAdCardsAndTheAdMobRow() throws Exception {
		XListView hot = list(start(), 0);
		final View[] card = new View[1];
		// Waits until some row's vm5_tvVideoTitle has text, that is, a native ad card has been
		// filled.
		await(() -> {
			for (int i = 0; i < hot.getChildCount(); i++) {
				View title = hot.getChildAt(i).findViewById(R.id.vm5_tvVideoTitle);
				if (title != null && ((TextView) title).getText().length() > 0) {
					card[0] = hot.getChildAt(i);
				}
			}
			return card[0] != null;
		});
		// Then waits until one child of the list is an AdView showing the text AD.
		await(() -> {
			for (int i = 0; i < hot.getChildCount(); i++) {
				if (hot.getChildAt(i) instanceof AdView && ((AdView) hot.getChildAt(i)).getText().toString().equals("AD")) {
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * The very tall screen lets the hot list lay out enough rows for the card titled Ad title 2 to
	 * be among its children.
	 */
	@Test
	@Config(qualifiers = "w320dp-h2000dp")
	public void hotPagePlayableCardTappedOpensAdplayActivity() throws Exception {
		// a fresh playable SDK, its download client and Wi-Fi (as InterstitialTest); the ad SDK's
		// CentralManager, which hands the playable SDK its context, is made again for this test's app
		AdplayManagerTest.freshSdk();
		ReflectionHelpers.setStaticField(Class.forName("com.vm5.adnsdk.CentralManager"), "instance", null);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		XListView hot = list(start(), 0);
		final TextView[] title = new TextView[1];
		await(() -> {
			for (int i = 0; i < hot.getChildCount(); i++) {
				View t = hot.getChildAt(i).findViewById(R.id.vm5_tvVideoTitle);
				if (t != null && ((TextView) t).getText().toString().equals("Ad title 2")) {
					title[0] = (TextView) t;
				}
			}
			return title[0] != null;
		});
		// Drains every activity start already recorded, so the one read after the click is the one
		// the card starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		title[0].performClick();
		final Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the intent that ended the wait.
		await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(AdplayActivity.class.getName(), next[0].getComponent().getClassName());
		// The playable SDK's controller is read by reflection to check that the card handed it the
		// ad puzzle01.
		AdplayCentralController controller = ReflectionHelpers.getField(AdplayManager.getInstance(), "centralController");
		assertEquals("puzzle01", controller.getAdId());

		// the playable ad's screen that the card starts, with the system's answer to its full screen
		View screen = Robolectric.buildActivity(AdplayActivity.class, next[0]).setup().get().getWindow().getDecorView();
		screen.dispatchSystemUiVisibilityChanged(0);
		// The intro view, found by content description, appears only after the activity has had
		// the system UI answer.
		await(() -> AdplayManagerTest.find(screen, "intro_view") != null);
	}

	@Test
	public void aVideoSerializes() throws Exception {
		// VideoDO is an inner class, so it is made through a WebServiceDO instance and writing it
		// also writes that enclosing instance; the round trip passes only if both are
		// Serializable.
		WebServiceDO.VideoDO video = new WebServiceDO().new VideoDO();
		video.titleString = FIRST;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(video);
		Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(FIRST, ((WebServiceDO.VideoDO) read).titleString);
	}
}
