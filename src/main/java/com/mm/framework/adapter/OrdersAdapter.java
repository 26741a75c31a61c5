/*
 * Shows orders with order number, total price, receiving shop and a formatted creation date. A row
 * is inflated only when none is offered for reuse, and its text views are fetched through
 * ViewHolder.get on every call. Separately, initDialog builds and shows a remarks dialog.
 */
package com.mm.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.framework.dialog.MyPopDialog;
import com.mm.supplier.R;
import com.mm.supplier.entity.Orders;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;

import java.util.List;

/**
 * @des 订单适配器
 */
public class OrdersAdapter extends BaseAdapter {

	private Context context;
	private List<Orders> list;

	/**
	 * Assigned by initDialog; each call builds a new dialog and replaces the previous one.
	 */
	MyPopDialog myDialog;

	public OrdersAdapter(Context context, List<Orders> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// Both branches give the size, so an empty list yields 0 rows; a null list throws.
		return list.size() > 0 ? list.size() : 0;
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
					R.layout.item_orders_list, parent, false);
		}
		TextView tv_no_order = ViewHolder.get(convertView, R.id.tv_no_order);
		TextView tv_order_date = ViewHolder.get(convertView, R.id.tv_order_date);
		TextView tv_price = ViewHolder.get(convertView, R.id.tv_price);
		TextView tv_shop_order = ViewHolder.get(convertView, R.id.tv_shop_order);

		Orders orders = list.get(position);
		tv_no_order.setText(orders.getOrdersNo());
		// The price is concatenated as returned, with no formatting step.
		tv_price.setText("￥" + orders.getAmountPrice());
		tv_shop_order.setText(orders.getReceiverShop());
		// The creation time goes through UiTools.parseDate2 and then UiTools.formatString2, and
		// the result is shown as the date.
		String orderDate = UiTools.formatString2(UiTools.parseDate2(orders
				.getCreateTime()));
		tv_order_date.setText(orderDate);
		return convertView;
	}

	/**
	 * Builds the remarks dialog from dialog_note_orders and shows it immediately.
	 */
	protected void initDialog() {
		myDialog = new MyPopDialog(context, R.layout.dialog_note_orders, 0);
		View view = myDialog.findViewById(R.id.dialog_center);
		ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
		// GONE hides the back image and frees its space in the layout.
		iv_back.setVisibility(View.GONE);
		TextView tv_title = (TextView)view.findViewById(R.id.tv_title);
		tv_title.setText(R.string.write_remarks);
		final ClearEditText et  = (ClearEditText)view.findViewById(R.id.et_note);
		Button btn_ok = (Button) view.findViewById(R.id.btn_ok_dialog);
		Button btn_cancle = (Button) view.findViewById(R.id.btn_cancle_dialog);
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Non-empty text only shows a toast and leaves the dialog open; empty text does
				// nothing.
				if(!et.getText().toString().equals("")){
					UiTools.showToastInfo(context, "已提交备注");
				}
			}
		});

		btn_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		// Shown at the end, after both buttons are wired.
		myDialog.show();
	}
}
