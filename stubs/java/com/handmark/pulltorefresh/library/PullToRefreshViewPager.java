/*
 * Stand-in written for this project for com.handmark.pulltorefresh.library.PullToRefreshViewPager
 * (from the PullToRefresh extras, not served by any registry), on top of the served
 * PullToRefreshBase: a ViewPager pulled sideways, from the first page (start) or the last (end).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {

	public PullToRefreshViewPager(Context context) {
		super(context);
	}

	public PullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.HORIZONTAL;
	}

	@Override
	protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
		ViewPager viewPager = new ViewPager(context);
		viewPager.setId(R.id.stub_ptr_viewpager);
		return viewPager;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return mRefreshableView.getAdapter() != null && mRefreshableView.getCurrentItem() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		PagerAdapter adapter = mRefreshableView.getAdapter();
		return adapter != null && mRefreshableView.getCurrentItem() == adapter.getCount() - 1;
	}
}
