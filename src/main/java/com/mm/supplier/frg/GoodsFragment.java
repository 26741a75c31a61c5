/*
 * Shows a paged, sortable list of goods that can be filtered by search text and by a classify or
 * brand picked in a popup, and links to an add-goods screen and a recycle bin. Each network call
 * runs on a new background thread and reports back to one handler by message code: 0 or -1 for the
 * goods list, 10 for the classify and brand lists, 20 for the shop-info check. Fragment fields
 * hold the current filter (classifyId, brandId, condition), sort (sortType, lifting) and paging
 * (pageNo, isRefresh). requestData reloads page 1 and replaces the list, while the load-more
 * listener advances pageNo and appends. initView and initDialog find every view that setListener
 * then wires, so they must run first.
 */
package com.mm.supplier.frg;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mm.framework.adapter.BrandAdapter;
import com.mm.framework.adapter.ClassifyAdapter;
import com.mm.framework.adapter.GoodsAdapter;
import com.mm.supplier.R;
import com.mm.supplier.dto.GoodsBrandDto;
import com.mm.supplier.dto.GoodsClassifyDto;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.GoodsAddActivity;
import com.mm.supplier.ui.GoodsRecycleBinActivity;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;
import com.mm.supplier.view.MyPopDialog;
import com.mm.supplier.view.RefreshListView;
import com.mm.supplier.view.RefreshListView.OnLoadListener;
import com.mm.supplier.view.RefreshListView.OnRefreshListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品fragment
 */
public class GoodsFragment extends Fragment implements OnClickListener, OnEditorActionListener {

	/**
	 * Popup with a classify tab and a brand tab; lv_clasBrandList shows whichever adapter the
	 * active tab set.
	 */
	private MyPopDialog dialog_search;
	private ListView lv_clasBrandList;
	private ImageButton ib_search;
	private RefreshListView listView;
	private CheckBox cb_sale;
	private CheckBox cb_stock;
	private CheckBox cb_time;

	private TextView tv_classifyPiece;
	private TextView tv_brandPiece;
	private TextView tv_classify;
	private TextView tv_brand;
	private TextView tv_recycleBin;

	private ImageView iv_time;
	private ImageView iv_stock;
	private ImageView iv_sale;
	private ImageView iv_addgoods;
	private ClearEditText et_search;

	private MyHandler myHandler;

	private View view;

	/**
	 * The GoodsAdapter is built on this list, so it is changed in place with clear and addAll
	 * instead of being replaced.
	 */
	private List<GoodsDto> goodsList = null;
	/**
	 * Filled by GoodsClasBrandThread through the client call, and shared with classifyAdapter and
	 * brandAdapter.
	 */
	private List<GoodsClassifyDto> classifyList = null;
	private List<GoodsBrandDto> brandList = null;
	private GoodsAdapter adapter;
	private ClassifyAdapter classifyAdapter;
	private BrandAdapter brandAdapter;

	/** 选择框标记 */
	private boolean isCheck = false;
	/** 刷新标记 */
	private boolean isRefresh = true;
	/** 当前请求的页数 */
	private int pageNo = 1;
	/** 查询条件 */
	private String condition = "";
	/** 选择类型标识 1分类 2品牌 */
	private int selectState = 1;

	/** 商品分类ID */
	private String classifyId = "";
	/** 商品品牌ID */
	private String brandId = "";
	/** 按条件排序号 1上架 2销量 3库存 */
	private int sortType = 1;
	/** 排序方向 */
	private int lifting = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because initView, initDialog and the handler's toasts look things up
		// through it later.
		view = inflater.inflate(R.layout.frg_goods, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: setListener attaches to views that initView and initDialog have just
		// found.
		initView();
		initDialog();
		setListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page 1 is reloaded each time the fragment resumes, for example after returning from the
		// add or recycle bin screen.
		requestData();
		new GoodsClasBrandThread().start();
		// Resets the dialog to the classify tab and its adapter; message 10 only refreshes the
		// adapters.
		lv_clasBrandList.setAdapter(classifyAdapter);
		changeItemBg(1);
	}

	/**
	 * 实例化控件
	 */
	private void initView() {
		ib_search = (ImageButton) view.findViewById(R.id.ib_search);
		tv_classifyPiece = (TextView) view.findViewById(R.id.tv_classifyPiece);
		tv_brandPiece = (TextView) view.findViewById(R.id.tv_brandPiece);
		iv_addgoods = (ImageView) view.findViewById(R.id.iv_addgoods);
		iv_sale = (ImageView) view.findViewById(R.id.iv_sale);
		iv_time = (ImageView) view.findViewById(R.id.iv_time);
		iv_stock = (ImageView) view.findViewById(R.id.iv_stock);
		tv_recycleBin = (TextView) view.findViewById(R.id.tv_recycleBin);

		cb_time = (CheckBox) view.findViewById(R.id.cb_time);
		cb_sale = (CheckBox) view.findViewById(R.id.cb_sale);
		cb_stock = (CheckBox) view.findViewById(R.id.cb_stock);
		listView = (RefreshListView) view.findViewById(R.id.lv_goodsList);
		et_search = (ClearEditText) view.findViewById(R.id.et_search);

		// The no-argument Handler binds to the looper of the thread creating it, here the UI
		// thread, so worker-thread results are handled on the UI thread.
		myHandler = new MyHandler();
		// 初始化商品列表
		goodsList = new ArrayList<GoodsDto>();
		adapter = new GoodsAdapter(getActivity(), goodsList);
		listView.setAdapter(adapter);
	}

	/**
	 * 实例化弹出框
	 */
	private void initDialog() {
		// Created once; its tab views and list are found through the dialog rather than through
		// the fragment view.
		dialog_search = new MyPopDialog(view.getContext(), R.layout.dialog_classify_brand, LayoutParams.WRAP_CONTENT);
		tv_classify = (TextView) dialog_search.findViewById(R.id.tv_classify);
		tv_brand = (TextView) dialog_search.findViewById(R.id.tv_brand);
		lv_clasBrandList = (ListView) dialog_search.findViewById(R.id.lv_clasBrandList);
		// 在商品分类名称列表中填充分类列表数据
		classifyList = new ArrayList<GoodsClassifyDto>();
		brandList = new ArrayList<GoodsBrandDto>();
		classifyAdapter = new ClassifyAdapter(view.getContext(), classifyList);
		brandAdapter = new BrandAdapter(view.getContext(), brandList);
	}

	/**
	 * 事件监听
	 */
	private void setListener() {
		et_search.setOnEditorActionListener(this);
		ib_search.setOnClickListener(this);
		tv_classifyPiece.setOnClickListener(this);
		tv_brandPiece.setOnClickListener(this);
		iv_addgoods.setOnClickListener(this);
		tv_recycleBin.setOnClickListener(this);
		cb_time.setOnClickListener(this);
		cb_sale.setOnClickListener(this);
		cb_stock.setOnClickListener(this);

		// All three sort boxes start unchecked because isCheck is false at this point.
		cb_sale.setChecked(isCheck);
		cb_time.setChecked(isCheck);
		cb_stock.setChecked(isCheck);

		// 上拉刷新
		listView.setOnLoadListener(new OnLoadListener() {
			public void onLoad() {
				// The flag and page must be set before the thread is built, because
				// GoodsListThread copies both at construction; pageNo goes from 1 to 2 on the
				// first load.
				isRefresh = false;
				pageNo = pageNo + 1;
				new GoodsListThread(condition, sortType, lifting, pageNo).start();
				Log.e("dev", "上拉刷新");
			}
		});
		// 下拉刷新
		listView.setOnRefreshListener(new OnRefreshListener() {
			public void toRefresh() {
				// Re-reads the search box, so a pull-down uses the current text even if the search
				// key was never pressed.
				condition = URLEncoder.encode(et_search.getText().toString().trim());
				requestData();
			}
		});
		tv_classify.setOnClickListener(this);
		tv_brand.setOnClickListener(this);
		lv_clasBrandList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// 获取点击的类型ID
				if (selectState == 1) {
					GoodsClassifyDto dto = classifyList.get(position);
					classifyId = dto.getClassifyId();
					tv_classifyPiece.setText(dto.getClassifyName());
					tv_classifyPiece.setVisibility(View.VISIBLE);
				} else {
					GoodsBrandDto dto = brandList.get(position);
					brandId = dto.getBrandId();
					tv_brandPiece.setText(dto.getBrandName());
					tv_brandPiece.setVisibility(View.VISIBLE);
				}
				// The other filter id is left as it is, so a classify and a brand can be combined
				// in one query.
				dialog_search.dismiss();
				requestData();
			}
		});
	}

	/**
	 * 重置刷新标记，页数，请求商品列表
	 */
	private void requestData() {
		// Set before the thread is constructed, since the thread copies isRefresh when it is
		// created.
		isRefresh = true;
		pageNo = 1;
		new GoodsListThread(condition, sortType, lifting, pageNo).start();
		Log.e("dev", "下拉刷新");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ib_search:
			// The dialog opens on whichever tab was last active.
			dialog_search.show();
			break;
		case R.id.tv_classify:
			lv_clasBrandList.setAdapter(classifyAdapter);
			classifyAdapter.notifyDataSetChanged();
			changeItemBg(1);
			break;
		case R.id.tv_brand:
			lv_clasBrandList.setAdapter(brandAdapter);
			classifyAdapter.notifyDataSetChanged();
			changeItemBg(2);
			break;
		case R.id.tv_recycleBin:
			Intent intentDelete = new Intent(getActivity(), GoodsRecycleBinActivity.class);
			startActivity(intentDelete);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		// The server is first asked whether the shop info is complete; the answer comes back as
		// message 20, which opens GoodsAddActivity or shows a toast.
		case R.id.iv_addgoods:
			// 判断用户信息是否完善
			new userInfoIsOverThread().start();

			break;
		case R.id.tv_classifyPiece:
			// Cleared before requestData so that, when the thread runs, it no longer sends this
			// filter.
			classifyId = "";
			requestData();
			tv_classifyPiece.setVisibility(View.GONE);
			break;
		case R.id.tv_brandPiece:
			brandId = "";
			requestData();
			tv_brandPiece.setVisibility(View.GONE);
			break;
		case R.id.cb_sale:
			// Set before setCheckBox, which ends in requestData and copies sortType into the
			// request.
			sortType = 2;
			setCheckBox(cb_sale, cb_stock, cb_time, iv_sale, iv_stock, iv_time);
			break;
		case R.id.cb_time:
			sortType = 1;
			setCheckBox(cb_time, cb_sale, cb_stock, iv_time, iv_sale, iv_stock);
			break;
		case R.id.cb_stock:
			sortType = 3;
			setCheckBox(cb_stock, cb_sale, cb_time, iv_stock, iv_sale, iv_time);
			break;
		default:
			break;
		}
	}

	/**
	 * 改变分类/品牌选项的背景颜色
	 * 
	 * @param num
	 */
	private void changeItemBg(int num) {
		// Recorded so that the list item click knows which tab is showing.
		selectState = num;
		if (num == 1) {
			tv_classify.setBackgroundResource(R.color.item_bg_press);
			tv_brand.setBackgroundResource(R.color.item_bg2);
		} else {
			tv_brand.setBackgroundResource(R.color.item_bg_press);
			tv_classify.setBackgroundResource(R.color.item_bg2);
		}
	}

	/**
	 * 设置复选框里面的内容
	 * 
	 * @param currentCb
	 * @param otherCb
	 * @param anotherCb
	 * @param iv_current
	 * @param iv_other
	 * @param iv_another
	 */
	private void setCheckBox(CheckBox currentCb, CheckBox otherCb, CheckBox anotherCb, ImageView iv_current,
			ImageView iv_other, ImageView iv_another) {

		// A CheckBox toggles itself before onClick runs, so this reads the state after the tap. A
		// first tap on an unchecked box makes it checked, so lifting becomes 0 with the down
		// arrow; a second tap unchecks it, so lifting becomes 1 with the up arrow.
		if (currentCb.isChecked()) {
			isCheck = true;
			lifting = 0;
			iv_current.setImageResource(R.drawable.goods_sort_down);
		} else {
			isCheck = false;
			lifting = 1;
			iv_current.setImageResource(R.drawable.goods_sort_up);
		}
		// 处理第一个
		currentCb.setChecked(isCheck);
		// 处理第二个
		otherCb.setChecked(false);
		// 处理第三个
		anotherCb.setChecked(false);
		// 设置字体颜色---蓝色
		currentCb.setTextColor(getResources().getColor(R.color.blue));
		otherCb.setTextColor(getResources().getColor(R.color.black_color));
		anotherCb.setTextColor(getResources().getColor(R.color.black_color));
		// 设置图片
		iv_other.setImageResource(R.drawable.goods_sort_down_def);
		iv_another.setImageResource(R.drawable.goods_sort_down_def);

		// Reloads page 1 with the new sortType and lifting.
		requestData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 搜索键监听
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Any other editor action returns false, so the default handling still runs.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			InputMethodManager imm = (InputMethodManager) et_search.getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden through the window token of the view that currently has
			// focus.
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// Together these two calls take focus off the search box while still letting a later
			// touch focus it again.
			et_search.setFocusable(false);
			et_search.setFocusableInTouchMode(true);

			// 为了条件查询
			condition = URLEncoder.encode(et_search.getText().toString().trim());
			requestData();
			handled = true;
		}
		return handled;
	}

	class GoodsClasBrandThread extends Thread {
		public void run() {
			super.run();
			try {
				int msgCode = HttpMeiMeiClient.getInstance().getGoodsClasBrandList(classifyList, brandList);
				// The adapters were built on these same two lists, so the handler only needs to
				// notify. No message is sent for a nonzero code.
				if (msgCode == 0) {
					myHandler.sendEmptyMessage(10);
				}
			} catch (Exception e) {
				// On an exception no message is sent.
				e.printStackTrace();
			}
		}
	}

	class GoodsListThread extends Thread {
		private String condition;
		private int sortType, lifting, pageNo;
		/**
		 * Copied from the fragment when the thread object is built, not when run() executes.
		 */
		private boolean isRefresh = GoodsFragment.this.isRefresh;

		/**
		 * condition, sortType, lifting, pageNo and isRefresh are copied here, but classifyId and
		 * brandId are read from the fragment fields when run() executes.
		 */
		public GoodsListThread(String condition, int sortType, int lifting, int pageNo) {
			this.condition = condition;
			this.sortType = sortType;
			this.lifting = lifting;
			this.pageNo = pageNo;
		}

		public void run() {
			super.run();
			// Message 0 carries this request's own list, and both 0 and the failure -1 carry its
			// refresh flag (arg1) and page (arg2). On an exception the shown list keeps its contents.
			List<GoodsDto> tempList = new ArrayList<GoodsDto>();
			try {
				tempList = HttpMeiMeiClient.getInstance().getGoodsList(classifyId, brandId, condition, sortType,
						lifting, pageNo, 0);
				myHandler.obtainMessage(0, isRefresh ? 1 : 0, pageNo, tempList).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				myHandler.obtainMessage(-1, isRefresh ? 1 : 0, pageNo).sendToTarget();
			}
		}
	}

	class MyHandler extends Handler {
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// arg1 is decoded back into the refresh flag of the request; this local hides the
			// fragment field.
			boolean isRefresh = msg.arg1 == 1;
			switch (msg.what) {
			case 0:// 商品列表
				// isRefresh is the flag this reply's request was made with: true from requestData
				// replaces the list, false from onLoad appends a page.
				List<GoodsDto> tempList = (List<GoodsDto>) msg.obj;
				if (isRefresh) {
					goodsList.clear();
					goodsList.addAll(tempList);
					// Receives the size of this reply's page, not of the whole list.
					listView.setResultSize(tempList.size());
					// 执行完刷新时，提示条恢复到原始状态
					listView.onRefreshComplete();
					// 刷新
					adapter.notifyDataSetChanged();
					// 判断是否展示缺省图
					if (goodsList.size() == 0) {
						// The placeholder image is only set or cleared on a refresh; appending a
						// page leaves the background unchanged.
						listView.setBackgroundResource(R.drawable.bitmap_nogoods);
					} else {
						listView.setBackground(null);
					}
				} else {
					goodsList.addAll(tempList);
					listView.setResultSize(tempList.size());
					// 加载完成标记
					listView.onLoadComplete();
					// 刷新
					adapter.notifyDataSetChanged();
				}
				break;
			case -1:// 商品列表加载失败
				// The indicator is completed and a failed load gives its page back.
				if (isRefresh) {
					listView.onRefreshComplete();
				} else {
					listView.onLoadComplete();
					// The page is only given back if no other request has changed pageNo in the
					// meantime. If loading page 3 fails while pageNo is still 3, it drops to 2 and
					// the next load asks for 3 again. If a refresh has already reset pageNo to 1,
					// then 1 is not 3 and pageNo is left unchanged.
					if (pageNo == msg.arg2) {
						pageNo--;
					}
				}
				// The same toast is shown for a failed refresh and a failed load.
				UiTools.showToastInfo(view.getContext(), "加载商品列表失败");
				break;
			case 10:// 设置商品分类名称
				brandAdapter.notifyDataSetChanged();
				classifyAdapter.notifyDataSetChanged();
				break;
			case 20:// 判断用户信息是否完善
				// msg.obj holds the boolean that userInfoIsOverThread boxed.
				boolean bool = (Boolean) msg.obj;
				if (bool) {
					Intent intent = new Intent(getActivity(), GoodsAddActivity.class);
					startActivity(intent);
				} else {
					UiTools.showToastInfo(view.getContext(), "请先完善店铺信息");
				}
				break;

			default:
				break;
			}
		}
	}

	class userInfoIsOverThread extends Thread {
		public void run() {
			super.run();
			try {
				// If this call throws, no message 20 is sent and the tap shows no result.
				boolean bool = HttpMeiMeiClient.getInstance().userInfoIsOver();
				Message msg = new Message();
				msg.what = 20;
				msg.obj = bool;
				myHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
