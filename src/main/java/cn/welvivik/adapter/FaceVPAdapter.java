/*
 * Pages through a fixed list of prebuilt views, one emoji grid each. When the pager asks for a
 * page, the view at that index is attached to the container and returned as the page key; it is
 * removed again when the page is dropped.
 */
package cn.welvivik.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 表情ViewPager的适配器，每页是一个表情GridView。
 */
public class FaceVPAdapter extends PagerAdapter {

	private List<View> list;

	public FaceVPAdapter(List<View> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Page keys are the views themselves, so an identity comparison is enough.
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(list.get(position));
		return list.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view stays in the list, so the same instance is attached again if the page comes
		// back.
		container.removeView(list.get(position));
	}
}
