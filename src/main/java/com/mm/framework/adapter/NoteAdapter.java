/*
 * Shows orders as rows with order number, receiving shop, description and a status label. The row
 * is inflated only when no view is offered for reuse, and its text views are fetched through
 * ViewHolder.get on every call. The status codes "0", "1" and "2" map to three labels, and any
 * other value, null included, maps to a fourth.
 */
package com.mm.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mm.supplier.R;
import com.mm.supplier.entity.Orders;

import java.util.List;

public class NoteAdapter extends BaseAdapter {

	private Context context;
	private List<Orders> ordersList;

	public NoteAdapter(Context context, List<Orders> ordersList) {
		this.context = context;
		this.ordersList = ordersList;
	}

	@Override
	public int getCount() {
		// Both branches give the size, e.g. 0 for an empty list; a null list throws here.
		return ordersList.size() > 0 ? ordersList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return ordersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reused rows skip inflation; their text is overwritten below, so no earlier order's text
		// stays visible.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_note, parent, false);
		}
		Orders orders = ordersList.get(position);
		TextView tv_description = ViewHolder.get(convertView,
				R.id.tv_description_orders);
		TextView tv_order_no = ViewHolder.get(convertView,
				R.id.tv_orderno_description);
		TextView tv_orders_shop = ViewHolder.get(convertView,
				R.id.tv_orders_shop);
		TextView tv_orders_status = ViewHolder.get(convertView,
				R.id.tv_orders_status);
		tv_order_no.setText(orders.getOrdersNo());
		tv_orders_shop.setText(orders.getReceiverShop());
		tv_description.setText(orders.getDescribe());
		String state = orders.getOrdersState();
		// Comparing from the literal side avoids a NullPointerException when the state is null.
		if ("0".equals(state)) {
			state = "待处理";
		} else if ("1".equals(state)) {
			state = "未付款";
		} else if ("2".equals(state)) {
			state = "已成交";
		} else {
			// Reached by any value other than the three codes, including null and unexpected
			// strings.
			state = "已关闭";
		}
		tv_orders_status.setText(state);

		return convertView;
	}

}
