/*
 * Drives PageMain under Robolectric through start-up, the first-run help, page turning by arrows,
 * swipe and page list, the bottom bar's screens, bars hiding on scroll, pull-to-refresh, offline
 * and failed requests, and recreation. Its static helpers are shared with the lesson and lock
 * tests. start waits out the splash, list finds a page's XListView by fragment tag, and await
 * pumps the main looper and redraws the activity in shown until a condition holds. The reply cache
 * and title colours live in static maps, so they are cleared before each test.
 */
package com.learn.mashushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.XListView;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.FaceBookAdapter;
import com.learn.mashushu.Utility.WebServiceFunc;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PageMainTest {
	/** Title colours of the five pages in the stand-in's data; the favourites' is PageMain's own. */
	private static final int[] COLORS = { 0xFFEF6C00, 0xFF2E7D32, 0xFF1565C0, 0xFF6A1B9A, 0xFFDA006B };
	private static final int[] PAGE_BUTTONS = { R.id.imbtnHots, R.id.imbtnUkelele, R.id.imbtnGuitar, R.id.imbtnElectricGuitar, R.id.imbtnFavorite };

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the whole class, before any PageMain is built.
		StandInServer.start();
	}

	@Before
	public void noCachedReply() {
		// Both maps are static in GlobalParams and survive from test to test. A cached reply would
		// let PageMain skip its request, and a leftover colour would hide whether the page set
		// one.
		GlobalParams.hmTempWSDO.clear();
		GlobalParams.hmPagerTitleColor.clear();
	}

	/**
	 * The activity await draws. start and the recreate test point it at the newest PageMain, and
	 * it stays on that one until replaced.
	 */
	private static Activity shown;

	/**
	 * Runs the main looper, its clock about as fast as real time, and draws the screen (which moves
	 * scrolling views on) until the condition holds.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		// Each round advances the looper clock by 20 ms and sleeps 20 ms of real time, so delayed
		// messages and background threads keep pace. After 30 seconds of wall time the test fails.
		for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (shown != null) {
				// The bitmap's size does not matter; only the draw pass over the decor view is
				// needed.
				shown.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
			}
		}
	}

	/** PageMain as the launcher starts it, once its splash has left. */
	static PageMain start() throws Exception {
		final PageMain main = Robolectric.buildActivity(PageMain.class).setup().get();
		shown = main;
		// The splash going GONE is the point from which the page is ready for taps.
		await(() -> main.findViewById(R.id.ivSplash).getVisibility() == View.GONE);
		return main;
	}

	static XListView list(PageMain main, int page) {
		// FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so
		// position 0 here is the hot page.
		return (XListView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ivpControl + ":" + page)
				.getView().findViewById(R.id.xListView);
	}

	static int color(View view) {
		// Throws ClassCastException when the background is not a plain ColorDrawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	static Intent started(Class<? extends Activity> screen) {
		// Drains the application's started-activity queue until an intent for the screen turns up.
		// Intents before the match are lost, and an empty queue returns null.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void startListsTheHotVideosInTheHotColour() throws Exception {
		PageMain main = start();
		final XListView hot = list(main, 0);
		await(() -> hot.getChildCount() > 2);
		// Child 0 is the list's header, so the first video sits in child 1.
		assertEquals("吉他入門：認識六條弦", ((TextView) hot.getChildAt(1).findViewById(R.id.tvVideoTitle)).getText().toString());
		assertEquals(COLORS[0], color(main.findViewById(R.id.rlTitle)));
		// The header's first child carries the page colour as well as the title bar.
		assertEquals(COLORS[0], color(((ViewGroup) hot.getChildAt(0)).getChildAt(0)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.rlBottom).getVisibility());
		// the pager's neighbours of the hot page are the favourites (left) and the ukulele page
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ivpControl + ":4"));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.ivpControl + ":1"));
	}

	@Test
	public void helpShowsOnTheFirstRunOnly() throws Exception {
		start();
		Intent help = started(PageHelp.class);
		assertNotNull(help);
		PageHelp page = Robolectric.buildActivity(PageHelp.class, help).setup().get();
		ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
		// Each help page must be current in turn. Pages 0 to 2 move on when their image is tapped,
		// and only page 3 shows the main button, whose tap finishes PageHelp.
		for (int i = 0; i < 4; i++) {
			assertEquals(i, pager.getCurrentItem());
			View view = page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
			assertEquals(i == 3, view.findViewById(R.id.rlMainButton).getVisibility() == View.VISIBLE);
			view.findViewById(i == 3 ? R.id.rlMainButton : R.id.section_image).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(page.isFinishing());

		start();
		// A second start queues no PageHelp, so the first run is remembered beyond the first
		// PageMain.
		assertEquals(null, started(PageHelp.class));
	}

	/** Waits until the pager has settled on the page, with its title image and colour. */
	private static void turnedTo(final PageMain main, final int page, final int image) throws Exception {
		final ViewPager pager = (ViewPager) main.findViewById(R.id.ivpControl);
		// All three must hold at once: the pager index, the title image resource and that page's
		// colour.
		await(() -> pager.getCurrentItem() % 5 == page
				&& shadowOf(main.findViewById(R.id.rlTitleImage).getBackground()).getCreatedFromResId() == image
				&& color(main.findViewById(R.id.rlTitle)) == COLORS[page]);
	}

	@Test
	public void arrowsAndSwipeTurnThePageTitleAndColour() throws Exception {
		final PageMain main = start();
		main.findViewById(R.id.rlRightArrow).performClick();
		turnedTo(main, 1, R.drawable.bar_top_ukelele);
		main.findViewById(R.id.rlRightArrow).performClick();
		turnedTo(main, 2, R.drawable.bar_top_guitar);
		main.findViewById(R.id.rlLeftArrow).performClick();
		turnedTo(main, 1, R.drawable.bar_top_ukelele);

		// a swipe from left to right, most of a page wide
		ViewPager pager = (ViewPager) main.findViewById(R.id.ivpControl);
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			// Ten drags of a fifteenth of the width move two thirds of a page to the right, far
			// enough for the pager to settle on the page to the left, 0.
			pager.fakeDragBy(pager.getWidth() / 15f);
		}
		pager.endFakeDrag();
		turnedTo(main, 0, R.drawable.bar_top_new);
	}

	@Test
	public void pageListJumpsToEachPageAndCloses() throws Exception {
		final PageMain main = start();
		View funcList = main.findViewById(R.id.rlFuncList);
		int[] images = { R.drawable.bar_top_new, R.drawable.bar_top_ukelele, R.drawable.bar_top_guitar, R.drawable.bar_top_st, R.drawable.bar_top_fav };
		// Pages are visited out of order so each jump starts from a different page.
		for (final int page : new int[] { 2, 4, 0, 3, 1 }) {
			main.findViewById(R.id.btnFuncList).performClick();
			assertEquals(View.VISIBLE, funcList.getVisibility());
			main.findViewById(PAGE_BUTTONS[page]).performClick();
			assertEquals(View.GONE, funcList.getVisibility());
			turnedTo(main, page, images[page]);
		}
	}

	@Test
	public void bottomBarOpensItsScreens() throws Exception {
		final PageMain main = start();
		// Drops the first-run PageHelp intent so the lookups below only see what the buttons
		// start.
		started(PageHelp.class);
		main.findViewById(R.id.btnSearch).performClick();
		assertNotNull(started(PageSearch.class));
		main.findViewById(R.id.btnSetting).performClick();
		assertNotNull(started(PageSetting.class));
		main.findViewById(R.id.btnFacebook).performClick();
		// The Facebook button opens URL_FB with ACTION_VIEW instead of an app screen.
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(GlobalParams.URL_FB, browser.getDataString());

		// Signed out, this button leads to PageFacebookLogin; once getMe has signed in, the same
		// button opens PageAboutMe.
		main.findViewById(R.id.btnPersonal).performClick();
		assertNotNull(started(PageFacebookLogin.class));
		final String[] me = new String[1];
		new FaceBookAdapter(main).getMe(new BaseRequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				me[0] = response;
			}
		}, true);
		await(() -> me[0] != null);
		main.findViewById(R.id.btnPersonal).performClick();
		assertNotNull(started(PageAboutMe.class));
	}

	/** A finger's drag over the view, made of touch events 20 pixels apart, from one height to another. */
	private static void drag(View view, int from, int to) {
		long t = android.os.SystemClock.uptimeMillis();
		// Moves go 20 px at a time toward the target, and (to - y) * step >= 0 stops at the target
		// without passing it. For example, 360 to 20 sends moves at 340, 320 and so on down to 20.
		// Every event uses the same timestamp.
		int step = to > from ? 20 : -20;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int y = from + step; (to - y) * step >= 0; y += step) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, to, 0));
	}

	@Test
	public void scrollingDownHidesTheBarsAndUpBringsThemBack() throws Exception {
		final PageMain main = start();
		final XListView hot = list(main, 0);
		await(() -> hot.getChildCount() > 2);
		// Dragging up from 360 to 20 scrolls the list past its first row, which must hide the
		// title and bottom bars.
		drag(hot, 360, 20);
		assertTrue(hot.getFirstVisiblePosition() > 0);
		await(() -> main.findViewById(R.id.rlTitle).getVisibility() == View.GONE);
		assertEquals(View.GONE, main.findViewById(R.id.rlBottom).getVisibility());
		// Jumping back to the top without any drag is enough to bring the bars back.
		hot.setSelection(0);
		await(() -> main.findViewById(R.id.rlTitle).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.rlBottom).getVisibility());
	}

	@Test
	public void pullingTheHotListDownRefreshesItAndClosesTheHeader() throws Exception {
		final PageMain main = start();
		final XListView hot = list(main, 0);
		await(() -> hot.getChildCount() > 2);
		final View header = ((ViewGroup) hot.getChildAt(0)).getChildAt(0);
		// A 400 px pull down opens the header above 1 px. After the refresh it returns to 1 px and
		// more than eight rows are listed.
		drag(hot, 300, 700);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(header.getLayoutParams().height > 1);
		await(() -> header.getLayoutParams().height == 1);
		assertTrue(hot.getAdapter().getCount() > 8);
	}

	@Test
	public void offlineShowsTheDialogAndAFailedRequestTheToast() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, PageMain shows the non_network dialog and keeps its splash; the
		// old info is saved so it can be restored below.
		shadowOf(cm).setActiveNetworkInfo(null);
		PageMain main = Robolectric.buildActivity(PageMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(app.getString(R.string.non_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivSplash).getVisibility());
		// taps through the splash before any page colour has come
		main.findViewById(R.id.rlRightArrow).performClick();
		main.findViewById(R.id.imbtnGuitar).performClick();
		main.findViewById(R.id.imbtnFavorite).performClick();

		// online, but the web service fails to answer
		shadowOf(cm).setActiveNetworkInfo(online);
		// Online again, but with standin.data pointing at a missing directory the request fails.
		// That brings a toast with the same non_network text, and nothing is cached under
		// GET_VIDEO.
		System.setProperty("standin.data", "target/no-data");
		try {
			Robolectric.buildActivity(PageMain.class).setup();
			await(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			System.clearProperty("standin.data");
		}
		assertEquals(app.getString(R.string.non_network), ShadowToast.getTextOfLatestToast());
		assertFalse(GlobalParams.hmTempWSDO.containsKey("GET_VIDEO"));
	}

	@Test
	public void theHotVideosAreAskedForAfterTheFreeVideos() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Message[] reply = new Message[2];
		WebServiceFunc.getFreeVideo(activity, new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				// Message.obtain(msg) keeps a copy, because the dispatched message is recycled
				// once dispatch returns.
				reply[0] = Message.obtain(msg);
			}
		});
		await(() -> reply[0] != null);
		WebServiceFunc.getHotVideo(activity, new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				reply[1] = Message.obtain(msg);
			}
		});
		await(() -> reply[1] != null);
		assertEquals(3, reply[1].what);
	}

	@Test
	public void aRecreatedMainColoursTheHotListItShows() throws Exception {
		ActivityController<PageMain> controller = Robolectric.buildActivity(PageMain.class).setup();
		shown = controller.get();
		await(() -> shown.findViewById(R.id.ivSplash).getVisibility() == View.GONE);
		// recreate builds a new PageMain, so shown is repointed and the splash waited out again.
		// The restored hot list's header must still take the hot colour.
		controller.recreate();
		final PageMain main = controller.get();
		shown = main;
		await(() -> main.findViewById(R.id.ivSplash).getVisibility() == View.GONE);
		final XListView hot = list(main, 0);
		await(() -> hot.getChildCount() > 2);
		assertEquals(COLORS[0], color(((ViewGroup) hot.getChildAt(0)).getChildAt(0)));
	}
}
