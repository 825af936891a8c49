/*
 * Stand-in written for this project for the staggered grid
 * com.bulletnoid.android.widget.StaggeredGridView.StaggeredGridView (not served by any registry).
 * A vertically scrolling grid: the adapter's views go into N columns (2 unless setColumnCount),
 * each into the shortest column so far, the footer view (if any) below them all. When the end of
 * the grid (the footer) comes into view, the OnLoadmoreListener is told once, and again only
 * after the adapter's data has changed; with no footer set it is not told.
 */
package com.bulletnoid.android.widget.StaggeredGridView;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

public class StaggeredGridView extends ScrollView {

	public interface OnLoadmoreListener {
		void onLoadmore();
	}

	private int columnCount = 2;
	private ListAdapter adapter;
	private View footerView;
	private OnLoadmoreListener loadmoreListener;
	private boolean loadmoreArmed = true;
	private Columns columns;
	private List<View> itemViews = new ArrayList<View>();

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		columns = new Columns(context);
		addView(columns, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	public void setColumnCount(int count) {
		// A count below 1 becomes 1 here, whereas the library's grid throws
		// IllegalArgumentException for it.
		columnCount = Math.max(1, count);
		columns.requestLayout();
	}

	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null)
			adapter.unregisterDataSetObserver(observer);
		adapter = newAdapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		itemViews.clear();
		populate();
	}

	/** The view shown below all items (e.g. a "loading" row); null removes it. */
	public void setFooterView(View view) {
		footerView = view;
		populate();
	}

	public void setOnLoadmoreListener(OnLoadmoreListener listener) {
		loadmoreListener = listener;
	}

	/** Rebuilds the grid's children from the adapter, reusing the previous item views. */
	private void populate() {
		List<View> old = itemViews;
		itemViews = new ArrayList<View>();
		columns.removeAllViews();
		int count = adapter == null ? 0 : adapter.getCount();
		// Each adapter item gets a view here at once, and views are reused only by position. The
		// library's grid is a ViewGroup that creates views just for the visible rows and recycles
		// them, so with this stub a long list builds all of its views.
		for (int i = 0; i < count; i++) {
			View v = adapter.getView(i, i < old.size() ? old.get(i) : null, columns);
			detach(v);
			itemViews.add(v);
			columns.addView(v);
		}
		if (footerView != null) {
			detach(footerView);
			columns.addView(footerView);
		}
		loadmoreArmed = true;
	}

	private static void detach(View v) {
		if (v.getParent() instanceof ViewGroup)
			((ViewGroup) v.getParent()).removeView(v);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		checkLoadmore();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		checkLoadmore();
	}

	private void checkLoadmore() {
		if (loadmoreListener == null || !loadmoreArmed || footerView == null || footerView.getParent() != columns
				|| itemViews.isEmpty() || getHeight() == 0)
			return;
		if (getScrollY() + getHeight() > footerView.getTop()) {
			loadmoreArmed = false;
			post(new Runnable() {
				@Override
				public void run() {
					if (loadmoreListener != null)
						loadmoreListener.onLoadmore();
				}
			});
		}
	}

	/** The content of the scroll view: the item views in columns, then the footer. */
	private class Columns extends ViewGroup {
		private int[] lefts = new int[0];
		private int[] tops = new int[0];

		Columns(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int inner = Math.max(0, width - getPaddingLeft() - getPaddingRight());
			int columnWidth = inner / columnCount;
			int[] heights = new int[columnCount];
			int n = getChildCount();
			lefts = new int[n];
			tops = new int[n];
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int bottom = 0;
			for (int i = 0; i < n; i++) {
				View child = getChildAt(i);
				if (child == footerView)
					continue;
				child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), unspecified);
				int c = 0;
				for (int k = 1; k < columnCount; k++)
					if (heights[k] < heights[c])
						c = k;
				lefts[i] = getPaddingLeft() + c * columnWidth;
				tops[i] = getPaddingTop() + heights[c];
				heights[c] += child.getMeasuredHeight();
				bottom = Math.max(bottom, heights[c]);
			}
			bottom += getPaddingTop();
			if (footerView != null && footerView.getParent() == this) {
				footerView.measure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY), unspecified);
				int i = indexOfChild(footerView);
				lefts[i] = getPaddingLeft();
				tops[i] = bottom;
				bottom += footerView.getMeasuredHeight();
			}
			setMeasuredDimension(width, resolveSize(bottom + getPaddingBottom(), heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			for (int i = 0; i < getChildCount() && i < lefts.length; i++) {
				View child = getChildAt(i);
				child.layout(lefts[i], tops[i], lefts[i] + child.getMeasuredWidth(), tops[i] + child.getMeasuredHeight());
			}
		}
	}
}
