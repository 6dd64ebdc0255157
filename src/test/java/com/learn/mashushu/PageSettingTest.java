/*
 * Robolectric test of PageSetting reached from PageMain's setting button: it checks the version
 * text, that each link button starts an ACTION_VIEW Intent for its GlobalParams URL, that the
 * email button starts an ACTION_SENDTO Intent with the mailto address and subject from resources,
 * and that cancel finishes the page.
 */
package com.learn.mashushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageSettingTest {

	@Test
	public void settingButtonsOpenTheLinksAndTheMailAndShowTheVersion() throws Exception {
		PageMain main = PageMainTest.start();
		main.findViewById(R.id.btnSetting).performClick();
		Intent intent;
		// Takes started Intents in order until PageSetting's; the loop body is empty because the
		// condition does all the work.
		while (!(intent = shadowOf(main).getNextStartedActivity()).getComponent().getClassName().equals(PageSetting.class.getName())) {
		}
		PageSetting page = Robolectric.buildActivity(PageSetting.class, intent).setup().get();
		assertEquals("1.0", ((TextView) page.findViewById(R.id.tvVersion)).getText().toString());

		// The two arrays line up by index: button i must open urls[i].
		int[] buttons = { R.id.btnFB, R.id.btnWeibo, R.id.btnShop };
		String[] urls = { GlobalParams.URL_FB, GlobalParams.URL_WEIBO, GlobalParams.URL_OFFICE_WEB };
		for (int i = 0; i < buttons.length; i++) {
			page.findViewById(buttons[i]).performClick();
			// Read right after each click so the next started Intent is the one that button made.
			Intent browser = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(urls[i], browser.getDataString());
		}
		page.findViewById(R.id.btnEmail).performClick();
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + page.getString(R.string.textview_email_address), mail.getDataString());
		assertEquals(page.getString(R.string.textview_email_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		page.findViewById(R.id.btnCancel).performClick();
		assertTrue(page.isFinishing());
	}
}
