/*
 * Shows a paged, pull-to-refresh list of the supplier's orders, fetched with the fixed describe
 * value "notes". From the list the user can search, open an order, delete one order's note or
 * clear all notes. Each network call runs on a new background thread that posts a Message to
 * handler h. On the UI thread, h reads msg.what (0 list page, -1 fetch failure, 1 clear-all
 * result, 2 single-delete result) and updates orderList and the adapter. pageNo, isRefresh and
 * condition are set before each fetch and read by both the fetch thread and h: isRefresh true
 * replaces the list with page 1, false appends the next page.
 */
package com.mm.supplier.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mm.framework.adapter.NoteAdapter;
import com.mm.framework.dialog.MyDialog;
import com.mm.framework.dialog.MyPopDialog;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.entity.Orders;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.CodeTools;
import com.mm.supplier.utils.IsNetworkUtils;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;
import com.mm.supplier.view.RefreshListView;
import com.mm.supplier.view.RefreshListView.OnLoadListener;
import com.mm.supplier.view.RefreshListView.OnRefreshListener;

import java.net.URLEncoder;
import java.util.ArrayList;

public class OrdersNotesActivity extends BaseActivity implements OnClickListener,
		OnItemLongClickListener, OnItemClickListener, OnEditorActionListener {

	private RefreshListView lv_notes;
	private ProgressBar pgb_notes;
	private MyPopDialog deleteDialog;
	private MyDialog clearDialog;
	private ImageView iv_back, iv_search;
	private Button btn_clearall, btn_cancle, btn_delete;
	private TextView tv_title, tv_clear, tv_state, tv_describe;
	private ClearEditText et_search;

	/**
	 * Backing list handed to noteAdapter in init(); h changes it in place and then notifies the
	 * adapter, so the list object must stay the same.
	 */
	private ArrayList<Orders> orderList;
	private Orders selectOrders;// 存储处理长摁条目后的数据
	private NoteAdapter noteAdapter;
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	/**
	 * condition holds the URL-encoded search text and starts empty; ordersState stays empty in
	 * this class; both go to getOrdersAll unchanged.
	 */
	private String proUserId,condition = "",ordersState="";
	private String describe = "notes";// 固定的查询参数
	/**
	 * Page requested by the next fetch: reset to 1 by refresh and search, incremented by
	 * load-more, and given back by h on a failed load.
	 */
	private int pageNo = 1;
	/**
	 * Chooses how h case 0 applies a page: true clears orderList first, false appends to it.
	 */
	private boolean isRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notes);
		// Must exist before init(), because the adapter is built on this list.
		orderList = new ArrayList<Orders>();
		proUserId = MeiMeiApplication.getInstance().sp.getString("proUserId","");
		init();
		initDialog();// 弹出自定义对话框控件初始化
		getAllNotesData();// 获取所有关于备注的数据
	}

// 刷新页面
	protected void onRestart() {
		super.onRestart();
		// Reloads page 1 of the current condition and replaces the list.
		isRefresh = true;
		pageNo = 1;
		getAllNotesData();// 获取所有关于备注的数据
	}

	// 初始化弹窗控件
	@SuppressLint("InflateParams")
	private void initDialog() {
		// The clear dialog's cancel listener is attached before btn_cancle is reassigned to the
		// delete dialog's button further down, so both cancel buttons keep their own listener.
		View v1 = getLayoutInflater().inflate(R.layout.dialog_bottom, null);
		clearDialog = new MyDialog(this, v1);
		btn_clearall = (Button) v1.findViewById(R.id.btn01);
		// The shared bottom layout has three buttons; hiding the middle one leaves only clear-all
		// and cancel.
		v1.findViewById(R.id.btn02).setVisibility(View.GONE);
		btn_cancle = (Button) v1.findViewById(R.id.btn03);
		btn_clearall.setText(R.string.clear_allnotes);
		btn_cancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clearDialog.dismiss();
			}
		});
// 删除当前条目的弹窗-----------------------------------------------------------------------
		deleteDialog = new MyPopDialog(this, R.layout.dialog_delete_goods, 0);
		View v2 = deleteDialog.findViewById(R.id.delete_dialog);
		TextView dialogTitle = (TextView) v2.findViewById(R.id.tv_title);// 弹出框标题
		dialogTitle.setText(R.string.del_notes);
		// From here on, the btn_cancle field refers to the delete dialog's cancel button.
		btn_cancle = (Button) v2.findViewById(R.id.btn_cancle_delete);
		btn_delete = (Button) v2.findViewById(R.id.btn_ok_delete);
		btn_cancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
	}

	/**
	 * 控件初始化
	 */
	private void init() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_clear = (TextView) findViewById(R.id.tv_clear_notes);
		tv_title.setText(R.string.order_note);
		lv_notes = (RefreshListView) findViewById(R.id.lv_notes);
		pgb_notes = (ProgressBar) findViewById(R.id.pgb_notes_orders);
		et_search = (ClearEditText) findViewById(R.id.et_search_notes);
		iv_search = (ImageView) findViewById(R.id.iv_search_notes);

		// The adapter reads orderList directly, so every change to the list is followed by
		// notifyDataSetChanged in h.
		noteAdapter = new NoteAdapter(OrdersNotesActivity.this, orderList);
		lv_notes.setAdapter(noteAdapter);
		lv_notes.setOnItemLongClickListener(this);
		lv_notes.setOnItemClickListener(this);
		lv_notes.setOnRefreshListener(onRefreshListener);
		lv_notes.setOnLoadListener(onLoadListener);
		iv_back.setOnClickListener(this);
		tv_clear.setOnClickListener(this);
		et_search.setOnEditorActionListener(this);
		iv_search.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_clear_notes:
			clearDialog.show();
			// A new clear-all listener is attached each time the dialog opens; it starts the
			// request and then closes the dialog.
			btn_clearall.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					clearAllOrdersNotes();//清空所有备注
					clearDialog.dismiss();
				}
			});
			break;
		case R.id.iv_search_notes:
			String putStr = et_search.getText().toString().trim();
			if (IsNetworkUtils.isNetworkAvailable(this)) {
				// A search resets to page 1 in refresh mode, so its results replace the current
				// list.
				condition = URLEncoder.encode(putStr);
				isRefresh = true;
				pageNo = 1;
				getAllNotesData();
			} else {
				UiTools.showToastInfo(this, "当前网络不可用");
			}
			break;
		}
	}

	/**
	 * 获取所有关于订单备注的信息
	 */
	protected void getAllNotesData() {
		// A new thread is started on every call; it reads condition, ordersState and pageNo when
		// it runs, and h case 0 casts the result to ArrayList<Orders>.
		new Thread(new Runnable() {
			public void run() {
				try {
					if (IsNetworkUtils.isNetworkAvailable(OrdersNotesActivity.this)) {
						Message msg = Message.obtain(h, 0);
						msg.obj = httpClient.getOrdersAll(proUserId, condition,ordersState, pageNo, describe);
						h.sendMessage(msg);
					} else {
						UiTools.showToastInfo(OrdersNotesActivity.this, "网络不可用");
					}
				} catch (Exception e) {
					e.printStackTrace();
					h.sendEmptyMessage(-1);
				}
			}
		}).start();
	}

	/**
	 * 长摁当前条目弹出删除窗口
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
		// List positions are offset by one from orderList indexes, so position 1 maps to index 0.
		selectOrders = orderList.get(pos - 1);
		deleteDialog.show();// 删除条目弹出窗口
		btn_delete.setOnClickListener(new OnClickListener() {// 删除当前条目的点击事件
					public void onClick(View v) {
						/**
						 * 删除指定订单
						 */
						new ClearOrderNotes(selectOrders.getOrdersId()).start();
						deleteDialog.dismiss();
					}
				});
		// Returning true consumes the long press, so the same touch does not also open the order.
		return true;
	}

	/**
	 * 清空所有订单备注
	 */
	protected void clearAllOrdersNotes() {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (IsNetworkUtils.isNetworkAvailable(OrdersNotesActivity.this)) {
						// Posts what 1 with the server's integer code; on an exception the code is
						// -1, which h case 1 turns into a failure toast.
						Message msg = Message.obtain(h, 1);
						msg.obj = httpClient.clearAllOrdersDescribe(proUserId);
						h.sendMessage(msg);
					} else {
						UiTools.showToastInfo(OrdersNotesActivity.this, "网络不可用");
					}
				} catch (Exception e) {
					e.printStackTrace();
					h.sendMessage(Message.obtain(h, 1, -1));
				}
			}
		}).start();
	}

	/**
	 * 按条目进入订单详情
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Orders order = orderList.get(position - 1);
		Intent orderIntent = new Intent(this, OrdersDetailActivity.class);
		orderIntent.putExtra("orders", order);
		orderIntent.putExtra("flag", "OrdersNotesActivity");// 添加标识，标识从哪个页面跳转过来的
		// The clicked row's status and note views are kept so that onActivityResult can update
		// that row in place without reloading the list.
		startActivityForResult(orderIntent, CodeTools.ORDERS_STATE);
		tv_state = (TextView) view.findViewById(R.id.tv_orders_status);// 接收返回结果动态刷新订单状态
		tv_describe = (TextView) view.findViewById(R.id.tv_description_orders);// 接收返回结果动态刷新备注
	}

	// 接收订单详情页返回的被修改过的订单状态，并随之修改界面显示状态和备注
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (requestCode == CodeTools.ORDERS_STATE && resultCode == CodeTools.ORDERS_STATE) {// 区分页面跳转
				String describe = data.getStringExtra("describe");
				String lastOrdersState = data.getStringExtra("ordersState");
				String tempStateTxt;
				// Maps the returned state code to a label: "0" pending, "1" unpaid, "2" completed,
				// and anything else, including null, closed. For example, "2" shows "已成交".
				if ("0".equals(lastOrdersState)) {
					tempStateTxt = "待处理";
				} else if ("1".equals(lastOrdersState)) {
					tempStateTxt = "未付款";
				} else if ("2".equals(lastOrdersState)) {
					tempStateTxt = "已成交";
				} else {
					tempStateTxt = "已关闭";
				}
				tv_state.setText(tempStateTxt);
				tv_describe.setText(describe);
			}
		}
	}

	/**
	 * 监听软键盘搜索按键
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean flag = false;
		// Only the keyboard's search action is handled; it is consumed by returning true, and
		// other actions return false.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			InputMethodManager imm = (InputMethodManager) et_search.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard using the window token of the currently focused view.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Turning focusability off and then back on in touch mode drops focus from the field,
			// while a later tap can still focus it.
			et_search.setFocusable(false);
			et_search.setFocusableInTouchMode(true);
			String putStr = et_search.getText().toString().trim();
			if (IsNetworkUtils.isNetworkAvailable(this)) {
				condition = URLEncoder.encode(putStr);
				isRefresh = true;
				pageNo = 1;
				getAllNotesData();
			} else {
				UiTools.showToastInfo(this, "当前网络不可用");
			}
			flag = true;
		}
		return flag;
	}

	/**
	 * 刷新的数据回调
	 */
	private OnRefreshListener onRefreshListener = new OnRefreshListener() {
		public void toRefresh() {
			Handler h = new Handler();
			// Waits 1000 ms before resetting to page 1 and fetching in refresh mode.
			h.postDelayed(new Runnable() {
				public void run() {
					isRefresh = true;
					pageNo = 1;// 初始化页数参数
					getAllNotesData();
				}
			}, 1000);
		}
	};

	/**
	 * 加载更多数据的回调
	 */
	private OnLoadListener onLoadListener = new OnLoadListener() {
		public void onLoad() {
			// Switches to append mode and asks for the next page; if that fetch fails, h case -1
			// steps pageNo back.
			isRefresh = false;
			pageNo++;
			getAllNotesData();
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler h = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			ArrayList<Orders> cacheList;
			switch (msg.what) {
			case -1:
				// A failed fetch ends the refresh or the load; a failed load gives its page number
				// back, so the next load asks for that page again.
				pgb_notes.setVisibility(View.GONE);
				lv_notes.setVisibility(View.VISIBLE);
				if (isRefresh) {
					lv_notes.onRefreshComplete();
				} else {
					pageNo--;
					lv_notes.onLoadComplete();
				}
				UiTools.showToastInfo(OrdersNotesActivity.this, "获取备注列表信息异常");
				break;
			case 0:
				pgb_notes.setVisibility(View.GONE);
				lv_notes.setVisibility(View.VISIBLE);
				// setResultSize is given the size of this page only, not the total list size, in
				// both refresh and load mode.
				cacheList = (ArrayList<Orders>) msg.obj;// 强制转化为列表模式
				if (isRefresh) {
					orderList.clear();
					orderList.addAll(cacheList);
					lv_notes.setResultSize(cacheList.size());
					lv_notes.onRefreshComplete();// 刷新完毕
					noteAdapter.notifyDataSetChanged();// 通知数据源变更
					// Only a refresh can show the empty state: the divider is removed and a
					// no-notes background is drawn, and a non-empty result clears that background.
					if (orderList.size() == 0) {
						lv_notes.setDivider(null);
						lv_notes.setBackgroundResource(R.drawable.bitmap_nonotes);// 没有备注信息时的显示
					} else {
						lv_notes.setBackground(null);
					}
				} else {
					orderList.addAll(cacheList);
					lv_notes.setResultSize(cacheList.size());// 设置本次返回的记录数
					lv_notes.onLoadComplete();// 加载完毕回调方法
					noteAdapter.notifyDataSetChanged();// 通知数据源变更
				}
				break;
			case 1:
				// Unboxes the Integer code; 0 empties the local list to match the server, -1 shows
				// a toast, and any other code is ignored.
				switch ((int) msg.obj) {
				case -1:
					UiTools.showToastInfo(OrdersNotesActivity.this, "清空订单备注失败");
					break;
				case 0:
					orderList.clear();//清空列表数据
					noteAdapter.notifyDataSetChanged();// 通知数据源变更
					break;
				}
				break;
			case 2:
				switch ((int) msg.obj) {
				case -1:
					UiTools.showToastInfo(OrdersNotesActivity.this, "删除订单备注失败");
					break;
				case 0:
					// Removes the first element equal to selectOrders, the order chosen by the
					// latest long press.
					orderList.remove(selectOrders);
					noteAdapter.notifyDataSetChanged();// 通知数据源变更
					break;
				}
				break;
			}
		};
	};

	/**
	 * 清空单个订单的备注
	 ***/
	private class ClearOrderNotes extends Thread {
		private String ordersId;
		public ClearOrderNotes(String ordersId) {
			this.ordersId = ordersId;
		}

		public void run() {
			super.run();
			try {
					// Unlike the other requests, this call is made without a network check; an
					// exception posts what 2 with code -1.
					Message msg = Message.obtain(h, 2);
					msg.obj = httpClient.clearOrdersDescribe(ordersId);
					h.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				h.sendMessage(Message.obtain(h, 2, -1));
			}
		}
	}
}
