/*
 * Presents a PagerAdapter as if it had Integer.MAX_VALUE pages by mapping every position onto the
 * wrapped adapter with position % getRealCount(). All other calls, such as update bracketing, view
 * matching and saved state, are passed on unchanged, so the pages the pager sees are the wrapped
 * adapter's items.
 */
package com.learn.mashushu.Utility;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps an adapter so that the pager can scroll without end: positions run to Integer.MAX_VALUE
 * and each one is handed to the wrapped adapter as position % getRealCount().
 */
public class InfinitePagerAdapter extends PagerAdapter {
	private PagerAdapter adapter;

	public InfinitePagerAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int getCount() {
		// The pager treats this as the page count; the wrapped adapter must have at least one
		// page, since every position is taken modulo its count.
		return Integer.MAX_VALUE;
	}

	public int getRealCount() {
		return adapter.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Example: with 3 real pages, pager position 7 shows page 7 % 3 = 1, the same item as
		// positions 1, 4 and 10.
		return adapter.instantiateItem(container, position % getRealCount());
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Uses the same mapping as instantiateItem, so the wrapped adapter removes the page it
		// created.
		adapter.destroyItem(container, position % getRealCount(), object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		adapter.setPrimaryItem(container, position % getRealCount(), object);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		adapter.startUpdate(container);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		adapter.finishUpdate(container);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public Parcelable saveState() {
		return adapter.saveState();
	}

	@Override
	public void restoreState(Parcelable bundle, ClassLoader classLoader) {
		adapter.restoreState(bundle, classLoader);
	}
}
