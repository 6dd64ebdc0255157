/*
 * Covers the remaining ad formats against the base class's server: VM5View banners and cards,
 * VM5Custom ads whose clicks the caller wires to its own views, and VM5Adapter, which puts banner
 * ads among a wrapped adapter's rows. Each test attaches an InterstitialTest.Recorder or polls the
 * views, then asserts on creative ids, layout, started intents and what the server recorded.
 */
package com.vm5.adnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewCustomAdapterTest extends AdnTestBase {

	@Test
	public void viewLoadsAndShowsABanner() throws Exception {
		// The view is put in the activity before loading, so it is attached when the banner
		// arrives.
		VM5View view = new VM5View(activity, "placement(banner)");
		InterstitialTest.Recorder recorder = new InterstitialTest.Recorder();
		view.setAdListener(recorder);
		activity.setContentView(view);
		view.loadAd();
		await(() -> recorder.ad != null);
		assertEquals("cr6", recorder.ad.getCreativeId());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(view.getChildCount() > 0);
	}

	@Test
	public void customHandsOverAnAdWhoseRegisteredViewsTrackClicks() throws Exception {
		VM5Custom custom = new VM5Custom(activity, "placement(custom)");
		InterstitialTest.Recorder recorder = new InterstitialTest.Recorder();
		custom.setAdListener(recorder);
		custom.loadAd();
		await(() -> recorder.ad != null);
		AdObject ad = recorder.ad;
		FrameLayout container = new FrameLayout(activity);
		// getImageView builds the ad's image at 64 by 36; registerViewForInterAction then sends
		// clicks on the listed views through the SDK.
		View image = ad.getImageView(activity, 64, 36);
		assertNotNull(image);
		container.addView(image);
		activity.setContentView(container);
		custom.registerViewForInterAction(ad, container, new ArrayList<View>(Arrays.asList(image)));

		image.performClick();
		// The click starts the landing URL with ACTION_VIEW at once, so the intent is read without
		// waiting, while the click event reaches the server later and is awaited.
		Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString().startsWith(server + "/adn/landing/1?next_cta_sid="));
		await(() -> tracked(RequestPayloads.EventType.EVENT_CLICK.value, ad.getCreativeId()));
	}

	@Test
	public void adapterPlacesBannersAmongTheRows() throws Exception {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			rows.add("row " + i);
		}
		ListView list = new ListView(activity);
		activity.setContentView(list);
		VM5Adapter adapter = new VM5Adapter(activity, new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows), "placement(banner)");
		// setFrequency(2, 3) over 10 rows puts ads at 2, 6 and 10, first after two rows and then
		// after every three: 10 + 3 = 13 items, with row 2 at position 3, row 8 at 11 and row 9 at
		// 12.
		adapter.setFrequency(2, 3);
		list.setAdapter(adapter);
		await(() -> adapter.getCount() == 13);
		assertEquals("row 0", adapter.getItem(0));
		assertTrue(adapter.getItem(2) instanceof AdObject);
		assertEquals("row 2", adapter.getItem(3));
		assertTrue(adapter.getItem(6) instanceof AdObject);
		assertEquals("row 9", adapter.getItem(12));
		// View type 1 marks an ad position.
		assertEquals(1, adapter.getItemViewType(10));
		assertFalse(adapter.getItem(11) instanceof AdObject);
		// getView at an ad position returns a container already holding the banner's views.
		ViewGroup card = (ViewGroup) adapter.getView(2, null, list);
		assertTrue(card.getChildCount() > 0);
	}

	@Test
	public void adapterSandboxSendsTheTestModeSdk() throws Exception {
		VM5Adapter adapter = new VM5Adapter(activity, new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>()), "placement(banner)");
		// Sandbox mode is static state read by buildConnectPayload, so finally turns it off again
		// to keep later tests on the normal sdk name.
		adapter.setSandbox(true);
		try {
			assertEquals("VMFiveADN_testmode", RequestPayloads.buildConnectPayload("c", "caps").getJSONObject("device").getString("sdk"));
		} finally {
			adapter.setSandbox(false);
		}
	}

	@Test
	public void viewWithAThemedContextShowsABanner() throws Exception {
		// A ContextThemeWrapper is not an Activity; the banner must still load and show in a view
		// built from it.
		final VM5View view = new VM5View(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light), "placement(banner)");
		activity.setContentView(view);
		view.loadAd();
		await(() -> view.getChildCount() > 0);
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void cardViewInALinearLayoutTakesMargins() {
		VM5View view = new VM5View(activity, "placement(card)", VM5ViewType.CARD);
		// Adding the view to a LinearLayout gives it margin-capable layout params for setMargins
		// to fill; the top margin is the second argument.
		new LinearLayout(activity).addView(view);
		view.setMargins(1, 2, 3, 4);
		assertEquals(2, ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin);
	}

	@Test
	public void customReportsItsReleasedAd() throws Exception {
		VM5Custom custom = new VM5Custom(activity, "placement(custom)");
		final boolean[] released = new boolean[1];
		// The anonymous subclass records onAdReleased, which clean must call before it returns,
		// since the assert follows without waiting.
		InterstitialTest.Recorder recorder = new InterstitialTest.Recorder() {
			public void onAdReleased() {
				released[0] = true;
			}
		};
		custom.setAdListener(recorder);
		custom.loadAd();
		await(() -> recorder.ad != null);
		custom.registerViewForInterAction(recorder.ad, new FrameLayout(activity), null);
		custom.clean();
		assertTrue(released[0]);
	}
}
