/*
 * Fills a list with goods rows for deletion. Each row is inflated once from item_goods_delete, its
 * child views cached in a Holder kept as the row's tag, and then filled from the GoodsDto at that
 * position. The adapter reads the caller's list directly, so changes to that list appear after the
 * adapter is notified.
 */
package com.mm.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.dto.GoodsDto;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DeleteGoodsAdapter extends BaseAdapter {
	private Context context;

	/**
	 * Shared with the caller, not copied; getCount, getItem and getView all read it at call time.
	 */
	private List<GoodsDto> goodsList;

	public DeleteGoodsAdapter(Context context, List<GoodsDto> list) {
		super();
		this.context = context;
		this.goodsList = list;
	}

	@Override
	public int getCount() {
		return goodsList.size();
	}

	@Override
	public Object getItem(int position) {
		return goodsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when entries are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// Passing the parent with attachToRoot false resolves the row root's layout params
			// against the list without attaching it, which the list does itself.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_goods_delete, parent, false);
			holder.iv_goods_del = (ImageView) convertView
					.findViewById(R.id.iv_goods_del);
			holder.tv_goodsname = (TextView) convertView
					.findViewById(R.id.tv_goodsname_del);
			holder.tv_model = (TextView) convertView
					.findViewById(R.id.tv_model_del);
			holder.discount_price = (TextView) convertView
					.findViewById(R.id.discount_price_del);
			holder.tv_amount = (TextView) convertView
					.findViewById(R.id.tv_amount_del);
			holder.tv_stock = (TextView) convertView
					.findViewById(R.id.tv_stock_del);
			// Storing the holder as the tag lets a reused row skip the findViewById lookups on
			// later calls.
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		GoodsDto goods = goodsList.get(position);
		// With no picture path, the loader shows its empty picture instead of the reused row's one.
		if(goods.getSmallPicPath()!=null){
			// split takes a regex, so the bar is escaped; only the first path is shown, e.g.
			// "a.jpg|b.jpg" gives "a.jpg", and a path without a bar is used whole.
			String picPath = goods.getSmallPicPath().split("\\|")[0];
			ImageLoader.getInstance().displayImage(picPath, holder.iv_goods_del, MeiMeiApplication.getInstance().options2);	
		}else {
			ImageLoader.getInstance().displayImage(null, holder.iv_goods_del, MeiMeiApplication.getInstance().options2);
		}
		holder.tv_goodsname.setText(goods.getGoodsName());
		holder.tv_model.setText(goods.getStandard());
		holder.discount_price.setText("￥" + goods.getGoodsPrice());
		holder.tv_amount.setText(goods.getSaleNum());
		holder.tv_stock.setText(goods.getGoodsStore());
		return convertView;
	}

	/**
	 * Caches one row's child views so they are looked up once per inflated row.
	 */
	private class Holder {
		private ImageView iv_goods_del;
		private TextView tv_goodsname;
		private TextView tv_model;
		private TextView discount_price;
		private TextView tv_amount;
		private TextView tv_stock;
	}

}
