/*
 * Serves a fixed list of ready-made views as ViewPager pages, one per position. instantiateItem
 * attaches the view to the container and returns the view itself as the page key. destroyItem
 * detaches that same view again.
 */
package com.mm.framework.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 店铺Banner的适配器，每页显示一张图片
 */
public class AdvAdapter extends PagerAdapter {

	private List<View> views;

	public AdvAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page matches its key only because instantiateItem returned the view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * 图片列表重建后刷新所有页面
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
