/*
 * Exercises PageMain's lesson pages. A free lesson downloads behind a progress dialog, is stored
 * encoded under the app's data directory, and is decoded into play.mp4 for PageLocalPlay, which
 * removes that file on pause. Paid lessons raise BillingProcessor offers and unlock once a
 * purchase arrives. Missing or unreadable files bring up the download and play error messages.
 * Navigation and waiting reuse PageMainTest.start, list and await, and purchases are kept in a
 * static list on BillingProcessor that each test clears first.
 */
package com.learn.mashushu;

import static com.learn.mashushu.PageMainTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.XListView;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.learn.mashushu.Utility.BuyVideoListAdapter;
import com.learn.mashushu.Utility.FileUtil;
import com.learn.mashushu.Utility.StoreVideoFileHelper;
import com.learn.mashushu.Utility.WebServiceDO;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LessonPageTest {

	/** Purchases set by earlier tests in this process are forgotten. */
	@Before
	public void nothingOwned() throws Exception {
		// The field is static (read through get(null)), so it outlives a single test; without
		// clearing, earlier purchases would unlock rows here.
		Field owned = BillingProcessor.class.getDeclaredField("owned");
		owned.setAccessible(true);
		((List<?>) owned.get(null)).clear();
	}

	/** Turns PageMain to a lesson page through the page list and returns its list once it shows rows. */
	private static XListView page(final PageMain main, int button, final int page) throws Exception {
		main.findViewById(R.id.btnFuncList).performClick();
		main.findViewById(button).performClick();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.ivpControl);
		// The current item is compared modulo 5, the number of pages. Waiting for more than three
		// children makes sure the list has laid out rows and not just its header.
		await(() -> pager.getCurrentItem() % 5 == page && PageMainTest.list(main, page).getChildCount() > 3);
		return PageMainTest.list(main, page);
	}

	private static View row(XListView list, int position) {
		// Converts a lesson position to a child index: add the header views, then subtract the
		// first visible position, because only on-screen rows are children. For example, with one
		// header at the top of the list, position 3 is child 4.
		return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
	}

	private static int shown(XListView list, int position, int view) {
		return row(list, position).findViewById(view).getVisibility();
	}

	private static File stored(PageMain main, String name) {
		// Lessons are stored under video/ in the app's data directory, in a folder per instrument,
		// and play.mp4 directly in video/ is the decoded copy the player reads.
		return new File(main.getApplicationInfo().dataDir, "video/" + name);
	}

	@Test
	public void aFreeLessonDownloadsStoresEncodedAndPlays() throws Exception {
		final PageMain main = PageMainTest.start();
		final XListView list = page(main, R.id.imbtnUkelele, 1);
		assertEquals(View.VISIBLE, shown(list, 3, R.id.ivLesson));
		row(list, 3).performClick();
		Dialog download = ShadowDialog.getLatestDialog();
		assertTrue(download.isShowing() && download.findViewById(R.id.tvProgress) != null);
		// The mask goes only after the download has finished, so this wait also waits for the
		// file; by then the progress dialog must have closed.
		await(() -> shown(list, 3, R.id.ivImageMask) == View.GONE);
		assertFalse(download.isShowing());
		assertEquals(View.GONE, shown(list, 3, R.id.ivLesson));
		byte[] lesson = Files.readAllBytes(StandInServer.dataFile("s3/example-video-bucket/videos/ukulele_L03.mp4").toPath());
		// The stored bytes must differ from the served file, which shows the copy on disk is
		// encoded rather than kept as received.
		assertFalse(Arrays.equals(lesson, Files.readAllBytes(stored(main, "ukulele/ukulele_L03.mp4").toPath())));

		// A second tap on a downloaded row starts PageLocalPlay. Intents queued before it are
		// skipped, and the loop expects the PageLocalPlay intent to be in the queue.
		row(list, 3).performClick();
		Intent intent;
		do {
			intent = shadowOf(main).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(PageLocalPlay.class.getName()));
		File play = stored(main, "play.mp4");
		// ShadowMediaPlayer needs media info registered for the path before the VideoView opens
		// it. The arguments are a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ActivityController<PageLocalPlay> player = Robolectric.buildActivity(PageLocalPlay.class, intent).setup();
		final VideoView video = (VideoView) player.get().findViewById(R.id.videoview);
		await(() -> shadowOf(video).getVideoPath() != null);
		assertEquals(play.getPath(), shadowOf(video).getVideoPath());
		// play.mp4 matches the served lesson byte for byte, so the decode undoes the stored
		// encoding.
		assertArrayEquals(lesson, Files.readAllBytes(play.toPath()));
		// The test calls the page's onPrepared listener itself; that listener is what starts
		// playback.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		player.pause();
		// Pausing deletes the decoded copy, so plain lesson bytes stay on disk only while the
		// player is in front.
		assertFalse(play.exists());
	}

	@Test
	public void aPaidLessonAsksForAPurchaseAndUnpaidStaysLocked() throws Exception {
		final PageMain main = PageMainTest.start();
		final XListView list = page(main, R.id.imbtnUkelele, 1);
		row(list, 1).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// The offer's title is the ukulele billing title followed by the tapped row's position.
		assertEquals(GlobalParams.BILLING_UKELELE_TITLE + "1", shadowOf(offer).getTitle().toString());
		shadowOf(offer).clickOnItem(0);
		// Choosing the first item without a purchase coming back closes the offer and opens no
		// further dialog, and the row keeps both its lesson icon and its mask.
		await(() -> !offer.isShowing());
		assertEquals(offer, ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, shown(list, 1, R.id.ivLesson));
		assertEquals(View.VISIBLE, shown(list, 1, R.id.ivImageMask));
	}

	@Test
	public void aPurchaseReachesThePageAndUnlocksTheRow() throws Exception {
		final PageMain main = PageMainTest.start();
		final XListView list = page(main, R.id.imbtnGuitar, 2);
		assertEquals(View.VISIBLE, shown(list, 3, R.id.ivLesson));
		// testPurchase reports the guitar product for lesson 3, and the showing page must react
		// without any tap.
		BillingProcessor.testPurchase(GlobalParams.BILLING_GUITAR_BY_ID_PATTERN + "3");
		await(() -> shown(list, 3, R.id.ivLesson) == View.GONE);
		// The purchase alone clears the lesson icon; the mask stays until a tap has downloaded the
		// file.
		assertEquals(View.VISIBLE, shown(list, 3, R.id.ivImageMask));
		row(list, 3).performClick();
		await(() -> shown(list, 3, R.id.ivImageMask) == View.GONE);
		assertTrue(stored(main, "guitar/guitar_L03.mp4").isFile());
	}

	@Test
	public void theBuyAllRowOffersThePackUntilItIsOwned() throws Exception {
		final PageMain main = PageMainTest.start();
		final XListView list = page(main, R.id.imbtnElectricGuitar, 3);
		// Three rows while the pack is unowned and two after buying it; the difference is the
		// buy-all row at position 0.
		assertEquals(3, list.getAdapter().getCount() - 2);
		row(list, 0).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_buy_electric_guitar_all), shadowOf(offer).getTitle().toString());
		shadowOf(offer).clickOnItem(0);
		assertEquals(3, list.getAdapter().getCount() - 2);

		// the page, still showing, lays its rows out again at once
		BillingProcessor.testPurchase(GlobalParams.BILLING_ELECTRIC_GUITAR_ALL);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount() - 2);
		assertEquals("電吉他第1課：認識電吉他與音箱", ((TextView) row(list, 0).findViewById(R.id.tvVideoTitle)).getText().toString());
		// After the pack purchase, row 0 is the first lesson and is already unlocked.
		assertEquals(View.GONE, shown(list, 0, R.id.ivLesson));
	}

	@Test
	public void aMissingLessonSaysTheDownloadFailedAndAnUnreadableOneThePlayError() throws Exception {
		final PageMain main = PageMainTest.start();
		final XListView list = page(main, R.id.imbtnUkelele, 1);
		// Pointing standin.data at a directory that does not exist makes the lesson fetch fail.
		// The finally block clears it so later requests and tests read the normal data again.
		System.setProperty("standin.data", "target/no-data");
		try {
			row(list, 4).performClick();
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			System.clearProperty("standin.data");
		}
		assertEquals(main.getString(R.string.download_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed download leaves the mask in place, so the row can be tried again.
		assertEquals(View.VISIBLE, shown(list, 4, R.id.ivImageMask));

		// Opens the player straight on a path where nothing was stored; the answer is the
		// play_error dialog rather than the download error.
		Intent intent = new Intent(main, PageLocalPlay.class).putExtra("VideoPath", stored(main, "ukulele/ukulele_L04.mp4").getPath())
				.putExtra("VideoType", GlobalParams.VIDEO_CATEGORY_TYPE_ULELELE);
		Robolectric.buildActivity(PageLocalPlay.class, intent).setup();
		await(() -> main.getString(R.string.play_error).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/** A row that shows another lesson than its position (as the personal page's tabs list them) acts for that lesson. */
	@Test
	public void aRowActsForTheLessonItShows() throws Exception {
		final PageMain main = PageMainTest.start();
		// VideoDO is an inner class, so it is created through a WebServiceDO instance. ImageIndex
		// 5 is the lesson this row shows.
		WebServiceDO.VideoDO lesson = new WebServiceDO().new VideoDO();
		lesson.ImageIndex = 5;
		BuyVideoListAdapter adapter = new BuyVideoListAdapter(main, Arrays.asList(lesson), new int[] { 5, 7, 14 }, new BillingProcessor(main),
				new StoreVideoFileHelper(main, GlobalParams.VIDEO_FOLDER_GUITAR), new Handler(), GlobalParams.VIDEO_CATEGORY_TYPE_GITER);
		// The tapped row must fetch guitar_L05, the lesson it shows, and not a lesson chosen by
		// its position among 5, 7 and 14.
		adapter.getView(1, null, null).performClick();
		await(() -> stored(main, "guitar/guitar_L05.mp4").isFile());
	}

	/** A decode that a pause overtakes plays nothing; the one after the resume plays the whole lesson. */
	@Test
	public void aLessonLeftWhileDecodingPlaysOnlyOnReturn() throws Exception {
		final PageMain main = PageMainTest.start();
		File lesson = StandInServer.dataFile("s3/example-video-bucket/videos/ukulele_L03.mp4");
		File stored = stored(main, "ukulele/ukulele_L03.mp4");
		stored.getParentFile().mkdirs();
		// The lesson is encoded into place with FileUtil directly, so the test does not depend on
		// a download.
		FileUtil.encodeFile(lesson, stored);
		Intent intent = new Intent(main, PageLocalPlay.class).putExtra("VideoPath", stored.getPath())
				.putExtra("VideoType", GlobalParams.VIDEO_CATEGORY_TYPE_ULELELE);
		File play = stored(main, "play.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// resumed without the idling that setup adds, so the first decode is still on its way
		ActivityController<PageLocalPlay> player = Robolectric.buildActivity(PageLocalPlay.class, intent).create().start().resume();
		// The first decode's dialog is captured before pausing, so the wait below watches that
		// dialog and not one shown after the resume.
		final Dialog decoding = ShadowDialog.getLatestDialog();
		player.pause();
		await(() -> !decoding.isShowing());
		final VideoView video = (VideoView) player.get().findViewById(R.id.videoview);
		// The overtaken decode has closed its dialog yet set no video path; a decode that ends
		// after a pause plays nothing.
		assertNull(shadowOf(video).getVideoPath());

		player.resume();
		// Resuming runs a fresh decode, which does set the path and writes the whole lesson into
		// play.mp4.
		await(() -> shadowOf(video).getVideoPath() != null);
		assertArrayEquals(Files.readAllBytes(lesson.toPath()), Files.readAllBytes(play.toPath()));
	}
}
