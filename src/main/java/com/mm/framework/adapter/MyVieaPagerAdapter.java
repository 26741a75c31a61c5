/*
 * Gives the main ViewPager its four fragments by position. FragmentPagerAdapter calls getItem only
 * when it holds no fragment for a position, and each call builds a new instance.
 */
package com.mm.framework.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mm.supplier.frg.CustomerFragment;
import com.mm.supplier.frg.GoodsFragment;
import com.mm.supplier.frg.OrdersFragment;
import com.mm.supplier.frg.ShopFragment;

/**
 * 主界面四个页面: 0 客户, 1 订单, 2 商品, 3 店铺
 */
public class MyVieaPagerAdapter extends FragmentPagerAdapter {

	public MyVieaPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 0:
			return new CustomerFragment();
		case 1:
			return new OrdersFragment();
		case 2:
			return new GoodsFragment();
		// Any position other than 0, 1 and 2 yields the shop page, 3 included.
		default:
			return new ShopFragment();
		}
	}

	@Override
	public int getCount() {
		return 4;
	}
}
