/*
 * Pages through a fixed set of caller-supplied guide views and gives each one a background image
 * chosen by position. One exact Build.MODEL value gets its own image set. Because imgs holds four
 * images, positions must stay below four.
 */
package cn.welvivik.adapter;

import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.welvivik.R;

import java.util.ArrayList;

/**
 * 新打开应用引导页的适配器类。
 * 
 * @ClassName   GuideAdapter 
 */
public class GuideAdapter extends PagerAdapter {

	private ArrayList<View> list;
	private Integer[] imgs = new Integer[4];

	public GuideAdapter(ArrayList<View> list) {
		this.list = list;
		if ("M351".equals(Build.MODEL)) { //该机型使用单独的引导图
			imgs[0] = R.drawable.guide0_mx3;
			imgs[1] = R.drawable.guide1_mx3;
			imgs[2] = R.drawable.guide2_mx3;
			imgs[3] = R.drawable.guide3_mx3;
		} else {
			imgs[0] = R.drawable.guide0;
			imgs[1] = R.drawable.guide1;
			imgs[2] = R.drawable.guide2;
			imgs[3] = R.drawable.guide3;
		}
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Identity comparison works because instantiateItem returns the page view itself as the
		// key.
		return arg0 == arg1;
	}

	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(list.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = list.get(position);
		ViewHolder holder = null;
		// The holder is built fresh on every call, so the guide ImageView is looked up each time a
		// page is instantiated.
		if (null == holder) {
			holder = new ViewHolder();
			holder.iv = (ImageView) view.findViewById(R.id.guide);
		}
		holder.iv.setBackgroundResource(imgs[position]);
		container.addView(view);
		return view;
	}
	
	/**
	 * 缓存内存。
	 */
	private static class ViewHolder {
		ImageView iv;
	}
	
}
