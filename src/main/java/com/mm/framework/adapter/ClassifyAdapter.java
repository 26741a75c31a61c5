package com.mm.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mm.supplier.R;
import com.mm.supplier.dto.GoodsClassifyDto;

import java.util.List;

/**
 * 分类列表 (商品筛选弹出框), 每行显示分类名称
 */
public class ClassifyAdapter extends BaseAdapter {

	private Context context;
	private List<GoodsClassifyDto> classifyList;

	public ClassifyAdapter(Context context, List<GoodsClassifyDto> classifyList) {
		this.context = context;
		this.classifyList = classifyList;
	}

	@Override
	public int getCount() {
		// 列表拉取失败时为 null
		return classifyList == null ? 0 : classifyList.size();
	}

	@Override
	public Object getItem(int position) {
		return classifyList.get(position);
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
		tv_item.setText(classifyList.get(position).getClassifyName());
		return convertView;
	}

}
