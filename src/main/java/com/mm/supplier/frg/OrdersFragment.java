/*
 * Shows the supplier's orders as a paged, pull-to-refresh list, filtered by a state spinner and a
 * search box, and lets the user delete a completed order or clear all orders. Each network call
 * runs on its own thread, and its result comes back through the handler h, which updates
 * ordersList and the adapter on the main thread. getOrdersData starts a first-page refresh, and
 * onLoadListener asks for the next page. Each request reads the shared filter fields condition and
 * ordersState. Tapping an order opens its detail screen, and the state it returns moves the
 * spinner and reloads the list.
 */
package com.mm.supplier.frg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mm.framework.adapter.OrdersAdapter;
import com.mm.framework.dialog.MyPopDialog;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.entity.Orders;
import com.mm.supplier.listener.RefreshMessageListener;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.MainActivity;
import com.mm.supplier.ui.OrdersDetailActivity;
import com.mm.supplier.utils.CodeTools;
import com.mm.supplier.utils.IsNetworkUtils;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;
import com.mm.supplier.view.RefreshListView;
import com.mm.supplier.view.RefreshListView.OnLoadListener;
import com.mm.supplier.view.RefreshListView.OnRefreshListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的订单列表
 */
public class OrdersFragment extends Fragment implements OnClickListener, OnItemClickListener, OnItemSelectedListener, OnItemLongClickListener,OnEditorActionListener,RefreshMessageListener {

	private ImageView iv_back;
	private TextView tv_title;
	private TextView tv_clear;
	private ProgressBar pgb_orders;
	private RefreshListView lv_orders;
	private Spinner sp_state;
	private ClearEditText et_search;
	private ImageView iv_search;
	private OrdersAdapter ordersAdapter;
	private ArrayList<Orders> ordersList;
	private List<String> stateList;
	/**
	 * The page asked for last, where 1 is the first page. Load-more raises it before a request,
	 * and a failed load-more lowers it again.
	 */
	private int pageNo = 1;
	/**
	 * Trimmed, URL-encoded search text. It stays empty until a search or spinner change sets it,
	 * and onActivityResult empties it again.
	 */
	private String condition = "";
	/**
	 * State code sent with each request: empty for all orders, or "0" to "3" for the other four
	 * spinner entries in their order.
	 */
	private String ordersState = "0";
	private String describe = "";
	private String proUserId;
	/**
	 * True when the next request replaces the list, false when it appends a page. Each
	 * OrdersThread copies it when the thread is made.
	 */
	private boolean isRefresh = true;
	private ArrayAdapter<String> adapter;
	private MeiMeiApplication mApp = MeiMeiApplication.getInstance();
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private String ordersId;
	/**
	 * Order picked for deletion. The handler removes this same object from ordersList when the
	 * server returns 0.
	 */
	private Orders selectOrders;
	private Orders openOrders; //打开详情的订单
	/**
	 * One dialog serves both the delete and the clear prompt. Its OK listener is replaced each
	 * time it is shown, so OK runs the action of the latest prompt.
	 */
	private MyPopDialog dialog;
	private TextView tv_title_dialog;
	private Button btn_cancle;
	private Button btn_ok;
	
	@SuppressLint("HandlerLeak")
	private Handler h = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			// The worker threads post their results here, and the handler runs them on the main
			// thread. Codes: 0 is a loaded page, -1 a load failure (both carry the request's refresh
			// flag in arg1 and page in arg2), 1 a delete result, -2 a delete exception, 2 a clear
			// result, -3 a clear exception.
			boolean isRefresh = msg.arg1 == 1;
			switch (msg.what) {
				case 0:
					pgb_orders.setVisibility(View.GONE);
					lv_orders.setVisibility(View.VISIBLE);
					final List<Orders> cacheList = (List<Orders>)msg.obj;
					if(isRefresh){
						ordersList.clear();
						ordersList.addAll(cacheList);
						lv_orders.setResultSize(cacheList.size());
						lv_orders.onRefreshComplete();
						ordersAdapter.notifyDataSetChanged();
						// A refresh replaces the whole list and shows the empty-orders background
						// when nothing came back. Otherwise the divider is put back, because the
						// empty case removed it.
						if(ordersList.size() == 0) {
							lv_orders.setDivider(null);
							lv_orders.setBackgroundResource(R.drawable.bitmap_noorders);
						}else {
							lv_orders.setBackground(null);
							lv_orders.setDivider(getResources().getDrawable(R.color.line_listview));
							lv_orders.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.line_height_1));
						}
					}else{
						// A load-more appends the new page to the rows already shown.
						ordersList.addAll(cacheList);
						lv_orders.setResultSize(cacheList.size());
						lv_orders.onLoadComplete();
						ordersAdapter.notifyDataSetChanged();
					}
					break;
				case -1:
					// The indicator is completed and a failed load gives its page back.
					pgb_orders.setVisibility(View.GONE);
					lv_orders.setVisibility(View.VISIBLE);
					if(isRefresh){
						lv_orders.onRefreshComplete();
					}else{
						lv_orders.onLoadComplete();
						// Rolls back only when no later load-more has raised pageNo since this
						// request. If page 3 failed and pageNo is still 3, it drops to 2, so the
						// next load-more asks for page 3 again.
						if(pageNo == msg.arg2) {
							pageNo--;
						}
					}
					UiTools.showToastInfo(getActivity(), "加载订单列表信息失败");
					break;
				case 1:
					// The server's reply code: 0 removes the chosen order locally, and any other
					// value is shown as a failure.
					switch ((Integer)msg.obj) {
						case 0:
	                		ordersList.remove(selectOrders);
	                		ordersAdapter.notifyDataSetChanged();
							break;
	                	default:
	                		UiTools.showToastInfo(getActivity(), "删除订单失败");
						break;
					}
					break;
				case -2:
					UiTools.showToastInfo(getActivity(), "删除订单异常");
					break;
				case -3:
					UiTools.showToastInfo(getActivity(), "清空订单异常");
					break;
				case 2:
					switch ((Integer)msg.obj) {
						case 0:
	                		// A successful clear empties the local list without another request.
	                		ordersList.clear();
	                		ordersAdapter.notifyDataSetChanged();
							break;
	                	default:
	                		UiTools.showToastInfo(getActivity(), "清空订单失败");
						break;
					}
					break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		proUserId = mApp.sp.getString("proUserId", "");
		ordersList = new ArrayList<Orders>();
		stateList = new ArrayList<String>();
		// The dialog is built in onCreate, before any view exists, so its controls are looked up
		// and wired once per fragment.
		dialog = new MyPopDialog(getActivity(), R.layout.dialog_delete_goods, 0);
		initDialog();
		initStateData();
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stateList);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
	}
	
	//初始化对话框控件
	private void initDialog() {
		View view = dialog.findViewById(R.id.delete_dialog);
		tv_title_dialog = (TextView) view.findViewById(R.id.tv_title);
		btn_cancle = (Button) view.findViewById(R.id.btn_cancle_delete);
		btn_ok = (Button) view.findViewById(R.id.btn_ok_delete);
		btn_cancle.setOnClickListener(this);
	}

	//添加订单状态
	private void initStateData() {
		// The loop body runs once, so the list holds five entries. Their order matches the state
		// codes that onItemSelected and onActivityResult map to spinner positions.
		for(int i = 0; i < 1; i++){
			stateList.add("全部");
			stateList.add("待处理");
			stateList.add("未付款");
			stateList.add("已成交");
			stateList.add("已关闭");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_orders, container, false);
		initView(view);
		// Registers this fragment so MainActivity can ask for a reload through refreshMessage.
		MainActivity.setRefreshMessageListener(this);
		return view;
	}

	//初始化控件对象
	private void initView(View view) {
		iv_back = (ImageView) view.findViewById(R.id.iv_back);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		lv_orders = (RefreshListView) view.findViewById(R.id.lv_orders);
		pgb_orders = (ProgressBar) view.findViewById(R.id.pgb_orders);
		sp_state = (Spinner) view.findViewById(R.id.sp_state);
		iv_search = (ImageView) view.findViewById(R.id.iv_search);
		tv_clear = (TextView) view.findViewById(R.id.tv_clear);
		et_search = (ClearEditText) view.findViewById(R.id.et_search_orders);
		iv_back.setVisibility(View.GONE);
		tv_title.setText(R.string.my_orders);
		iv_search.setOnClickListener(this);
		et_search.setOnEditorActionListener(this);
		lv_orders.setOnRefreshListener(refreshListener);
		lv_orders.setOnLoadListener(onLoadListener);
		lv_orders.setOnItemClickListener(this);
		// The adapter is built on ordersList, which the handler edits in place before notifying
		// it.
		ordersAdapter = new OrdersAdapter(getActivity(), ordersList);
		lv_orders.setAdapter(ordersAdapter);
		sp_state.setAdapter(adapter);
		sp_state.setOnItemSelectedListener(this);
	}
	
	private OnRefreshListener refreshListener = new OnRefreshListener() {
		@Override
		public void toRefresh() {
			// The reload is posted one second later on a Handler made on the main thread.
			// getOrdersData then requests the first page.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getOrdersData();
				}
			}, 1000);
		}
	};
	
	private OnLoadListener onLoadListener = new OnLoadListener() { 
		@Override
		public void onLoad() {
			isRefresh = false;
			// The page number is raised before the thread starts, because OrdersThread takes
			// pageNo when it is made and reads condition and ordersState when it runs.
			pageNo++;
			new OrdersThread().start();
		}
	};
	
	/**
	 * Fetches one page of orders off the main thread. It posts code 0 with the list, or -1 when
	 * the call throws.
	 */
	private class OrdersThread extends Thread {
		// The page and the refresh flag are taken when the thread is made, so the reply is applied
		// as the request it answers.
		private int pageNo = OrdersFragment.this.pageNo;
		private boolean isRefresh = OrdersFragment.this.isRefresh;

		public void run() {
			try {
				// condition, ordersState and describe are read at request time, so changes made while
				// the request is in flight affect what is fetched.
				List<Orders> cacheList = httpClient.getOrdersAll(proUserId, condition, ordersState, pageNo, describe);
				// arg1 carries the refresh flag as 1 or 0 and arg2 the page. The handler uses them
				// to choose between replacing and appending, and to decide whether to roll pageNo
				// back.
				Message msg = Message.obtain(h, 0, isRefresh ? 1 : 0, pageNo);
				msg.obj = cacheList;
				h.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				h.sendMessage(Message.obtain(h, -1, isRefresh ? 1 : 0, pageNo));
			}
		}
	}
	
	//获取订单数据
	private void getOrdersData() {
		isRefresh = true;
		pageNo = 1;
		new OrdersThread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_search:
				// The search text is trimmed and URL-encoded with the platform's default charset
				// before it is stored.
				condition = URLEncoder.encode(et_search.getText().toString().trim());
				getOrdersData();
				break;
			case R.id.tv_clear:
				dialog.show();
				tv_title_dialog.setText(R.string.clear_allorders);
				btn_ok.setText(R.string.ok);
				// The OK listener is set on each show, because the long-press prompt puts its own
				// delete action on the same button.
				btn_ok.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clearOrders();
						dialog.dismiss();
					}
				});
				break;
			case R.id.btn_cancle_delete:
				dialog.dismiss();
				break;
		}
	}
	
	// 清空订单
	protected void clearOrders() {
		// Clearing runs off the main thread. The server's reply code comes back as message 2, and
		// an exception as message -3.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Message msg = Message.obtain(h,2);
					msg.obj = httpClient.delProOrdersAll();
					h.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					h.sendEmptyMessage(-3);
				}
			}
		}).start();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Positions count the list's header as 0, so the first order is at position 1 and maps to
		// index 0.
		Orders currentOrder = ordersList.get(position - 1);
		openOrders = currentOrder;
		Intent it = new Intent(getActivity(), OrdersDetailActivity.class);
		it.putExtra("orders", currentOrder);
		it.putExtra("flag", "OrdersFragment");
		// The detail screen is started for a result so that onActivityResult can pick up the
		// order's new state and total price.
		startActivityForResult(it, CodeTools.ORDERS_STATE);
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result whose request and result codes both equal ORDERS_STATE, and that carries
		// data, is handled.
		if(requestCode == CodeTools.ORDERS_STATE && resultCode == CodeTools.ORDERS_STATE && data != null) {
			String lastOrdersState = data.getStringExtra("ordersState");
			String totalPrice = data.getStringExtra("totalPrice");
			int index;
			// The returned state becomes the filter and selects the spinner entry one place later,
			// because entry 0 is the all-orders entry. For example, state "2" gives ordersState
			// "2" and index 3. Any other value selects all orders with an empty state.
			if("0".equals(lastOrdersState)) {
				ordersState = "0";
				index = 1;
			}else if("1".equals(lastOrdersState)) {
				ordersState = "1";
				index = 2;
			}else if("2".equals(lastOrdersState)) {
				ordersState = "2";
				index = 3;
			}else if("3".equals(lastOrdersState)) {
				ordersState = "3";
				index = 4;
			}else {
				ordersState = "";
				index = 0;
			}
			// Without a network the list is not reloaded, but the spinner still moves to the
			// returned state.
			if(IsNetworkUtils.isNetworkAvailable(getActivity())) {
				pageNo = 1; //页码修改为1
				condition = "";//清空条件
				getOrdersData();
			}else {
				UiTools.showToastInfo(getActivity(), "当前网络不可用");
			}
			sp_state.setSelection(index);
			//获取子项总数量
			int count = lv_orders.getChildCount();
			//从1开始，跳过头部view
			for(int i = 1;i < count - 1;i++) {
				//获取单个订单项的线性布局
				LinearLayout ll_orders = (LinearLayout) lv_orders.getChildAt(i);
				//从订单的线性布局中拿到价格文本框对象
				TextView tv_price = (TextView) ll_orders.findViewById(R.id.tv_price);
				//只给打开详情的那个订单设置文本框的内容
				if(lv_orders.getItemAtPosition(lv_orders.getFirstVisiblePosition() + i) == openOrders) {
					// The match is by object identity with openOrders. Only the visible row
					// showing the very order that was opened gets the returned total.
					tv_price.setText(totalPrice);
				}
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		//根据下拉框内容决定订单状态
		String state = stateList.get(position);
		if("全部".equals(state)) {
			ordersState = "";
		}else if("待处理".equals(state)) {
			ordersState = "0";
		}else if("未付款".equals(state)) {
			ordersState = "1";
		}else if("已成交".equals(state)) {
			ordersState = "2";
		}else {
			ordersState = "3";
		}
		//设置清除按钮的状态
		set_delete();
		pageNo = 1; //页码修改为1
		isRefresh = true;
		// A state change keeps the current search text, encodes it again, and reloads from the
		// first page.
		condition = URLEncoder.encode(et_search.getText().toString().trim());
		getOrdersData();
	}

	//设置清除按钮的状态
	private void set_delete() {
		//如果订单状态为已成交
		if("2".equals(ordersState)) {
			tv_clear.setVisibility(View.VISIBLE);
			tv_clear.setOnClickListener(this);
			//订单列表长按监听
			lv_orders.setOnItemLongClickListener(this);
		}else {
			// Hiding the clear button leaves any long-press listener in place; onItemLongClick
			// checks the state again itself.
			tv_clear.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		//如果订单状态为已成交，才有删除操作
		if("2".equals(ordersState)) {
			dialog.show();
			tv_title_dialog.setText(R.string.ask_delorder);
			btn_ok.setText(R.string.ok);
			btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is captured when the prompt is shown and used on confirm, with the
					// same one-row header offset as onItemClick.
					if(ordersList != null) {
						selectOrders = ordersList.get(position - 1);
						ordersId = selectOrders.getOrdersId();
						delOrder();
					}
					dialog.dismiss();
				}
			});
		}
		return true;
	}

	//删除订单
	protected void delOrder() {
		// Deleting runs off the main thread. The server's reply code comes back as message 1, and
		// an exception as message -2.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Message msg = Message.obtain(h,1);
					// ordersId is read from the field when the thread runs, so it holds the order
					// chosen at the last confirmed prompt.
					msg.obj = httpClient.delProOrders(ordersId);
					h.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					h.sendEmptyMessage(-2);
				}
			}
		}).start();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean isHandled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			InputMethodManager imm = (InputMethodManager) et_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is closed and the box loses focus, but it stays focusable by touch so
			// the user can tap it again.
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			et_search.setFocusable(false);
			et_search.setFocusableInTouchMode(true);
			if(IsNetworkUtils.isNetworkAvailable(getActivity())){
				condition = URLEncoder.encode(et_search.getText().toString().trim());
				getOrdersData();
			}else{
				UiTools.showToastInfo(getActivity(), "当前网络不可用");
			}
			// Any other editor action returns false and is left to the default handling.
			isHandled = true;
		}
		return isHandled;
	}

	@Override
	public void refreshMessage() {
		// A reload asked for by MainActivity goes back to the first page with the current filters.
		getOrdersData();
	}
	
}
