/*
 * Robolectric tests of PageSearch as PageMain's search button opens it. open() builds the page
 * from the Intent PageMain started; search() types a keyword, clicks search and hands back the
 * result list. The tests cover the loading dialog, keyword filtering, the Intent a result row
 * starts, and the empty-keyword, offline and cancel paths.
 */
package com.learn.mashushu;

import static com.learn.mashushu.PageMainTest.start;
import static com.learn.mashushu.PageMainTest.started;
import static com.learn.mashushu.VideoListTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageSearchTest {

	/** PageSearch as PageMain's btnSearch starts it. */
	private static PageSearch open() throws Exception {
		start().findViewById(R.id.btnSearch).performClick();
		return Robolectric.buildActivity(PageSearch.class, started(PageSearch.class)).setup().get();
	}

	/**
	 * The list is handed back right after the click, before any reply; callers look rows up
	 * through row().
	 */
	private static XListView search(PageSearch page, String keyword) {
		((EditText) page.findViewById(R.id.editview_search)).setText(keyword);
		page.findViewById(R.id.btnSearch).performClick();
		return (XListView) page.findViewById(R.id.xListView);
	}

	@Test
	public void keywordListsTheVideosWithTheirRows() throws Exception {
		PageSearch page = open();
		XListView results = search(page, "吉他");
		// Right after the click the latest dialog is a ProgressDialog carrying the loading string.
		assertEquals(page.getString(R.string.loading), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		row(results, "吉他入門：認識六條弦");
		// Child 0 is skipped; children without a tvVideoTitle give null and pass, and every titled
		// row must contain the keyword.
		for (int i = 1; i < results.getChildCount(); i++) {
			TextView title = (TextView) results.getChildAt(i).findViewById(R.id.tvVideoTitle);
			assertTrue(title == null || title.getText().toString().contains("吉他"));
		}
		// Once results are listed the loading dialog must be closed.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		row(results, "電吉他：破音與音色").performClick();
		Intent play = started(PagePlay.class);
		// The row's Intent carries its video id and ShowShare set to true.
		assertEquals("hotSt00003", play.getStringExtra("VideoId"));
		assertTrue(play.getBooleanExtra("ShowShare", false));
	}

	@Test
	public void keywordWithASpaceIsSent() throws Exception {
		// Passes only if a row whose title holds the space comes back, so the space must survive
		// into the request.
		row(search(open(), "和弦 F"), "吉他封閉和弦 F");
	}

	@Test
	public void emptyKeywordDoesNothingOfflineToastsAndCancelCloses() throws Exception {
		PageSearch page = open();
		Dialog shown = ShadowDialog.getLatestDialog();
		XListView results = search(page, "");
		// Runs all queued main-looper work so any dialog the empty search might open would already
		// be the latest.
		shadowOf(Looper.getMainLooper()).idle();
		// Same dialog as before and still no adapter: an empty keyword starts nothing.
		assertSame(shown, ShadowDialog.getLatestDialog());
		assertNull(results.getAdapter());

		// With no active network a real keyword only toasts and still leaves the adapter unset.
		shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search(page, "吉他");
		assertEquals(page.getString(R.string.non_network), ShadowToast.getTextOfLatestToast());
		assertNull(results.getAdapter());

		page.findViewById(R.id.btnCancel).performClick();
		assertTrue(page.isFinishing());
	}
}
