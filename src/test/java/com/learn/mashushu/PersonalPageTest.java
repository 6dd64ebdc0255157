/*
 * Robolectric tests of PageAboutMe, the personal page, and of the sign-in through
 * PageFacebookLogin that leads there from PageMain's btnPersonal. signIn goes through the login
 * page and then calls open, which waits for the star count; tab and rows read the texts each tab
 * fragment's list shows, and lessons reads a kind's expected titles from the app's assets.
 * Purchases go through BillingProcessor.testPurchase and must show up in the owning tab and the
 * bought count.
 */
package com.learn.mashushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.XListView;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.learn.mashushu.Utility.AssetsFileLoader;
import com.learn.mashushu.Utility.WebServiceDO;
import com.learn.mashushu.Utility.WebserviceParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PersonalPageTest {
	/**
	 * The four arrays line up by index: entry i belongs to the fragment tagged "Tab" + (i + 2), so
	 * their order must be kept in step.
	 */
	private static final int[] TABS = { R.id.btnTab2, R.id.btnTab3, R.id.btnTab4 };
	private static final String[] KINDS = { "ukulele", "guitar", "eguitar" };
	private static final String[] PATTERNS = { GlobalParams.BILLING_UKELELE_BY_ID_PATTERN, GlobalParams.BILLING_GUITAR_BY_ID_PATTERN, GlobalParams.BILLING_ELECTRIC_GUITAR_BY_ID_PATTERN };
	private static final int[] BUY_ALL = { R.string.alert_buy_ukelele_all, R.string.alert_buy_guitar_all, R.string.alert_buy_electric_guitar_all };

	@Before
	public void noCachedReply() {
		GlobalParams.hmTempWSDO.clear();
		GlobalParams.hmPagerTitleColor.clear();
	}

	/** PageMain's btnPersonal opens the login page; its button signs in and leads to the personal page. */
	private static PageAboutMe signIn(PageMain main) throws Exception {
		main.findViewById(R.id.btnPersonal).performClick();
		// Built from the Intent PageMain started; clicking its button signs in, and the condition
		// waits for the login page to finish.
		final PageFacebookLogin login = Robolectric.buildActivity(PageFacebookLogin.class, PageMainTest.started(PageFacebookLogin.class)).setup().get();
		login.findViewById(R.id.button_fb_Login).performClick();
		PageMainTest.await(login::isFinishing);
		// Signed in now, a second btnPersonal click starts PageAboutMe instead of the login page.
		return open(main);
	}

	/** The personal page as btnPersonal opens it, once its star count has come. */
	private static PageAboutMe open(PageMain main) throws Exception {
		main.findViewById(R.id.btnPersonal).performClick();
		final PageAboutMe page = Robolectric.buildActivity(PageAboutMe.class, PageMainTest.started(PageAboutMe.class)).setup().get();
		// An empty tvCurrentStar means the star reply has not come yet.
		PageMainTest.await(() -> text(page, R.id.tvCurrentStar).length() > 0);
		return page;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(PageAboutMe page, int id) {
		// Goes through the decor view so the View overload serves both pages and list rows.
		return text(page.getWindow().getDecorView(), id);
	}

	/** The texts that a tab's list shows: the buy-all row's and the lesson or video titles. */
	private static List<String> rows(PageAboutMe page, String tag) {
		// Stays empty while the fragment, its view or its list is missing, so callers can poll
		// until rows appear; each row adds its buy-all text, then its title, whichever it has.
		List<String> texts = new ArrayList<>();
		Fragment tab = page.getSupportFragmentManager().findFragmentByTag(tag);
		ListView list = tab == null || tab.getView() == null ? null : (ListView) tab.getView().findViewById(R.id.xListView);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			for (int id : new int[] { R.id.tvBuyAll, R.id.tvVideoTitle }) {
				if (list.getChildAt(i).findViewById(id) != null) {
					texts.add(text(list.getChildAt(i), id));
				}
			}
		}
		return texts;
	}

	/** Shows the tab of the button, once its list shows rows. */
	private static List<String> tab(final PageAboutMe page, int button, final String tag) throws Exception {
		page.findViewById(button).performClick();
		// The button must be selected right after the click, before any rows load.
		assertTrue(page.findViewById(button).isSelected());
		PageMainTest.await(() -> !rows(page, tag).isEmpty());
		return rows(page, tag);
	}

	/** The titles of a kind's lessons, lesson 1 first. */
	private static List<String> lessons(PageAboutMe page, String kind) throws Exception {
		List<String> titles = new ArrayList<>();
		// Parses inAppList_<kind>.json from the assets; lstFreeVideoDO order puts lesson n at
		// index n - 1.
		for (WebServiceDO.VideoDO video : new WebserviceParser().parserInAppVideo(new AssetsFileLoader().loadAssetJsonStringData(page, "inAppList_" + kind + ".json")).lstFreeVideoDO) {
			titles.add(video.titleString);
		}
		return titles;
	}

	@Test
	public void signInLandsOnThePersonalPageWithTheUsersStarsAndPicture() throws Exception {
		// Scanner.next() takes the first whitespace-separated token of the star reply for the
		// signed-in account.
		String stars = new Scanner(new URL(GlobalParams.SEARCH_STAR_URL + "player@example.com").openStream()).next();
		PageMain main = PageMainTest.start();
		final PageAboutMe page = signIn(main);
		assertEquals(stars, text(page, R.id.tvCurrentStar));
		PageMainTest.await(() -> ((ImageView) page.findViewById(R.id.ivFacebook)).getDrawable() != null);
		page.findViewById(R.id.btnCancel).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void failedSignInShowsTheFacebookErrorAndAnUnreadableMeSignsOut() throws Exception {
		PageMain main = PageMainTest.start();
		String graph = System.getProperty("facebook.graph");
		// Nothing listens on port 1 of the loopback address, so the graph request fails, the login
		// shows its error alert and stays open; finally restores the property for the tests after.
		System.setProperty("facebook.graph", "http://127.0.0.1:1");
		try {
			main.findViewById(R.id.btnPersonal).performClick();
			PageFacebookLogin login = Robolectric.buildActivity(PageFacebookLogin.class, PageMainTest.started(PageFacebookLogin.class)).setup().get();
			login.findViewById(R.id.button_fb_Login).performClick();
			PageMainTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("Facebook錯誤！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertFalse(login.isFinishing());
			login.findViewById(R.id.btnCancel).performClick();
			assertTrue(login.isFinishing());
		} finally {
			System.setProperty("facebook.graph", graph);
		}

		// signed in, "me" comes back as text that is no profile: the page signs out and goes back to the login
		PageAboutMe page = signIn(main);
		page.finish();
		// The graph property now gives a reply that is no profile, so the opened page must finish
		// itself.
		System.setProperty("facebook.graph", GlobalParams.SEARCH_STAR_URL + "nobody");
		try {
			main.findViewById(R.id.btnPersonal).performClick();
			final PageAboutMe unread = Robolectric.buildActivity(PageAboutMe.class, PageMainTest.started(PageAboutMe.class)).setup().get();
			PageMainTest.await(unread::isFinishing);
		} finally {
			System.setProperty("facebook.graph", graph);
		}
		// After that sign-out both the page's own redirect and a fresh btnPersonal click lead to
		// the login page.
		assertNotNull(PageMainTest.started(PageFacebookLogin.class));
		main.findViewById(R.id.btnPersonal).performClick();
		assertNotNull(PageMainTest.started(PageFacebookLogin.class));
	}

	@Test
	public void eachTabShowsTheFavouritesOrTheLessonsOfItsKind() throws Exception {
		PageMain main = PageMainTest.start();
		final XListView hot = PageMainTest.list(main, 0);
		PageMainTest.await(() -> hot.getChildCount() > 2);
		// Waits for more than two children, then uses child 1, the first video row, for its title
		// and favourite button.
		String title = text(hot.getChildAt(1), R.id.tvVideoTitle);
		hot.getChildAt(1).findViewById(R.id.btnFavorite).performClick();
		final PageAboutMe page = signIn(main);
		assertEquals(List.of(title), tab(page, R.id.btnTab1, "Tab1"));
		for (int i = 0; i < 3; i++) {
			// Tabs 2 to 4 each list their kind's buy-all row first, and tab 1 must lose its
			// selection.
			assertEquals(page.getString(BUY_ALL[i]), tab(page, TABS[i], "Tab" + (i + 2)).get(0));
			assertFalse(page.findViewById(R.id.btnTab1).isSelected());
		}

		// a favourite taken off in the favourites tab leaves it
		tab(page, R.id.btnTab1, "Tab1");
		ListView favourites = (ListView) page.getSupportFragmentManager().findFragmentByTag("Tab1").getView().findViewById(R.id.xListView);
		// Child 1 holds the single favourite; taking it off must leave the tab with no rows.
		favourites.getChildAt(1).findViewById(R.id.btnFavorite).performClick();
		PageMainTest.await(() -> rows(page, "Tab1").isEmpty());
	}

	@Test
	public void purchaseShowsInTheOwningTabAndTheBoughtCount() throws Exception {
		PageMain main = PageMainTest.start();
		final PageAboutMe page = signIn(main);
		int bought = Integer.parseInt(text(page, R.id.tvBuyVideo));
		int eguitar = 0;
		for (int i = 0; i < 3; i++) {
			final String tag = "Tab" + (i + 2);
			tab(page, TABS[i], tag);
			// Starts at lesson 2 and skips lessons already owned, e.g. with 2 and 3 owned, lesson
			// 4 is bought.
			int lesson = 2;
			while (page.getInBilling().listOwnedProducts().contains(PATTERNS[i] + lesson)) {
				lesson++;
			}
			BillingProcessor.testPurchase(PATTERNS[i] + lesson);
			eguitar = lesson;
			List<String> lessons = lessons(page, KINDS[i]);
			// lesson - 1 because index 0 of lessons() is lesson 1.
			final String title = lessons.get(lesson - 1);
			PageMainTest.await(() -> rows(page, tag).contains(title));
			List<String> shown = rows(page, tag);
			// Without the buy-all row, every shown text must be one of the kind's lessons.
			shown.remove(page.getString(BUY_ALL[i]));
			assertTrue(lessons.containsAll(shown));
		}
		// the electric-guitar lesson bought last, listed before lessons it outnumbers, opens its download rather than the purchase of lesson 1
		ListView list = (ListView) page.getSupportFragmentManager().findFragmentByTag("Tab4").getView().findViewById(R.id.xListView);
		// The child index is the title's place among rows' texts plus one; an owned lesson must
		// open the dialog holding tvProgress.
		list.getChildAt(1 + rows(page, "Tab4").indexOf(lessons(page, "eguitar").get(eguitar - 1))).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvProgress));
		page.finish();
		// One purchase per tab, so the reopened page shows three more, e.g. 5 becomes "8".
		assertEquals(String.valueOf(bought + 3), text(open(main), R.id.tvBuyVideo));
	}
}
