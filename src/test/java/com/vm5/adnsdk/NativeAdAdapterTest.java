/*
 * Tests VM5NativeAdAdapter, which wraps a plain ArrayAdapter and puts native ad cards among its
 * rows in a ListView. Each test builds the list in the base activity, wraps its rows for
 * placement(list) with a frequency, and awaits a filled slot, seen as a view type other than 0.
 * The tests cover where cards sit and how they bind, an impression sent after a touch scroll, no
 * impression while paused, and teardown after onDestroy.
 */
package com.vm5.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.learn.mashushu.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NativeAdAdapterTest extends AdnTestBase {

	@Test
	public void adCardsStandAtTheirRowsAndAreTrackedWhenSeen() throws Exception {
		final ListView list = new ListView(activity);
		activity.setContentView(list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			rows.add("lesson " + i);
		}
		// The binder maps the card layout's ids to the renderer's parts: loading image, main
		// image, icon, title and video player holder.
		NativeVideoViewBinder binder = new NativeVideoViewBinder.Builder(R.layout.layout_default_video_card)
				.loadingId(R.id.default_loading_image).mainImageId(R.id.default_video_main_image)
				.iconImageId(R.id.default_video_icon_image).titleId(R.id.default_video_title)
				.videoPlayerId(R.id.default_video_player_layout).build();
		final VM5NativeAdAdapter adapter = new VM5NativeAdAdapter(activity, list,
				new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows), "placement(list)");
		adapter.setAdRenderer(new VM5NativeVideoAdRenderer(binder), VM5ViewType.CARD_VIDEO);
		// With setFrequency(1, 5) the cards come out at 1, 7 and 13, one at position 1 and then
		// one after every five lessons: 20 lessons plus 3 cards give 23 rows, and position 6 holds
		// lesson 5 because one card comes before it.
		adapter.setFrequency(1, 5);
		list.setAdapter(adapter);

		// A view type other than 0 marks a position whose card has been filled.
		await(() -> adapter.getItemViewType(1) != 0 && adapter.getItemViewType(7) != 0 && adapter.getItemViewType(13) != 0);
		assertTrue(adapter.isAd(1) && adapter.isAd(7) && adapter.isAd(13));
		assertFalse(adapter.isAd(2) || adapter.isAd(6));
		assertEquals(23, adapter.getCount());
		assertEquals("lesson 0", adapter.getItem(0));
		assertEquals("lesson 5", adapter.getItem(6));

		// Forces a fresh layout so that child 1 is the bound card.
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		final View card = list.getChildAt(1);
		final TextView title = (TextView) card.findViewById(R.id.default_video_title);
		// The title is set later, once the ad's content has arrived.
		await(() -> title.getText().length() > 0);
		AdObject ad = ((NativeAd) adapter.getItem(1)).getAdObject();
		assertEquals(ad.getAdTitle(), title.getText().toString());
		// Once the images are in, the loading image is GONE, and the main and icon bitmaps decode
		// to widths 64 and 16.
		assertEquals(View.GONE, card.findViewById(R.id.default_loading_image).getVisibility());
		BitmapDrawable main = (BitmapDrawable) ((ImageView) card.findViewById(R.id.default_video_main_image)).getDrawable();
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) card.findViewById(R.id.default_video_icon_image)).getDrawable();
		assertEquals(64, main.getBitmap().getWidth());
		assertEquals(16, icon.getBitmap().getWidth());

		// the list reports a touch scroll, as a user's finger makes it
		ReflectionHelpers.callInstanceMethod(list, "reportScrollStateChange",
				ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
		// reportScrollStateChange is not public in AbsListView, so reflection calls it; the card
		// seen after the scroll must reach the server as an impression event for its creative.
		final String creative = ad.getCreativeId();
		await(() -> tracked(RequestPayloads.EventType.EVENT_IMPRESSION.value, creative));
	}

	@Test
	public void cardBoundWhileTheHostIsPausedIsNotImpressed() throws Exception {
		ListView list = new ListView(activity);
		activity.setContentView(list);
		final VM5NativeAdAdapter adapter = new VM5NativeAdAdapter(activity, list,
				new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(10, "lesson")), "placement(list)");
		adapter.setFrequency(1, 5);
		list.setAdapter(adapter);
		// Only the first card's slot is awaited before pausing.
		await(() -> adapter.getItemViewType(1) != 0);
		adapter.onPause();
		// while paused the SDK neither plays a card's video nor counts the card seen;
		// the list binds its rows again while the host is paused, as a late data change makes it
		adapter.notifyDataSetChanged();
		// Runs the looper for three seconds of real time in 50 ms steps, since the test asserts
		// that something does not happen and has no event to await.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertFalse(((NativeAd) adapter.getItem(1)).getAdObject().isImpressed());
	}

	@Test
	public void wrappedAdapterChangeAfterDestroyIsIgnored() {
		ArrayAdapter<String> rows = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		VM5NativeAdAdapter adapter = new VM5NativeAdAdapter(activity, new ListView(activity), rows, "placement(list)");
		// After onDestroy a change in the wrapped adapter must not throw; the test passes by
		// finishing.
		adapter.onDestroy();
		rows.add("lesson 0");
	}

	@Test
	public void cardWithoutAVideoPlayerIsReleasedOnDestroy() throws Exception {
		final ListView list = new ListView(activity);
		activity.setContentView(list);
		// This playable card layout's binder sets no video player id, so the bound card has no
		// video player to release.
		NativeVideoViewBinder binder = new NativeVideoViewBinder.Builder(R.layout.layout_default_playable_card)
				.mainImageId(R.id.default_playable_main_image).iconImageId(R.id.default_playable_icon_image)
				.titleId(R.id.default_playable_title).build();
		final VM5NativeAdAdapter adapter = new VM5NativeAdAdapter(activity, list,
				new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(10, "lesson")), "placement(list)");
		adapter.setAdRenderer(new VM5NativeVideoAdRenderer(binder), VM5ViewType.CARD_VIDEO);
		adapter.setFrequency(1, 5);
		list.setAdapter(adapter);
		// Child 1 tagged with a NativeVideoViewHolder means the card has been bound; onDestroy
		// must then run without throwing.
		await(() -> list.getChildCount() > 1 && list.getChildAt(1).getTag() instanceof NativeVideoViewHolder);
		adapter.onDestroy();
	}
}
