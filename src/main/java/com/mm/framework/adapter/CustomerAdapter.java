/*
 * Binds each Customer in the given list to one item_customer row, showing shop name, contacts,
 * phone and address. A row is inflated only when the list offers no recycled view. Child views are
 * found through the ViewHolder tag cache, so repeat bindings skip findViewById. The list is stored
 * as given, so changes made to the caller's list appear after notifyDataSetChanged.
 */
package com.mm.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mm.supplier.R;
import com.mm.supplier.entity.Customer;

import java.util.List;

/**
 * 客户列表适配器：店面名称、联系人、电话、地址
 */
public class CustomerAdapter extends BaseAdapter {

	private Context context;
	private List<Customer> customerList;

	public CustomerAdapter(Context context, List<Customer> customerList) {
		this.context = context;
		this.customerList = customerList;
	}

	@Override
	public int getCount() {
		return customerList.size();
	}

	@Override
	public Object getItem(int position) {
		return customerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_customer, parent, false);
		}
		Customer customer = customerList.get(position);
		TextView tv_shopname = ViewHolder.get(convertView, R.id.tv_shopname_customer);
		TextView tv_name = ViewHolder.get(convertView, R.id.tv_name_customer);
		TextView tv_tel = ViewHolder.get(convertView, R.id.tv_tel_customer);
		TextView tv_address = ViewHolder.get(convertView, R.id.tv_address_customer);
		tv_shopname.setText(customer.getDianName());
		tv_name.setText(customer.getContacts());
		// 手机为空时显示联系电话
		String tel = customer.getMobilePhone();
		// A null mobile counts as missing just like an empty one. For example, a null mobile with
		// a link number set shows the link number, and that number is shown even if it is empty
		// too.
		if (tel == null || "".equals(tel)) {
			tel = customer.getLinkNo();
		}
		tv_tel.setText(tel);
		tv_address.setText(customer.getContactsAddress());
		return convertView;
	}
}
