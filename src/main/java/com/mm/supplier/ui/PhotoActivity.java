/*
 * Full-screen pager over Bimp.bmp. Each page is a new ImageView holding the bitmap at that index.
 * A delete removes the same index from bmp and paths and lowers decodedCount. The screen then
 * closes if nothing is left; otherwise every page is rebuilt so page positions match the shorter
 * list.
 */
package com.mm.supplier.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.mm.supplier.R;
import com.mm.supplier.utils.Bimp;

/**
 * 查看选中的图片: 从 extra "ID" 那张开始, 可左右翻看, 可删除当前这张 (Bimp 的 bmp、paths、decodedCount 一起改)
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener {

	private ViewPager pager;
	private PhotoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_photo);
		Button photo_bt_exit = (Button) findViewById(R.id.photo_bt_exit);
		Button photo_bt_del = (Button) findViewById(R.id.photo_bt_del);
		photo_bt_exit.setOnClickListener(this);
		photo_bt_del.setOnClickListener(this);
		pager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new PhotoAdapter();
		pager.setAdapter(adapter);
		// The start index defaults to 0 when the extra is missing.
		pager.setCurrentItem(getIntent().getIntExtra("ID", 0));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_bt_exit:
			finish();
			break;
		case R.id.photo_bt_del:
			int position = pager.getCurrentItem();
			// The guard makes a position beyond bmp remove nothing. Removing by index keeps bmp
			// and paths aligned: deleting page 1 of 3 leaves two entries in each list.
			if (position < Bimp.bmp.size()) {
				Bimp.bmp.remove(position);
				Bimp.paths.remove(position);
				// Lowered together with bmp so it still counts decoded entries; GridAdapter.update
				// also clamps it to bmp's size.
				Bimp.decodedCount--;
			}
			// With no pictures left the pager would be empty, so the screen closes instead.
			if (Bimp.bmp.size() == 0) {
				finish();
			} else {
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	class PhotoAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return Bimp.bmp.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// 删除后重建所有页
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(PhotoActivity.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setImageBitmap(Bimp.bmp.get(position));
			// Each page fills the pager, and FIT_CENTER scales the whole picture to fit inside it.
			container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
