/*
 * Lists goods with actions to edit, delete or change stock. Two dialogs are built once in the
 * constructor and shared by every row. A row's click stores its position and goods id in index and
 * goodsId, then shows a dialog whose confirm button reads them back. Confirming starts a thread
 * that sends the change through HttpMeiMeiClient. It then at once updates the local list and
 * redraws, without waiting for the request, whose exceptions are only printed.
 */
package com.mm.framework.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.framework.dialog.MyPopDialog;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.GoodsAddActivity;
import com.mm.supplier.utils.UiTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GoodsAdapter extends BaseAdapter {
	private List<GoodsDto> goodsList;
	private Context context;

	/**
	 * Delete confirmation; myPopDialog2 below takes a new stock value.
	 */
	private MyPopDialog myPopDialog;
	private MyPopDialog myPopDialog2;
	/**
	 * Set by the last delete or stock click and read by the dialog confirm buttons, so they always
	 * act on the most recently clicked row.
	 */
	private String goodsId;
	private int index;

	/**
	 * Built once and reused; each edit click overwrites its goodsId extra before starting the
	 * activity.
	 */
	private Intent intent;

	public GoodsAdapter(Context context, List<GoodsDto> goodsList) {
		super();
		this.context = context;
		this.goodsList = goodsList;
		intent = new Intent(context, GoodsAddActivity.class);
		initDialog();
		initUpdateStoreDialog();
	}

	private void initDialog() {
		myPopDialog = new MyPopDialog(context, R.layout.dialog_delete_goods, 0);
		View view = myPopDialog.findViewById(R.id.delete_dialog);
		Button btn_cancle = (Button) view.findViewById(R.id.btn_cancle_delete);
		Button btn_ok_delete = (Button) view.findViewById(R.id.btn_ok_delete);
		btn_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myPopDialog.dismiss();
			}
		});
		btn_ok_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The thread copies goodsId now, so a later row click cannot change which goods it
				// sends.
				new RecycleGoodsThread(goodsId).start();
				// remove(Object) takes out the first entry equal to the one at index, then the
				// redraw drops its row.
				goodsList.remove(goodsList.get(index));
				notifyDataSetChanged();
				myPopDialog.dismiss();
			}
		});

	}

	private void initUpdateStoreDialog() {
		myPopDialog2 = new MyPopDialog(context,
				R.layout.dialog_update_goods_store, 0);
		View view = myPopDialog2.findViewById(R.id.delete_dialog);
		Button btn_cancle = (Button) view.findViewById(R.id.btn_cancle_delete);
		Button btn_ok_delete = (Button) view.findViewById(R.id.btn_ok_delete);
		final EditText et_goodsStore = (EditText) view
				.findViewById(R.id.et_goodsStore);
		btn_cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myPopDialog2.dismiss();
			}
		});
		btn_ok_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed, so "  12 " becomes "12" and whitespace-only input counts as empty.
				String goodsStore = et_goodsStore.getText().toString().trim();
				// Any non-empty text is sent and shown as typed; empty input only shows a prompt
				// toast and leaves the dialog open.
				if (!"".equals(goodsStore)) {
					new UpdateGoodsStoreThread(goodsId, goodsStore).start();
					// The local row is updated right after the thread starts, before the request
					// has finished.
					goodsList.get(index).setGoodsStore(goodsStore);
					notifyDataSetChanged();
					myPopDialog2.dismiss();
					UiTools.showToastInfo(context, "修改成功");
				} else {
					UiTools.showToastInfo(context, "请输入库存数量");
				}
			}
		});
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			// Inflated with no parent, so the row root's layout params are not applied from the
			// list.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_goods, null);
			holder = new Holder();
			holder.iv_picPath = (ImageView) convertView
					.findViewById(R.id.iv_picPath);
			holder.tv_goodsname = (TextView) convertView
					.findViewById(R.id.tv_goodsname);
			holder.tv_goodsStore = (TextView) convertView
					.findViewById(R.id.tv_goodsStore);
			holder.tv_saleNum = (TextView) convertView
					.findViewById(R.id.tv_saleNum);
			holder.tv_goodsPrice = (TextView) convertView
					.findViewById(R.id.tv_goodsPrice);
			holder.tv_modify = (TextView) convertView
					.findViewById(R.id.tv_modify);
			holder.tv_delete = (TextView) convertView
					.findViewById(R.id.tv_delete);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Final so the click listeners below can capture this row's goods.
		final GoodsDto dto = goodsList.get(position);
		if (dto.getSmallPicPath() != null) {
			String picPath = dto.getSmallPicPath().split("\\|")[0];
			ImageLoader.getInstance().displayImage(picPath, holder.iv_picPath,
					MeiMeiApplication.getInstance().options2);
		} else {
			// No picture: the loader shows its empty picture instead of the reused row's one.
			ImageLoader.getInstance().displayImage(null, holder.iv_picPath,
					MeiMeiApplication.getInstance().options2);
		}
		// Name followed by the standard in parentheses, labelled by the literal prefix.
		holder.tv_goodsname.setText(dto.getGoodsName() + "(规格:"
				+ dto.getStandard() + ")");
		holder.tv_goodsStore.setText(dto.getGoodsStore());
		// Listeners are set again on every call, so a reused row acts on its current position and
		// goods rather than the earlier one.
		holder.tv_goodsStore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				index = position;
				goodsId = dto.getGoodsId();
				myPopDialog2.show();
			}
		});
		holder.tv_saleNum.setText(dto.getSaleNum());
		// A null or empty price empties the price view, which a reused row may still fill.
		// Otherwise the price is passed through UiTools.moneyFormat.
		if(dto.getGoodsPrice()!=null&&!"".equals(dto.getGoodsPrice())) {
			holder.tv_goodsPrice.setText("￥"+UiTools.moneyFormat(dto.getGoodsPrice()));
		} else {
			holder.tv_goodsPrice.setText("");
		}
		holder.tv_modify.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Extras are kept between clicks on the same intent, but this key is rewritten
				// each time.
				intent.putExtra("goodsId", dto.getGoodsId());
				context.startActivity(intent);
			}
		});

		holder.tv_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goodsId = dto.getGoodsId();
				index = position;
				myPopDialog.show();
			}
		});
		return convertView;
	}

	private class Holder {
		private ImageView iv_picPath;
		private TextView tv_goodsname;
		private TextView tv_goodsStore;
		private TextView tv_saleNum;
		private TextView tv_goodsPrice;
		private TextView tv_modify;
		private TextView tv_delete;
	}

	/**
	 * Sends one stock change off the UI thread, holding the id and value taken when confirm was
	 * pressed.
	 */
	class UpdateGoodsStoreThread extends Thread {
		private String goodsId;
		private String goodsStore;

		public UpdateGoodsStoreThread(String goodsId, String goodsStore) {
			super();
			this.goodsId = goodsId;
			this.goodsStore = goodsStore;
		}

		@Override
		public void run() {
			// With no Runnable target, Thread.run does nothing, so only the request below runs.
			super.run();
			try {
				HttpMeiMeiClient.getInstance()
						.updateGoodsStore(goodsId, goodsStore);
			} catch (Exception e) {
				// Failures are only printed; the local list already shows the new stock.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one delete request off the UI thread for the goods id captured at confirm time.
	 */
	class RecycleGoodsThread extends Thread {
		private String goodsId;

		public RecycleGoodsThread(String goodsId) {
			super();
			this.goodsId = goodsId;
		}

		@Override
		public void run() {
			super.run();
			try {
				HttpMeiMeiClient.getInstance().recycleGoods(goodsId);
			} catch (Exception e) {
				// Failures are only printed; the row has already been removed locally.
				e.printStackTrace();
			}
		}

	}
}
