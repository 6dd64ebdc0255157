package com.vm5.adnsdk;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * An Adapter that inserts ads between the items of an outer adapter
 */
public class VM5Adapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private static final String logTag = "VM5Adapter";
	private AdapterController engine;
	private static final VM5ViewType defaultType = VM5ViewType.BANNER;
	
	public VM5Adapter(Activity activity, BaseAdapter outerAdapter, String placementId) {
		this(activity, outerAdapter, placementId, defaultType);
	}
	
	public VM5Adapter(Activity activity, BaseAdapter outerAdapter, String placementId, VM5ViewType type) {
		engine = new AdapterController(activity, placementId, type, outerAdapter, this);
		// The controller is synced before notifying, so when the list asks again for counts and
		// views, ad positions already reflect the outer adapter's change.
		outerAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				engine.syncWithOuterAdapter();
				VM5Adapter.this.notifyDataSetChanged();
			}
			// Invalidation is only passed on; the controller is not synced here.
			public void onInvalidated() {
				VM5Adapter.this.notifyDataSetInvalidated();
			}
		});
	}
	
	@Deprecated
	public VM5Adapter(Activity activity, BaseAdapter outerAdapter, String appId, String placementId) {
		this(activity, outerAdapter, appId, placementId, defaultType);
	}
	
	@Deprecated
	public VM5Adapter(Activity activity, BaseAdapter outerAdapter, String appId, String placementId, VM5ViewType type) {
		engine = new AdapterController(activity, appId, placementId, type, outerAdapter, this);
		// Same as the other constructor: sync the controller first, then notify the list.
		outerAdapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				engine.syncWithOuterAdapter();
				VM5Adapter.this.notifyDataSetChanged();
			}
			public void onInvalidated() {
				VM5Adapter.this.notifyDataSetInvalidated();
			}
		});
	}
	
	/**
	 * Set the test mode of VM5Sdk to sandbox mode
	 * @param turnOn set it true to use sandbox mode
	 */
	public void setSandbox(boolean turnOn) {
		CentralManager.getInstance().setTestMode(turnOn);
	}
	
	/**
	 * Set a VM5Listener object to listen to ads' event like OnAdLoaded, OnAdError, etc..
	 * @param listener the listener object
	 */
	public void setAdListener(VM5Listener listener) {
		engine.setListener(listener);
	}
	
	/**
	 * Set the caching position from outerAdapter and how often ad's inserted
	 * @param start the first position to inser ad
	 * @param step how often ad will be insert
	 */
	public void setFrequency(int start, int step) {
		// Both values go straight to the controller; no range check is done here.
		engine.setStartPosition(start);
		engine.setFrequency(step);
	}
	
	public void onResume() {
		engine.resume();
	}
	
	public void onPause() {
		engine.pause();
	}
	
	public void onDestroy() {
		engine.destroy();
	}
	
	@Override
	public int getCount() {
		// Every Adapter method forwards to the controller, which maps mixed positions to ads and
		// outer items.
		return engine.getCount();
	}
	
	@Override
	public long getItemId(int position) {
		return engine.getItemId(position);
	}
	
	@Override
	public Object getItem(int position) {
		return engine.getItem(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return engine.getView(position, convertView, parent);
	}
	
	@Override
	public int getViewTypeCount() {
		return engine.getViewTypeCount();
	}
	
	@Override
	public int getItemViewType(int position) {
		return engine.getItemViewType(position);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only the first visible position reaches the controller; the other scroll arguments are
		// ignored.
		engine.hasAdAt(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
