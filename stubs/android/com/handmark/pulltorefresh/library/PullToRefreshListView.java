// A small working replacement for the PullToRefresh library's PullToRefreshListView: a
// PullToRefreshBase around a ListView (which takes the layout's list attributes).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context, attrs);
		// The layout's id stays on this view only.
		lv.setId(android.R.id.list);
		return lv;
	}

	public void setAdapter(ListAdapter adapter) {
		mRefreshableView.setAdapter(adapter);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView lv = mRefreshableView;
		if (lv.getCount() == 0) {
			return true;
		}
		View first = lv.getChildAt(0);
		return lv.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= lv.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView lv = mRefreshableView;
		if (lv.getCount() == 0) {
			return true;
		}
		View last = lv.getChildAt(lv.getChildCount() - 1);
		return lv.getLastVisiblePosition() == lv.getCount() - 1
				&& (last == null || last.getBottom() <= lv.getHeight() - lv.getPaddingBottom());
	}
}
