/*
 * Fills each goods row of an order's detail list and, unless the order state is "2", lets the user
 * tap a row's price area to open one shared price dialog and submit a new price. The dialog and
 * its views are built once in the constructor and reused by every row, and each tap rewires the OK
 * button to that row's position. A submission URL-encodes the entry and calls HttpMeiMeiClient on
 * a worker thread. The result code is posted to the Handler in h, which then closes the dialog and
 * asks the activity to reload, or shows a toast.
 */
package com.mm.framework.adapter;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.framework.dialog.MyPopDialog;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.entity.Goods;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.OrdersDetailActivity;
import com.mm.supplier.utils.IsNetworkUtils;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;

import java.net.URLEncoder;
import java.util.List;

/**
 * const: Sub OrdersDetail ListView
 * 
 */
@SuppressLint("HandlerLeak")
public class OrdersDetailAdapter extends BaseAdapter {
	/**
	 * Owning activity, which is also asked to run getOrdersDetailData after a price change
	 * succeeds.
	 */
	private OrdersDetailActivity context;
	private List<Goods> list;
	private String ordersState;
	/**
	 * Rebuilt on every getView call; since each instance acts alike, the worker thread posts to
	 * whichever was made last, on the thread that ran getView.
	 */
	private Handler h;
	private MyPopDialog editDialog;
	private Button btn_cancle;
	private Button btn_ok;
	/**
	 * URL-encoded entry set by the OK click and read later by the worker thread when it sends the
	 * request.
	 */
	private String vipPrice;
	private ClearEditText et_price;

	public OrdersDetailAdapter(OrdersDetailActivity context, List<Goods> list,
			String ordersState) {
		this.context = context;
		this.list = list;
		this.ordersState = ordersState;
		// The dialog exists only in this case, and getView attaches price taps under the same
		// test, so editDialog is never null when a tap uses it.
		if (!"2".equals(ordersState))
			initEditDialog();
	}

	private void initEditDialog() {
		editDialog = new MyPopDialog(context, R.layout.dialog_edit_price, 0);
		View editView = editDialog.findViewById(R.id.dialog_center);
		ImageView iv = (ImageView) editView.findViewById(R.id.iv_back);
		TextView tV = (TextView) editView.findViewById(R.id.tv_title);
		et_price = (ClearEditText) editView.findViewById(R.id.et_price_dialog);
		btn_ok = (Button) editView.findViewById(R.id.btn_ok_et);
		btn_cancle = (Button) editView.findViewById(R.id.btn_cancle_et);
		iv.setVisibility(View.GONE);
		tV.setText(R.string.modify_price);
		// Cancel only hides the dialog; the next tap reopens the same instance and refills the
		// price.
		btn_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editDialog.dismiss();
			}
		});
	}

	@Override
	public int getCount() {
		return list.size();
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
	public View getView(final int position, View v, ViewGroup g) {
		// A recycled row still shows the previous item's values, so every field below is set again
		// for each position.
		if (v == null) {
			v = LayoutInflater.from(context).inflate(
					R.layout.item_orderdetail_sub, g, false);
		}
		// init found ids
		TextView tv_name = ViewHolder.get(v, R.id.tv_name_orders);
		TextView tv_brand = ViewHolder.get(v, R.id.tv_brand);
		TextView tv_model = ViewHolder.get(v, R.id.tv_model);
		TextView tv_price = ViewHolder.get(v, R.id.unit_price);
		TextView tv_vipprice = ViewHolder.get(v, R.id.tv_vipprice);
		TextView tv_goodsnum = ViewHolder.get(v, R.id.tv_goodsnum);
		TextView tv_totalprice = ViewHolder.get(v, R.id.tv_totalprice);
		LinearLayout l_vipprice = ViewHolder.get(v, R.id.l_vipprice);
		ImageView iv_goods = ViewHolder.get(v, R.id.iv_goods);
		TextView tv_erpdescripe = ViewHolder.get(v, R.id.tv_erpdescrpition);
		final Goods goods = list.get(position);
		String vipPriceStr = UiTools.moneyFormat(goods.getVipPrice() + "");
		String goodPrice = UiTools.moneyFormat(goods.getGoodsPrice() + "");
		String totalPrice = UiTools.moneyFormat(goods.getTotalPrice() + "");
		// A positive vip price is shown; zero or less falls back to the unit price, e.g. vip 0
		// with price 12.5 shows the formatted 12.5.
		if (goods.getVipPrice() > 0)
			tv_vipprice.setText("￥" + vipPriceStr);
		else
			tv_vipprice.setText("￥" + goodPrice);
		final int pos = position;
		tv_name.setText(goods.getGoodsName());
		tv_brand.setText(goods.getBrandName());
		tv_model.setText(goods.getStandard());
		// setFlags replaces all paint flags with strike-through, which also drops anti-aliasing,
		// so the next line turns it back on.
		tv_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 加删除线
		tv_price.getPaint().setAntiAlias(true);
		tv_price.setText("￥" + goodPrice);
		tv_totalprice.setText("￥" + totalPrice);
		tv_goodsnum.setText(goods.getGoodsNumber() + "");
		String erpDescription = goods.getErpDescription();
		// Null and empty descriptions both show the placeholder string resource.
		if ("".equals(erpDescription) || (null == erpDescription))
			tv_erpdescripe.setText(R.string.no_erpdes);
		else
			tv_erpdescripe.setText(erpDescription);
		// Only the first path of a "|" separated list is loaded, e.g. "a.jpg|b.jpg" gives "a.jpg";
		// a path without "|" is used whole.
		MeiMeiApplication.imageLoader.displayImage(
				goods.getSmallPicPath().split("\\|")[0], iv_goods,
				MeiMeiApplication.getInstance().options);
		h = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// What 0 carries the server code in obj; the -1 sent when the request throws falls
				// to the default error toast.
				switch (msg.what) {
				case 0:
					int msgCode = (Integer) msg.obj;
					switch (msgCode) {
					// Code 0 closes the dialog and has the activity fetch the order again; any
					// other code only shows a failure toast and leaves the dialog open.
					case 0:
						editDialog.dismiss();
						context.getOrdersDetailData();
						break;
					default:
						UiTools.showToastInfo(context, "提交价格失败");
						break;
					}
					break;
				default:
					UiTools.showToastInfo(context, "提交价格出现异常");
					break;
				}
			}
		};
		if (!"2".equals(ordersState)) {
			l_vipprice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View p1) {
					editDialog.show();
					setCurrentPrice();
					// Replaced on every tap, so OK always submits for the row tapped last, whose
					// position is captured in pos.
					btn_ok.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String str = et_price.getText().toString().trim();
							// Nothing is sent when the entry is empty or still equals the price
							// the dialog was filled with, so pressing OK without editing does
							// nothing.
							Goods shown = list.get(pos);
							// the price setCurrentPrice showed: the vip price, else the unit price
							if (!"".equals(str) && !str.equals(UiTools.moneyFormat((shown.getVipPrice() > 0
									? shown.getVipPrice() : shown.getGoodsPrice()) + ""))) {
								if (IsNetworkUtils.isNetworkAvailable(context)) {
									vipPrice = URLEncoder.encode(str);// 编码
									updateVipPrice();
								} else
									UiTools.showToastInfo(context, "当前网络不可用");
							}
						}

						private void updateVipPrice() {
							new Thread(new Runnable() {

								@Override
								public void run() {
									try {
										int msgCode = HttpMeiMeiClient
												.getInstance().updateVipPrice(
														list.get(pos)
																.getOrdersId(),
														list.get(pos)
																.getGoodsId(),
														vipPrice);
										// Message.obtain takes a pooled message already aimed at
										// h, with what set to 0.
										Message msg = Message.obtain(h, 0);
										msg.obj = msgCode;
										h.sendMessage(msg);
									} catch (Exception e) {
										h.sendEmptyMessage(-1);
										e.printStackTrace();
									}
								}
							}).start();
						}
					});
				}

				// Uses the same vip-else-unit rule as the row display and the OK check, so an
				// untouched field compares equal.
				private void setCurrentPrice() {
					String showPrice;
					Goods goods = list.get(pos);
					if (goods.getVipPrice() > 0)
						showPrice = UiTools.moneyFormat(goods.getVipPrice()
								+ "");
					else
						showPrice = UiTools.moneyFormat(goods.getGoodsPrice()
								+ "");
					et_price.setText(showPrice);
					// Puts the cursor after the last character of the filled price.
					et_price.setSelection(showPrice.length());
				}
			});
		}
		return v;
	}
}
