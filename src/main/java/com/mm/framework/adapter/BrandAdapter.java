package com.mm.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mm.supplier.R;
import com.mm.supplier.dto.GoodsBrandDto;

import java.util.List;

/**
 * 品牌列表 (商品筛选弹出框), 每行显示品牌名称
 */
public class BrandAdapter extends BaseAdapter {

	private Context context;
	private List<GoodsBrandDto> brandList;

	public BrandAdapter(Context context, List<GoodsBrandDto> brandList) {
		this.context = context;
		this.brandList = brandList;
	}

	@Override
	public int getCount() {
		// 列表拉取失败时为 null
		return brandList == null ? 0 : brandList.size();
	}

	@Override
	public Object getItem(int position) {
		return brandList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_classify_brand, parent, false);
		}
		TextView tv_item = ViewHolder.get(convertView, R.id.tv_item);
		tv_item.setText(brandList.get(position).getBrandName());
		return convertView;
	}

}
