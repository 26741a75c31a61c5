/*
 * Lists goods on a pull-to-refresh screen, fetching pages on background threads that pass results
 * to MyHandler, which updates goodsList and pageNo on the main thread. A long press opens a popup
 * whose delete and restore buttons are rebound to the pressed item. Tapping the clear text opens a
 * bottom dialog that deletes all goods. Delete, restore and clear change the list at once and call
 * the server on a thread. A nonzero result or an exception makes the handler show a toast and
 * reload from page one.
 */
package com.mm.supplier.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.framework.adapter.DeleteGoodsAdapter;
import com.mm.framework.dialog.MyDialog;
import com.mm.framework.dialog.MyPopDialog;
import com.mm.supplier.R;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.RefreshListView;

import java.util.ArrayList;
import java.util.List;

/** 描述:删除商品到商品回收站界面 */
public class GoodsRecycleBinActivity  extends BaseActivity implements
View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * btn_cancle first holds the popup's cancel button and is then reassigned to the bottom
	 * dialog's cancel button in initDialog; the popup keeps its listener because that listener was
	 * set before the reassignment.
	 */
	private Button btn_cancle, btn_delete,btn_recover;
	private Button btn_clearall;
	private RefreshListView listView;
	private ImageView iv_back;
	private TextView tv_title, tv_clear_goods;
	private List<GoodsDto> goodsList = null;
	private DeleteGoodsAdapter goodsAdapter;
	private MyPopDialog myPopDialog;
	private MyDialog clearDialog;
	/**
	 * sortType and lifting go unchanged into every getGoodsList call; nothing in this class alters
	 * them.
	 */
	private int sortType = 1;
	private int lifting = 0;
	/**
	 * The last page asked for: raised by load more, reset to 1 by requestData, and lowered again
	 * by MyHandler when that page fails.
	 */
	private int pageNo = 1;
	private MyHandler myHandler;

	private final int state_0 = 0;// 恢复为0
	private final int state_1 = 1;
	private final int state_2 = 2;// 彻底删除为2

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_goods_delete);
		// init must run before requestData because the thread posts to myHandler and fills
		// goodsList. initDialog must run before any long press or clear tap, since those use its
		// buttons.
		init();
		setListener();
		initDialog();
		requestData();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title.setText(R.string.delete_goodslist);
		listView = (RefreshListView) findViewById(R.id.lv_goodsRecycleList);
		iv_back.setOnClickListener(this);
		tv_clear_goods=(TextView) findViewById(R.id.tv_clear_goods);
		tv_clear_goods.setOnClickListener(this);

		goodsList = new ArrayList<GoodsDto>();
		goodsAdapter = new DeleteGoodsAdapter(this, goodsList);
		listView.setAdapter(goodsAdapter);
		listView.setOnItemLongClickListener(this);
		myHandler = new MyHandler();
	}

	private void setListener() {
		listView.setOnLoadListener(new RefreshListView.OnLoadListener() {
			@Override
			public void onLoad() {
				// pageNo is raised before the thread is built so the thread copies the new page.
				// For example, after page 1 a load asks for page 2, and if page 2 fails pageNo
				// goes back to 1.
				pageNo += 1;
				new GoodsListThread("", sortType, lifting, pageNo).start();
				Log.e("lhz", "上拉刷新");
			}
		}); 
		listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void toRefresh() {
				requestData();
			}
		});
	}

	private void requestData() {
		// Starts again from the first page, whose reply replaces the list.
		pageNo = 1;
		new GoodsListThread("", sortType, lifting, pageNo).start();
		Log.e("lhz", "下拉刷新");
	}

	protected void initDialog() {
		myPopDialog = new MyPopDialog(this, R.layout.dialog_recover_goods, 0);
		View popView = myPopDialog.findViewById(R.id.recover_dialog);
		btn_cancle = (Button) popView.findViewById(R.id.btn_cancle_goods);
		btn_delete = (Button) popView.findViewById(R.id.btn_delete_goods);
		btn_recover=(Button) popView.findViewById(R.id.btn_recover);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myPopDialog.dismiss();
			}
		});

		View dialogView = getLayoutInflater().inflate(
				R.layout.dialog_bottom, null);
		clearDialog=new MyDialog(this, dialogView);
		btn_clearall=(Button) dialogView.findViewById(R.id.btn01);
		// The middle button is hidden so this dialog offers only clear and cancel.
		View view=dialogView.findViewById(R.id.btn02);
		view.setVisibility(View.GONE);
		btn_cancle=(Button) dialogView.findViewById(R.id.btn03);
		
		btn_clearall.setText(R.string.clear_allgoods);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDialog.dismiss();
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;

		case R.id.tv_clear_goods://清空执行
			// The listener is replaced on every tap of the clear text; it sends state_2 to the
			// server for all goods at once.
			btn_clearall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new RestoreAllGoodsThread(state_2).start();
					// The local list is emptied immediately; a failed restoreAllGoods reloads it.
					goodsList.clear();
					goodsAdapter.notifyDataSetChanged();
					clearDialog.dismiss();
				}
			});
			clearDialog.show();
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// Both popup listeners are replaced on every long press, so they always act on the item
		// captured here, the row pressed last.
		final GoodsDto item = (GoodsDto) listView.getItemAtPosition(position);
		btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RestoreGoodsThread(item.getGoodsId(), state_2).start();
				// The row is removed locally at once; a failed server call reloads the list.
				goodsList.remove(item);
				goodsAdapter.notifyDataSetChanged();
				myPopDialog.dismiss();
			}
		});
		
		btn_recover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restoring passes state_0 and, like delete, removes the row locally before the
				// server replies.
				new RestoreGoodsThread(item.getGoodsId(), state_0).start();
				goodsList.remove(item);
				goodsAdapter.notifyDataSetChanged();
				myPopDialog.dismiss();
			}
		});
		myPopDialog.show();
		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}


	/**
	 * The arguments are copied when the thread is built, so later changes to the activity's pageNo
	 * do not change the page this thread requests.
	 */
	class GoodsListThread extends Thread {
		private String condition;
		private int sortType, lifting;
		private int pageNo;

		public GoodsListThread(String condition, int sortType, int lifting,
				int pageNo) {
			this.condition = condition;
			this.sortType = sortType;
			this.lifting = lifting;
			this.pageNo = pageNo;
		}

		@Override
		public void run() {
			super.run();
			// Message 0 carries the fetched page and its pageNo to MyHandler, since a pull-down
			// and a load more can be in flight at once. If the request throws, -1 carries the
			// pageNo and goodsList stays as it was.
			try {
				myHandler.obtainMessage(0, pageNo, 0, HttpMeiMeiClient.getInstance().getGoodsList(null,
						null, condition, sortType, lifting, pageNo, 1)).sendToTarget();
			} catch (Exception e) {
				myHandler.obtainMessage(-1, pageNo, 0).sendToTarget();
				e.printStackTrace();
			}
		}
	}

	class MyHandler extends Handler {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Page 1 replaces the list (pull-down); a later page is appended (load more),
				// unless a pull-down has started again from page 1 since it was asked for.
				List<GoodsDto> tempList = (List<GoodsDto>) msg.obj;
				// A reply for page 1 replaces the whole list, and setResultSize receives the count
				// that came back. An empty result shows the empty-bin drawable as the list
				// background; otherwise the background is cleared.
				if (msg.arg1 == 1) {
					pageNo = 1;
					goodsList.clear();
					goodsList.addAll(tempList);
					listView.setResultSize(tempList.size());
					listView.onRefreshComplete();
					goodsAdapter.notifyDataSetChanged();
					if (goodsList.size() == 0) {
						listView.setBackgroundResource(R.drawable.bitmap_nodelgoods);
					} else {
						listView.setBackground(null);
					}
				} else {
					// For example, load more asks for page 2 and then a pull-down resets pageNo to
					// 1. The page 2 reply then has arg1 2, which differs from pageNo, so it is
					// dropped, but the load indicator still completes.
					if (msg.arg1 == pageNo) {
						goodsList.addAll(tempList);
						listView.setResultSize(tempList.size());
					}
					listView.onLoadComplete();
					goodsAdapter.notifyDataSetChanged();
				}
				break;
			case -1:
				// The indicator completes; a page that failed is asked for again by the next load.
				if (msg.arg1 == 1) {
					listView.onRefreshComplete();
				} else {
					// pageNo is lowered only if it still equals the failed page, so a late failure
					// cannot move pageNo after a pull-down has reset it.
					if (msg.arg1 == pageNo) {
						pageNo -= 1;
					}
					listView.onLoadComplete();
				}
				break;
			case 1:
				// A delete, restore or clear failed: the list is loaded again to match the server.
				UiTools.showToastInfo(GoodsRecycleBinActivity.this, "操作失败");
				// requestData resets pageNo to 1, so the reload replaces the list instead of
				// appending to it.
				requestData();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Runs the clear on a background thread. A zero result posts nothing, so the list emptied by
	 * the clear stays. A nonzero result or an exception posts message 1.
	 */
	class RestoreAllGoodsThread extends Thread {
		private int goodsState;

		public RestoreAllGoodsThread(int goodsState) {
			this.goodsState = goodsState;
		}

		@Override
		public void run() {
			super.run();
			try {
				if (HttpMeiMeiClient.getInstance().restoreAllGoods(
						goodsState) != 0)
					myHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				myHandler.sendEmptyMessage(1);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a single goodsId with the given state. As with the clear, only a nonzero result or an
	 * exception posts message 1, which brings back the row removed locally.
	 */
	class RestoreGoodsThread extends Thread {
		private String goodsId;
		private int goodsState;

		public RestoreGoodsThread(String goodsId, int goodsState) {
			this.goodsId = goodsId;
			this.goodsState = goodsState;
		}

		@Override
		public void run() {
			super.run();
			try {
				if (HttpMeiMeiClient.getInstance().restoreGoods(goodsId, goodsState) != 0)
					myHandler.sendEmptyMessage(1);
			} catch (Exception e) {
				myHandler.sendEmptyMessage(1);
				e.printStackTrace();
			}
		}
	}

}
