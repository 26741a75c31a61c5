/*
 * Shows one order's header (number, receiver, phone, address) and its goods list with a computed
 * total, and lets the user edit the order's note and change its state through two pop-up dialogs.
 * Every network call runs on a worker thread and reports back through the handler h, which updates
 * the list, the total, the dialogs and the saved values on the main thread, keyed by message code
 * (0, 1 and 2 for replies, negatives for exceptions). The field ordersState holds the state picked
 * in the status dialog, while orders.getOrdersState() holds the last state the server accepted;
 * currentDescribe likewise holds the last saved note. The back button returns the saved state, the
 * shown total and the saved note to the caller.
 */
package com.mm.supplier.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mm.framework.adapter.OrdersDetailAdapter;
import com.mm.framework.dialog.MyPopDialog;
import com.mm.framework.dialog.OkDialog;
import com.mm.supplier.R;
import com.mm.supplier.entity.Goods;
import com.mm.supplier.entity.Orders;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.CodeTools;
import com.mm.supplier.utils.IsNetworkUtils;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;
import com.mm.supplier.view.RefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class OrdersDetailActivity extends BaseActivity implements View.OnClickListener ,RadioGroup.OnCheckedChangeListener{

	private ImageView iv_back;
	private TextView tv_title,tv_order_no,tv_person,tv_phone,tv_ads;
	private RefreshListView lv;
	private OrdersDetailAdapter adapter;
	private ProgressBar pgb;
	public TextView tv_notes,tv_states,tv_total;
	private RadioButton rbtn_undo,rbtn_nopay,rbtn_done; 
	/**
	 * State picked in the status dialog, seeded from the order passed in; onCheckedChanged sets
	 * only "0", "1" or "2", and the empty default leaves setRadioButton marking nothing.
	 */
	private String ordersState="";
	
	/**
	 * The adapter reads this list, so it is changed only on the main thread inside h, followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Goods> goodsList;
	/**
	 * When flag is "OrdersNotesActivity", the title, note button and note dialog use the modify
	 * wording instead of the add wording.
	 */
	private String flag,ordersId;
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private Orders orders = null;
	/**
	 * Decides whether a message 0 replaces the list and ends a pull-to-refresh, or appends and
	 * ends a load-more.
	 */
	private boolean isRefresh = true;
	private MyPopDialog describeDialog,statusDialog;
	/**
	 * describe is the URL-encoded note last sent; currentDescribe is the plain text of the last
	 * saved note, used to skip unchanged submissions.
	 */
	private String describe,currentDescribe;
	private ClearEditText et_note;
	/**
	 * Click listeners for btn_ok and ok are attached again each time their dialog opens, replacing
	 * the previous one.
	 */
	private Button	btn_ok,btn_cancle,ok ;
	/**
	 * Progress dialog shown while a note or state submission runs; messages 1, 2, -2 and -3
	 * dismiss it.
	 */
	private Dialog okDialog;
	private RadioGroup rgb_orders_state;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_orders_detail_list);
		okDialog = OkDialog.createOkDialog(this);
		goodsList = new ArrayList<Goods>();
		Intent it = getIntent();
		if (it != null) {
			flag = it.getStringExtra("flag");
			orders = (Orders) it.getSerializableExtra("orders");
			ordersId = orders.getOrdersId();
			ordersState=orders.getOrdersState();
			currentDescribe = orders.getDescribe();
		}
		// The intent must be read first: init builds the adapter with ordersState, and
		// initNotesDialog reads flag and currentDescribe for its title and prefill.
		init();
		initNotesDialog();
		initStatusDialog();
		// Only messages 0 and -1 hide the progress bar, so without a network it stays visible
		// until a pull-to-refresh succeeds.
		if (IsNetworkUtils.isNetworkAvailable(this)) {
			getOrdersDetailData();
		} else {
			UiTools.showToastInfo(this, "当前网络不可用");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the header each time the screen is shown, from the order object and the
		// selected state.
		setOrdersHead();
	}
	/**
	 * 初始化修改订单状态弹出框
	 */
	@SuppressWarnings("deprecation")
	private void initStatusDialog() {
		// The OK listener is attached in onClick. Cancel only dismisses, so a state picked before
		// cancelling stays in ordersState and is what the dialog marks next time.
		statusDialog = new MyPopDialog(this,R.layout.dialog_status_orders,0);
		statusDialog.setCanceledOnTouchOutside(false);
		View statusView=statusDialog.findViewById(R.id.dialog_status);
		rgb_orders_state=(RadioGroup) statusView.findViewById(R.id.rgb_status);
		rbtn_undo = (RadioButton) statusView.findViewById(R.id.rbtn_undo);
		rbtn_nopay = (RadioButton) statusView.findViewById(R.id.rbtn_nopay);
		rbtn_done = (RadioButton) statusView.findViewById(R.id.rbtn_done);
		Button cancle = (Button) statusView.findViewById(R.id.btn_cancle_status);
		ok = (Button) statusView.findViewById(R.id.btn_ok_status);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusDialog.dismiss();
			}
		});
	}

	/**
	 * 初始化添加订单备注弹出框
	 */
	@SuppressWarnings("deprecation")
	private void initNotesDialog() {
		// The note field is prefilled once here; after a successful save, h rewrites it with the
		// saved text.
		describeDialog = new MyPopDialog(this,R.layout.dialog_note_orders,0);
		describeDialog.setCanceledOnTouchOutside(false);
		View dialogView = describeDialog.findViewById(R.id.dialog_center);
		ImageView iv_back = (ImageView) dialogView.findViewById(R.id.iv_back);
		TextView tv = (TextView) dialogView.findViewById(R.id.tv_title);
		et_note = (ClearEditText) dialogView.findViewById(R.id.et_note);
		btn_ok  = (Button) dialogView.findViewById(R.id.btn_ok_dialog);
		btn_cancle = (Button) dialogView.findViewById(R.id.btn_cancle_dialog);
		iv_back.setVisibility(View.GONE);
		if ("OrdersNotesActivity".equals(flag)) {
			tv.setText(R.string.modify_note);
		} else {
			tv.setText(R.string.add_note);
		}
		UiTools.setEditText(et_note, currentDescribe);
		
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				describeDialog.dismiss();
			}
		});
	}
	/**
	 * 初始化控件，设置适配器，监听器等
	 */
	private void init() {
		iv_back = (ImageView) this.findViewById(R.id.iv_back);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_order_no = (TextView) this.findViewById(R.id.tv_order_no);
		tv_person =   (TextView) this.findViewById(R.id.tv_person);
		tv_phone =    (TextView) this.findViewById(R.id.tv_phone);
		tv_ads =      (TextView) this.findViewById(R.id.tv_ads);
		tv_total =    (TextView) this.findViewById(R.id.tv_total);
		lv =          (RefreshListView) this.findViewById(R.id.lv_detail_orders);
		pgb =         (ProgressBar) this.findViewById(R.id.pgb_goods);
		tv_notes =    (TextView) this.findViewById(R.id.tv_notes);
		tv_states =      (TextView) this.findViewById(R.id.tv_state);
		
		adapter = new OrdersDetailAdapter(this, goodsList,ordersState);
		lv.setAdapter(adapter);
		
		lv.setOnRefreshListener(onRefreshListener);
		lv.setOnLoadListener(onLoadListener);
		iv_back.setOnClickListener(this);
		tv_notes.setOnClickListener(this);
		tv_states.setOnClickListener(this);
	}
	
	/**
	 * 设置订单头部信息
	 */
	private void setOrdersHead(){
		if (orders != null) {
			tv_order_no.setText(orders.getOrdersNo());
			tv_person.setText(orders.getReceiverName());
			tv_phone.setText(orders.getReceiverPhone());
			tv_ads.setText(orders.getReceiverAddress());
			// Visibility follows the saved state, where "3" hides the state button, while the
			// label below follows the selected ordersState, "2" giving the see-status wording.
			if("3".equals(orders.getOrdersState())){
				tv_states.setVisibility(View.GONE);
			}else{
				tv_states.setVisibility(View.VISIBLE);
				if("2".equals(ordersState)){//已完成状态
					tv_states.setText(R.string.see_status);
				}else{
					tv_states.setText(R.string.orders_status);
				}
			}
		} else {
			UiTools.showToastInfo(this, "暂无订单信息");
		}
		if ("OrdersNotesActivity".equals(flag)) {
			tv_title.setText(R.string.notes_detail);
			tv_notes.setText(R.string.marks_modify);
		}else{
			tv_title.setText(R.string.orders_detail);
			tv_notes.setText(R.string.marks_add);

		}
	}
	/**
	 * 获取商品列表数据
	 */
	public void getOrdersDetailData() {
		// Each call sets isRefresh, so the result replaces the list; a reply is sent as message 0
		// with the goods list in obj, and any exception as message -1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					isRefresh = true;
					List<Goods> cacheList = httpClient.getOrdersDetail(ordersId);
					Message msg = Message.obtain(h, 0);
					msg.obj = cacheList;
					h.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					h.sendEmptyMessage(-1);
				}
			}
		}).start();

	}
	@SuppressLint("HandlerLeak")
	private Handler h = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -4:
				UiTools.showToastInfo(OrdersDetailActivity.this, "获取订单列表信息异常");
				break;
			case -3:
				okDialog.dismiss();
				UiTools.showToastInfo(OrdersDetailActivity.this, "提交订单状态异常");
				break;
			case -2:
				okDialog.dismiss();
				UiTools.showToastInfo(OrdersDetailActivity.this, "提交订单备注异常");
				break;
			case -1:
				pgb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				lv.onRefreshComplete();
				UiTools.showToastInfo(OrdersDetailActivity.this, "加载订单详情信息异常");
				break;
			case 0: {
				pgb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				// A reply for a refresh clears the old goods first; a load-more reply appends to
				// them.
				List<Goods> cacheList = (List<Goods>) msg.obj;
				if (isRefresh) {
					// 如果是刷新操作，则去除数据并通知刷新完成
					goodsList.clear();
					lv.onRefreshComplete();
				} else {
					// 如果是加载更多，则通知加载完成
					lv.onLoadComplete();
				}
				// 添加数据
				goodsList.addAll(cacheList);
				// 通知数据改变刷新视图
				adapter.notifyDataSetChanged();

				// 设置返回条数
				int size = cacheList.size();
				// Tells the list how many rows came back, for example 3 goods gives 3, which it
				// uses for its footer.
				lv.setResultSize(size);

				// An empty result drops the divider and shows a placeholder background; otherwise
				// the background is removed, a call that needs API 16, hence the NewApi
				// suppression.
				if (size == 0) {
					lv.setDivider(null);
					lv.setBackgroundResource(R.drawable.bitmap_nom);
				} else {
					lv.setBackground(null);
				}
				// The total is recomputed from the whole list, not only the rows just added.
				setTotalPrice();
				break;
			}
			case 1:
				okDialog.dismiss();
				// obj is the Integer code from the server; 0 means saved, anything else is
				// reported as a failure and currentDescribe keeps the old note.
				switch ((Integer)msg.obj) {
				case 0:
					// After success, the field is rewritten with its trimmed text, which is now the
					// saved note.
					String tempNotice = et_note.getText().toString().trim();
					UiTools.setEditText(et_note, tempNotice);	
					currentDescribe = tempNotice;
					break;
				default:
					UiTools.showToastInfo(OrdersDetailActivity.this, "提交订单备注失败");	
					break;
				}
				break;
			case 2:
				okDialog.dismiss();
				switch ((Integer)msg.obj) {
				case 0:
					// Only code 0 commits the picked state into the order, so the header and the
					// back result use it; on codes 1 or other, ordersState still holds the picked
					// value.
					orders.setOrdersState(ordersState);
					break;
				case 1:
					UiTools.showToastInfo(OrdersDetailActivity.this, "当前状态不可修改");	
					break;
				default:
					UiTools.showToastInfo(OrdersDetailActivity.this, "提交订单状态失败");	
					break;
				}
				break;
			default:
				break;
			}
		}
	};
	// 刷新监听器
	private RefreshListView.OnRefreshListener onRefreshListener = new RefreshListView.OnRefreshListener() {
		@Override
		public void toRefresh() {
			// Waits one second on the main looper before fetching again, which then ends the
			// refresh through message 0 or -1.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					isRefresh = true;
					getOrdersDetailData();
				}
			}, 1000);
		}
	};
	// 加载更多的监听器
	private RefreshListView.OnLoadListener onLoadListener = new RefreshListView.OnLoadListener() {
		@Override
		public void onLoad() {
			// Marks the next reply as a load-more, though no fetch is started here.
			isRefresh = false;
			// 订单详情一次取回全部商品, 没有下一页: 结束加载并收起底部
			lv.onLoadComplete();
			lv.setResultSize(0);
		}
	};
	/**
	 * 计算商品总价
	 */
	protected void setTotalPrice() {
		// Example: goods totalling 12.5 and 7.5 sum to 20.0, and String.valueOf gives "20.0",
		// which moneyFormat formats before the ￥ prefix is added.
		double totalPrice = 0;
		for(Goods goods : goodsList){
			totalPrice = totalPrice + goods.getTotalPrice();
		}
		tv_total.setText("￥"+UiTools.moneyFormat(String.valueOf(totalPrice)));
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back://返回按钮
			// The text includes the ￥ prefix added by setTotalPrice.
			String totalPrice = tv_total.getText().toString().trim();
			Intent intent=new Intent();
			// The saved state is returned, not a value picked but not yet accepted by the server.
			intent.putExtra("ordersState", orders.getOrdersState());
			intent.putExtra("totalPrice", totalPrice);
			intent.putExtra("describe", currentDescribe);
			// Hands the saved state, the displayed total and the saved note back to the caller with
			// result code 10.
			setResult(CodeTools.ORDERS_STATE, intent);
			finish();
			break;

		case R.id.tv_notes://备注订单
			btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tempDescribe = et_note.getText().toString().trim();
					// Nothing is sent when the trimmed text equals the last saved note.
					if(!tempDescribe.equals(currentDescribe)){
						if (IsNetworkUtils.isNetworkAvailable(OrdersDetailActivity.this)) {
							
							// The one-argument encode uses the platform default charset; the
							// encoded text, not the plain one, is sent.
							describe = URLEncoder.encode(tempDescribe);
							okDialog.show();
							new UpdateOrdersDescribe(describe).start();
						} else {
							UiTools.showToastInfo(OrdersDetailActivity.this, "当前网络不可用");
						}
					}else{
						// An unchanged note sends no request; the note dialog is closed in every
						// case below.
						okDialog.dismiss();
					}
					describeDialog.dismiss();
				}
			});
			describeDialog.show();
			break;
		case R.id.tv_state://修改订单状态
			statusDialog.show();
			// With the picked state "2", no listener is attached on this open, so taps leave
			// ordersState as it is; a listener attached on an earlier open stays in place.
			if(!"2".equals(ordersState)){
				rgb_orders_state.setOnCheckedChangeListener(this);
			}
			// Marks the radio button for the picked state before the user changes anything.
			setRadioButton(rbtn_undo, rbtn_nopay, rbtn_done);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The progress dialog is shown before the network check. A server reply
					// (message 2), a failed request (message -3) or no network dismisses it.
					okDialog.show();
					if (IsNetworkUtils.isNetworkAvailable(OrdersDetailActivity.this)) {
						// The picked state is sent as it stands, even when it equals the saved
						// state.
						new UpdateOrderState(ordersState).start();
					} else {
						okDialog.dismiss();
						UiTools.showToastInfo(OrdersDetailActivity.this, "当前网络不可用");
					}
					statusDialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Posts message 1 with the server's Integer code, or message -2 on any exception.
	 */
	private class UpdateOrdersDescribe extends Thread{

		private String describe;

		public UpdateOrdersDescribe(String describe) {
			this.describe = describe;
		}

		@Override
		public void run() {
			super.run();
			try {
				int msgCode = httpClient.updateOrdersDescribe(ordersId, describe);
				Message msg = Message.obtain(h, 1);
				msg.obj = msgCode;
				h.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				h.sendEmptyMessage(-2);
			}
		}
		
	}
	
	/**
	 * Posts message 2 with the server's reply, which h casts to Integer, or message -3 on any
	 * exception.
	 */
	private class UpdateOrderState extends Thread{

		private String ordersState;

		public UpdateOrderState(String ordersState) {
			this.ordersState = ordersState;
		}

		@Override
		public void run() {
			super.run();
			try {
				Message msg = Message.obtain(h, 2);
				msg.obj = httpClient.updateOrdersState(ordersId, ordersState);
				h.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				h.sendEmptyMessage(-3);
			}
		}
	}
	/**
	 * Both branches mark the value of ordersState, since the else branch runs only when it equals
	 * the saved state; an empty ordersState marks nothing.
	 */
	private void setRadioButton(RadioButton undoRbtn,RadioButton nopayRbtn,RadioButton doneRbtn) {
		String currentState=orders.getOrdersState();
		if(!"".equals(ordersState)){
			if(!ordersState.equals(currentState)){
				setRbtnShow(ordersState, undoRbtn, doneRbtn, nopayRbtn);
			}else{
				setRbtnShow(currentState, undoRbtn, doneRbtn, nopayRbtn);
			}
		}
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked button to a state; any id other than undo or nopay, including
		// rbtn_done, gives "2".
		switch (checkedId) {
			case R.id.rbtn_undo:
				ordersState="0";
				break;
			case R.id.rbtn_nopay:
				ordersState="1";
				break;
			default:
				ordersState="2";
				break;
			}
		setRbtnShow(ordersState, rbtn_undo, rbtn_done, rbtn_nopay);
	}
	/**
	 * Selection is shown by swapping button drawables; the parameter order is undo, done, nopay,
	 * and any state other than "0" or "1", including null, marks done.
	 */
	private void setRbtnShow(String orderState, RadioButton rbtn_undo,RadioButton rbtn_done,RadioButton rbtn_nopay) {
		if("0".equals(orderState)){
			rbtn_undo.setButtonDrawable(R.drawable.ic_checked);
			rbtn_done.setButtonDrawable(R.drawable.ic_default);
			rbtn_nopay.setButtonDrawable(R.drawable.ic_default);
		}else if("1".equals(orderState)){//待付款
			rbtn_nopay.setButtonDrawable(R.drawable.ic_checked);
			rbtn_done.setButtonDrawable(R.drawable.ic_default);
			rbtn_undo.setButtonDrawable(R.drawable.ic_default);
		}else{
			rbtn_done.setButtonDrawable(R.drawable.ic_checked);
			rbtn_nopay.setButtonDrawable(R.drawable.ic_default);
			rbtn_undo.setButtonDrawable(R.drawable.ic_default);
		}
	}
}
