/*
 * Opens OrdersDetailActivity on orders fetched from an OwnStub back end. It checks what the screen
 * shows and what its note, state and price dialogs send. It also checks how the screen recovers
 * when the back end refuses a change or cannot be reached, and the result it returns on back.
 * order() finds an order by number through the client, and open() passes it in with the flag extra
 * and waits until the total is filled. Expected values are re-read from the back end through the
 * same client, and some steps stop or replace the stub to change its answers.
 */
package com.mm.supplier.orders;

import static com.mm.supplier.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.supplier.R;
import com.mm.supplier.entity.Goods;
import com.mm.supplier.entity.Orders;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.OrdersDetailActivity;
import com.mm.supplier.view.RefreshListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The order detail screen: head, lines and total, note, state, a line's VIP price, the back button. */
@RunWith(RobolectricTestRunner.class)
public class OrdersDetailTest {
	private OwnStub stub;
	private HttpMeiMeiClient client;

	@Before
	public void setUp() throws Exception {
		stub = new OwnStub();
		client = HttpMeiMeiClient.getInstance();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	/**
	 * Searches the list fetched with 1 and then the one fetched with 2 as the fourth argument; an
	 * order in neither fails the test with its number.
	 */
	private Orders order(String no) throws Exception {
		for (Orders o : client.getOrdersAll("u1", "", "", 1, ""))
			if (o.getOrdersNo().equals(no))
				return o;
		for (Orders o : client.getOrdersAll("u1", "", "", 2, ""))
			if (o.getOrdersNo().equals(no))
				return o;
		throw new AssertionError(no);
	}

	private OrdersDetailActivity open(String no) throws Exception {
		Intent it = new Intent().putExtra("orders", order(no)).putExtra("flag", "OrdersFragment");
		final OrdersDetailActivity a = Robolectric.buildActivity(OrdersDetailActivity.class, it).setup().get();
		// The total stays empty until the order lines arrive, so a non-empty total means the list
		// can be read.
		waitFor(() -> text(a, R.id.tv_total).length() > 0);
		return a;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The list row of the order's line i (the list's row 0 is the pull-to-refresh header). */
	private static View row(OrdersDetailActivity a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.lv_detail_orders);
		return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
	}

	private static String money(double d) {
		return "￥" + String.format("%.2f", d);
	}

	@Test
	public void showsHeadLinesTotalAndHandsNoteBack() throws Exception {
		OrdersDetailActivity a = open("DD20240402002");
		assertEquals("订单详情", text(a, R.id.tv_title));
		assertEquals("DD20240402002", text(a, R.id.tv_order_no));
		assertEquals("李强", text(a, R.id.tv_person));
		assertEquals("广州市越秀区北京路35号", text(a, R.id.tv_ads));
		assertEquals("修改状态", text(a, R.id.tv_state));
		// The expected total is summed from the detail the back end returns, so it follows the
		// seed data rather than a fixed figure.
		double total = 0;
		for (Goods g : client.getOrdersDetail("o2"))
			total += g.getTotalPrice();
		assertEquals(money(total), text(a, R.id.tv_total));
		TextView name = (TextView) row(a, 0).findViewById(R.id.tv_name_orders);
		assertEquals("抽纸 三层", name.getText().toString());
		assertEquals("￥17.95", ((TextView) row(a, 0).findViewById(R.id.tv_vipprice)).getText().toString());
		// The adapter count less the header and footer leaves the order's 2 lines.
		assertEquals(2, ((ListView) a.findViewById(R.id.lv_detail_orders)).getAdapter().getCount() - 2);

		// 添加备注: the dialog shows the order's note; the new one reaches the back end
		a.findViewById(R.id.tv_notes).performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		EditText et = (EditText) note.findViewById(R.id.et_note);
		assertEquals("发票抬头写店名", et.getText().toString());
		// Spaces are typed on both ends; the back end receives the note trimmed, with its inner
		// space kept.
		et.setText(" 周三 送货 ");
		note.findViewById(R.id.btn_ok_dialog).performClick();
		// The OK click puts up a waiting dialog; its closing marks the end of the request.
		final Dialog ok = ShadowDialog.getLatestDialog();
		assertTrue(ok.isShowing());
		waitFor(() -> !ok.isShowing());
		assertEquals("周三 送货", order("DD20240402002").getDescribe());
		// back to the old note: it is sent too
		a.findViewById(R.id.tv_notes).performClick();
		et.setText("发票抬头写店名");
		note.findViewById(R.id.btn_ok_dialog).performClick();
		waitFor(() -> !ok.isShowing());
		assertEquals("发票抬头写店名", order("DD20240402002").getDescribe());

		a.findViewById(R.id.iv_back).performClick();
		assertTrue(a.isFinishing());
		// The screen returns result code 10 with the note, state and total in the result intent.
		assertEquals(10, shadowOf(a).getResultCode());
		Intent back = shadowOf(a).getResultIntent();
		assertEquals("发票抬头写店名", back.getStringExtra("describe"));
		assertEquals("1", back.getStringExtra("ordersState"));
		assertEquals(money(total), back.getStringExtra("totalPrice"));
	}

	/** An order of 10 lines comes whole: at the list's end the footer stops loading and goes. */
	@Test
	public void aLongOrderComesWholeAndTheFooterDoesNotKeepLoading() throws Exception {
		// The stub is restarted on a copy of the seed whose second order repeats its first line
		// until it has 10 lines.
		stub.stop();
		JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/provider/seed.json")), "UTF-8"));
		JSONArray lines = seed.getJSONArray("orders").getJSONObject(1).getJSONArray("goodsList");
		while (lines.size() < 10)
			lines.add(lines.get(0));
		File f = File.createTempFile("seed", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), seed.toJSONString().getBytes("UTF-8"));
		stub = new OwnStub(f.getPath());
		OrdersDetailActivity a = open("DD20240402002");
		RefreshListView lv = (RefreshListView) a.findViewById(R.id.lv_detail_orders);
		// The last adapter position is the footer, fetched here so its visibility can be watched.
		View footer = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// Called as the list would on reaching its end: with all 10 lines present, the footer must
		// hide instead of loading more. 12 = 10 lines + header + footer.
		lv.onLoad(); // the list reached its footer
		assertEquals(View.GONE, footer.getVisibility());
		assertEquals(12, lv.getAdapter().getCount());
	}

	@Test
	public void changesStateAndNeverStaysBlockedOnRefusalOrFailure() throws Exception {
		final OrdersDetailActivity a = open("DD20240405005");
		String saved = order("DD20240405005").getDescribe();
		a.findViewById(R.id.tv_state).performClick();
		Dialog status = ShadowDialog.getLatestDialog();
		status.findViewById(R.id.rbtn_nopay).performClick();
		status.findViewById(R.id.btn_ok_status).performClick();
		final Dialog ok = ShadowDialog.getLatestDialog();
		waitFor(() -> !ok.isShowing());
		assertEquals("1", order("DD20240405005").getOrdersState());

		// meanwhile the order is closed elsewhere: the back end refuses, the screen is usable again
		client.updateOrdersState("o5", "3");
		a.findViewById(R.id.tv_state).performClick();
		status.findViewById(R.id.rbtn_done).performClick();
		status.findViewById(R.id.btn_ok_status).performClick();
		// The waiting dialog opens even for a refused change and must close after the refusal
		// toast.
		assertTrue(ok.isShowing());
		waitFor(() -> !ok.isShowing());
		assertEquals("当前状态不可修改", ShadowToast.getTextOfLatestToast());
		assertEquals("3", order("DD20240405005").getOrdersState());

		// no network: the waiting dialog closes at once
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, the request is not sent and the waiting dialog is already closed
		// when the click returns; the saved network info is restored for the later steps.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.tv_state).performClick();
		status.findViewById(R.id.btn_ok_status).performClick();
		shadowOf(cm).setActiveNetworkInfo(net);
		assertFalse(ok.isShowing());
		assertEquals("当前网络不可用", ShadowToast.getTextOfLatestToast());

		// the back end is gone: the note request fails and the screen is usable again
		stub.stop();
		a.findViewById(R.id.tv_notes).performClick();
		Dialog note = ShadowDialog.getLatestDialog();
		((EditText) note.findViewById(R.id.et_note)).setText("新备注");
		note.findViewById(R.id.btn_ok_dialog).performClick();
		waitFor(() -> "提交订单备注异常".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ok.isShowing());
		// a first load that fails stops loading and shows the list
		Activity b = Robolectric.buildActivity(OrdersDetailActivity.class, a.getIntent()).setup().get();
		waitFor(() -> "加载订单详情信息异常".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, b.findViewById(R.id.pgb_goods).getVisibility());
		assertEquals(View.VISIBLE, b.findViewById(R.id.lv_detail_orders).getVisibility());
		// back hands over the state and note the back end has, not the ones it never took
		a.findViewById(R.id.iv_back).performClick();
		Intent back = shadowOf(a).getResultIntent();
		assertEquals("1", back.getStringExtra("ordersState"));
		assertEquals(saved, back.getStringExtra("describe"));
	}

	@Test
	public void changesLineVipPriceUnlessOrderDone() throws Exception {
		final OrdersDetailActivity a = open("DD20240401001");
		// Lowering the line's price by 2.50 later lowers the total by 7.50 (84.00 to 76.50), so
		// the total follows price times that line's quantity of 3.
		assertEquals("￥84.00", text(a, R.id.tv_total));
		row(a, 0).findViewById(R.id.l_vipprice).performClick();
		final Dialog edit = ShadowDialog.getLatestDialog();
		EditText et = (EditText) edit.findViewById(R.id.et_price_dialog);
		assertEquals("28.00", et.getText().toString());
		et.setText("");
		edit.findViewById(R.id.btn_ok_et).performClick();
		// An empty price is not sent and the dialog stays open.
		assertTrue(edit.isShowing());
		et.setText("25.5");
		edit.findViewById(R.id.btn_ok_et).performClick();
		waitFor(() -> "￥76.50".equals(text(a, R.id.tv_total)));
		assertFalse(edit.isShowing());
		assertEquals("￥25.50", ((TextView) row(a, 0).findViewById(R.id.tv_vipprice)).getText().toString());

		OrdersDetailActivity done = open("DD20240403003");
		assertEquals("查看状态", text(done, R.id.tv_state));
		// On a finished order the state label is for viewing only, and the price cell has no click
		// listener.
		assertFalse(row(done, 0).findViewById(R.id.l_vipprice).hasOnClickListeners());
	}
}
