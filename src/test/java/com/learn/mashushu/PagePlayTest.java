/*
 * Robolectric tests of PagePlay, the activity a tap on the first hot-list row starts. Each test
 * builds that Intent through tapped(), builds PagePlay from it, then checks views against counts
 * read back from the service through helpers shared with PageMainTest and VideoListTest. Counts
 * are taken before each action and compared after, so the tests hold whatever totals the service
 * already had.
 */
package com.learn.mashushu;

import static com.learn.mashushu.PageMainTest.await;
import static com.learn.mashushu.PageMainTest.list;
import static com.learn.mashushu.PageMainTest.start;
import static com.learn.mashushu.PageMainTest.started;
import static com.learn.mashushu.VideoListTest.FIRST;
import static com.learn.mashushu.VideoListTest.count;
import static com.learn.mashushu.VideoListTest.dialog;
import static com.learn.mashushu.VideoListTest.row;
import static com.learn.mashushu.VideoListTest.stars;
import static com.learn.mashushu.VideoListTest.wall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagePlayTest {

	/**
	 * GlobalParams is static and shared by every test in the process, so its two maps are emptied
	 * before each test to keep an earlier test's kept replies out of this one.
	 */
	@Before
	public void noCachedReply() {
		GlobalParams.hmTempWSDO.clear();
		GlobalParams.hmPagerTitleColor.clear();
	}

	/** What a tap on the first hot row starts. */
	private static Intent tapped() throws Exception {
		// list(start(), 0) is the first tab's list; clicking the row titled FIRST makes PageMain
		// start PagePlay, and started picks that Intent out.
		row(list(start(), 0), FIRST).performClick();
		return started(PagePlay.class);
	}

	/**
	 * Reads one video's view count straight from the hotVideo reply: an array of categories, each
	 * with a contentsArray of videos keyed by youtubeIDString. It returns -1 when no video has the
	 * id, a value that never equals a real count plus one, so the wait below keeps failing.
	 */
	private static int watches(String id) throws Exception {
		// The base URL comes from the app.service system property, so this reads the same service
		// the app talks to.
		for (JsonElement c : JsonParser.parseString(VideoListTest.ask(System.getProperty("app.service") + "hotVideo")).getAsJsonArray()) {
			for (JsonElement v : c.getAsJsonObject().getAsJsonArray("contentsArray")) {
				if (v.getAsJsonObject().get("youtubeIDString").getAsString().equals(id)) {
					return v.getAsJsonObject().get("views").getAsInt();
				}
			}
		}
		return -1;
	}

	private static String text(PagePlay play, int id) {
		return ((TextView) play.findViewById(id)).getText().toString();
	}

	@Test
	public void opensTheVideoCountsTheWatchShowsTheLikesAndTurnsFullScreen() throws Exception {
		Intent intent = tapped();
		// Taken before the activity starts so the wait can demand exactly one more view, e.g. 41
		// before means 42 after.
		int watched = watches("hotGtr0001");
		// a like from elsewhere after the list came: the count shown is the service's
		int likes = count("addLike/hotGtr0001");
		// setup() runs create, start and resume, which is where PagePlay loads the video and sends
		// its requests.
		ActivityController<PagePlay> controller = Robolectric.buildActivity(PagePlay.class, intent).setup();
		final PagePlay play = controller.get();
		final YouTubePlayerView player = (YouTubePlayerView) play.findViewById(R.id.ytbVideo);
		// All three must hold together: the player got the id, the service counted one more view,
		// and the like text equals the count fetched after the list came.
		await(() -> "hotGtr0001".equals(player.getVideoId()) && watches("hotGtr0001") == watched + 1
				&& text(play, R.id.tvLike).equals(String.valueOf(likes)));
		assertEquals(GlobalParams.YOUTUBE_DEVELOPER_KEY, player.getDeveloperKey());
		assertEquals(R.drawable.play_guitar, shadowOf(((ImageView) play.findViewById(R.id.ivBackground)).getDrawable()).getCreatedFromResId());
		assertEquals(FIRST, text(play, R.id.tvTitle));
		assertEquals("從零開始認識吉他的構造與調音", text(play, R.id.tvDesc));
		assertEquals(View.VISIBLE, play.findViewById(R.id.rlBottom).getVisibility());

		// A copy of the current configuration, so only orientation changes; landscape must make
		// the player full screen and hide both bars, and portrait must undo both.
		Configuration turned = new Configuration(play.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		assertTrue(player.isFullscreen());
		assertEquals(View.GONE, play.findViewById(R.id.rlTitle).getVisibility());
		assertEquals(View.GONE, play.findViewById(R.id.rlBottom).getVisibility());
		turned.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(turned);
		assertFalse(player.isFullscreen());
		assertEquals(View.VISIBLE, play.findViewById(R.id.rlTitle).getVisibility());
		assertEquals(View.VISIBLE, play.findViewById(R.id.rlBottom).getVisibility());
	}

	@Test
	public void likeIsSentOnceAndShowsTheNewCountAndTheIcon() throws Exception {
		final PagePlay play = Robolectric.buildActivity(PagePlay.class, tapped()).setup().get();
		// Read from the service before the click; the first tap must show likes + 1, e.g. 7
		// becomes "8".
		final int likes = count("movieLike/hotGtr0001");
		play.findViewById(R.id.imbtnLike).performClick();
		await(() -> text(play, R.id.tvLike).equals(String.valueOf(likes + 1)));
		assertEquals(R.drawable.play_like_on, shadowOf(((ImageView) play.findViewById(R.id.imbtnLike)).getDrawable()).getCreatedFromResId());

		// A second tap on an already liked video only toasts, and the service's count staying at
		// likes + 1 shows the like went out once.
		play.findViewById(R.id.imbtnLike).performClick();
		assertEquals("已加入", ShadowToast.getTextOfLatestToast());
		assertEquals(likes + 1, count("movieLike/hotGtr0001"));
	}

	@Test
	public void shareAddsOneStarPostsAndSaysSoOnce() throws Exception {
		final PagePlay play = Robolectric.buildActivity(PagePlay.class, tapped()).setup().get();
		int stars = stars();
		play.findViewById(R.id.imbtnShare).performClick();
		// The first share ends in this dialog text, and by then wall(play) must contain the
		// video's watch link.
		await(() -> "獲得星星囉！".equals(dialog()));
		assertTrue(wall(play).contains("https://www.youtube.com/watch?v=hotGtr0001"));
		// The star increase is not awaited; the fixed 300 ms pause gives it time before the count
		// is compared.
		Thread.sleep(300);
		assertEquals(stars + 1, stars());

		// Dismissed so that dialog() reports the one the second share opens.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		play.findViewById(R.id.imbtnShare).performClick();
		await(() -> "你已分享此影片".equals(dialog()));
		// A repeated share adds no star, so the total stays at stars + 1.
		assertEquals(stars + 1, stars());
	}

	@Test
	public void withoutShowShareTheBottomBarHidesAndTheBannerTakesItsPlace() throws Exception {
		Intent intent = tapped();
		// Without the ShowShare extra the bottom bar must be GONE and the ad layout must sit at
		// the parent's bottom, its first child a TextView reading "AD".
		intent.removeExtra("ShowShare");
		PagePlay play = Robolectric.buildActivity(PagePlay.class, intent).setup().get();
		ViewGroup ad = (ViewGroup) play.findViewById(R.id.rlAd);
		assertEquals(View.GONE, play.findViewById(R.id.rlBottom).getVisibility());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals("AD", ((TextView) ad.getChildAt(0)).getText().toString());
	}

	@Test
	public void offlineTheRowsLikeCountShowsWithTheToast() throws Exception {
		// Counted while still online, before the network is cut below.
		int likes = count("movieLike/hotGtr0001");
		Intent intent = tapped();
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connection; it is cut after tapped() so the
		// list itself still loaded online.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final PagePlay play = Robolectric.buildActivity(PagePlay.class, intent).setup().get();
		// Offline, the page must show the non_network toast and still show the like count the row
		// had, not one from the service.
		await(() -> app.getString(R.string.non_network).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(String.valueOf(likes), text(play, R.id.tvLike));
	}
}
