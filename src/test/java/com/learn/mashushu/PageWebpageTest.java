/*
 * Robolectric test of PageWebpage: it builds the page with a "Url" extra under StandInServer's
 * base URL, checks that the WebView loaded exactly that URL, and that cancel finishes the page.
 */
package com.learn.mashushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PageWebpageTest {

	@Test
	public void webpageShowsItsUrlAndCloses() throws Exception {
		String url = StandInServer.start() + "/page.html";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageWebpage.class).putExtra("Url", url);
		PageWebpage page = Robolectric.buildActivity(PageWebpage.class, intent).setup().get();
		// The shadow records the last URL given to the WebView, so the extra must pass through
		// unchanged.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.wvFbFans)).getLastLoadedUrl());
		page.findViewById(R.id.btnCancel).performClick();
		assertTrue(page.isFinishing());
	}
}
