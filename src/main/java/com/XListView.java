/*
 * Turns vertical drags at the top of the list into a growing header and, on release, into a
 * refresh, and turns a tap on the footer into a load-more. onTouchEvent tracks the finger in
 * mLastY and resizes the header through setHeaderHeight, which also picks the hint text. The flags
 * mPullRefreshing and mPullLoading hold each action open until stopRefresh or stopLoadMore is
 * called, so each listener callback fires once per action. Disabling pull refresh or pull load
 * hides the header or footer but leaves a running action as it is.
 */
package com;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull to refresh: pulling down at the top opens a header, and letting go once it
 * is open far enough calls onRefresh until stopRefresh closes it. With pull-load enabled, a footer
 * at the end calls onLoadMore when tapped, until stopLoadMore.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Divides the finger's travel before it is added to the header: a 90 px drag grows the header
	 * by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f;
	private IXListViewListener mListViewListener;
	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private TextView mFooterView;
	/**
	 * The header height past which a release starts a refresh, and the height the header keeps
	 * while refreshing: 60 dp, e.g. 120 px at density 2.
	 */
	private int mRefreshHeight;
	/**
	 * -1 means no finger position is known; it is reset on every action other than down and move.
	 */
	private float mLastY = -1;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mRefreshHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderHint = new TextView(context);
		mHeaderHint.setTextColor(Color.WHITE);
		mHeaderTime = new TextView(context);
		mHeaderTime.setTextColor(Color.WHITE);
		mHeaderTime.setTextSize(12);
		mHeaderView.addView(mHeaderHint);
		mHeaderView.addView(mHeaderTime);
		// The list sizes a header of height 0 to its content, so the header's height is set on
		// the view inside a holder. It keeps one pixel: a list whose data change drops a first
		// row of no height and scrolls to the next.
		LinearLayout holder = new LinearLayout(context);
		holder.addView(mHeaderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		addHeaderView(holder, null, false);
		setHeaderHeight(0);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		// A third of the refresh height above and below the text, e.g. 40 px each at density 2.
		mFooterView.setPadding(0, mRefreshHeight / 3, 0, mRefreshHeight / 3);
		mFooterView.setText("載入更多");
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		LinearLayout footer = new LinearLayout(context);
		footer.addView(mFooterView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
		// Sets the footer's visibility to match the flag, which already starts false.
		setPullLoadEnable(false);
	}

	public void setHeaderColor(int color) {
		mHeaderView.setBackgroundColor(color);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			// Only the height is reset; a refresh in progress stays in progress until stopRefresh.
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			// The flag is cleared first so that setHeaderHeight writes the pull hint again instead
			// of leaving the refreshing text.
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setText("載入更多");
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private int getHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		// Negative heights from an upward drag end at the 1 px minimum: a 10 px header dragged up
		// by 90 px gives 10 - 50 = -40, stored as 1.
		mHeaderView.getLayoutParams().height = Math.max(height, 1);
		mHeaderView.requestLayout();
		// While refreshing, the hint stays as onTouchEvent set it.
		if (!mPullRefreshing) {
			mHeaderHint.setText(height > mRefreshHeight ? "放開立即刷新" : "下拉刷新");
		}
	}

	private void startLoadMore() {
		// Repeated taps start one load; the next one needs stopLoadMore first.
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			mFooterView.setText("載入中...");
			if (mListViewListener != null) {
				mListViewListener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a gesture whose down event this view did not get.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Resizes the header only while the first row is shown and either the header is open
			// or the finger moves down; an upward move on an open header shrinks it.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 1 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				// Keeps the list pinned to its top while the header grows; returning true keeps
				// the list from also scrolling by the same move.
				setSelection(0);
				return true;
			}
			break;
		// Up, cancel and any other action end the drag.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0) {
				if (getHeaderHeight() > mRefreshHeight) {
					mPullRefreshing = true;
					// Because the flag is already true, the next setHeaderHeight leaves this text
					// in place.
					mHeaderHint.setText("正在刷新...");
					setHeaderHeight(mRefreshHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else {
					// Not pulled far enough: the header closes with no callback.
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
