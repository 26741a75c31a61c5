/*
 * Base list adapter for rows that show a single name. A subclass only says which name an item
 * carries. getView inflates item_classify_brand when no recycled row is given, finds its text view
 * through the ViewHolder cache and sets that name.
 */
package com.mm.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mm.supplier.R;

import java.util.List;

/**
 * 只显示名称的列表 (品牌、分类), 每行一个名称
 */
public abstract class NameListAdapter<T> extends BaseAdapter {

	private Context context;
	private List<T> list;

	public NameListAdapter(Context context, List<T> list) {
		this.context = context;
		// The list is stored as given and may be null; getCount turns null into zero rows.
		this.list = list;
	}

	/** 这一项显示的名称 */
	protected abstract String getName(T item);

	@Override
	public int getCount() {
		// 列表拉取失败时为 null
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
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
		// The row text comes from the subclass's getName for the item at this position.
		tv_item.setText(getName(list.get(position)));
		return convertView;
	}
}
