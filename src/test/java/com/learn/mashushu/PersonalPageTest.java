package com.learn.mashushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.XListView;
import com.anjlab.android.iab.v3.BillingProcessor;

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

@RunWith(RobolectricTestRunner.class)
public class PersonalPageTest {

	@Before
	public void noCachedReply() {
		GlobalParams.hmTempWSDO.clear();
		GlobalParams.hmPagerTitleColor.clear();
	}

	/** PageMain's btnPersonal opens the login page; its button signs in and leads to the personal page. */
	private static PageAboutMe signIn(PageMain main) throws Exception {
		main.findViewById(R.id.btnPersonal).performClick();
		final PageFacebookLogin login = Robolectric.buildActivity(PageFacebookLogin.class, PageMainTest.started(PageFacebookLogin.class)).setup().get();
		login.findViewById(R.id.button_fb_Login).performClick();
		PageMainTest.await(login::isFinishing);
		return open(main);
	}

	/** The personal page as btnPersonal opens it, once its star count has come. */
	private static PageAboutMe open(PageMain main) throws Exception {
		main.findViewById(R.id.btnPersonal).performClick();
		final PageAboutMe page = Robolectric.buildActivity(PageAboutMe.class, PageMainTest.started(PageAboutMe.class)).setup().get();
		PageMainTest.await(() -> text(page, R.id.tvCurrentStar).length() > 0);
		return page;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(PageAboutMe page, int id) {
		return text(page.getWindow().getDecorView(), id);
	}

	/** Shows the tab of the button and returns the titles of its rows, once it has rows. */
	private static List<String> tab(final PageAboutMe page, int button, String tag) throws Exception {
		page.findViewById(button).performClick();
		assertTrue(page.findViewById(button).isSelected());
		PageMainTest.await(() -> page.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& page.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		final ListView list = (XListView) page.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.xListView);
		PageMainTest.await(() -> list.getChildCount() > 1);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tvVideoTitle);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	@Test
	public void signInLandsOnThePersonalPageWithTheUsersStarsAndPicture() throws Exception {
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
		System.setProperty("facebook.graph", GlobalParams.SEARCH_STAR_URL + "nobody");
		try {
			main.findViewById(R.id.btnPersonal).performClick();
			final PageAboutMe unread = Robolectric.buildActivity(PageAboutMe.class, PageMainTest.started(PageAboutMe.class)).setup().get();
			PageMainTest.await(unread::isFinishing);
		} finally {
			System.setProperty("facebook.graph", graph);
		}
		assertNotNull(PageMainTest.started(PageFacebookLogin.class));
		main.findViewById(R.id.btnPersonal).performClick();
		assertNotNull(PageMainTest.started(PageFacebookLogin.class));
	}

	@Test
	public void favouritesTabListsTheFavouriteVideosAndDropsARemovedOne() throws Exception {
		PageMain main = PageMainTest.start();
		final XListView hot = PageMainTest.list(main, 0);
		PageMainTest.await(() -> hot.getChildCount() > 2);
		String title = text(hot.getChildAt(1), R.id.tvVideoTitle);
		hot.getChildAt(1).findViewById(R.id.btnFavorite).performClick();
		final PageAboutMe page = signIn(main);
		assertEquals(List.of(title), tab(page, R.id.btnTab1, "Tab1"));

		final ListView list = (ListView) page.getSupportFragmentManager().findFragmentByTag("Tab1").getView().findViewById(R.id.xListView);
		list.getChildAt(1).findViewById(R.id.btnFavorite).performClick();
		PageMainTest.await(() -> list.getAdapter().getCount() == 2);
	}
}
