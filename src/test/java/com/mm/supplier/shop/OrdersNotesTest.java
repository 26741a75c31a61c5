/*
 * Tests the order notes screen against the shared back end, so any test that deletes notes puts
 * them back in a finally block. open logs in, reads every noted order from the server through
 * noted(""), starts the activity and waits for a first page capped at ten rows. The tests compare
 * the list with that server copy for paging, refresh, search and the return from an order. They
 * also check that failed fetches end their spinners, and delete one note or all of them.
 */
package com.mm.supplier.shop;

import static com.mm.supplier.shop.ShopUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.entity.Orders;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.OrdersDetailActivity;
import com.mm.supplier.ui.OrdersNotesActivity;
import com.mm.supplier.view.RefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The order notes screen of the supplier's orders; notes it clears are put back after. */
@RunWith(RobolectricTestRunner.class)
public class OrdersNotesTest {
	/**
	 * The server's noted orders as open found them: both the expected rows and what putBack
	 * restores.
	 */
	private List<Orders> noted;
	private ActivityController<OrdersNotesActivity> c;
	private OrdersNotesActivity a;
	private RefreshListView lv;
	private EditText et;

	@Before
	public void open() throws Exception {
		AppTestSupport.login(AppTestSupport.PHONE);
		noted = noted("");
		c = Robolectric.buildActivity(OrdersNotesActivity.class).setup();
		a = c.get();
		lv = (RefreshListView) a.findViewById(R.id.lv_notes);
		et = (EditText) a.findViewById(R.id.et_search_notes);
		// Math.min covers a seed with fewer than ten notes, where the first page holds all of
		// them.
		untilRows(lv, Math.min(10, noted.size()));
	}

	/** All of the supplier's orders with a note that match condition, as the server has them. */
	private static List<Orders> noted(String condition) throws Exception {
		List<Orders> all = new ArrayList<Orders>();
		String id = sp("proUserId");
		// Fetches page after page while the last one was full: p goes on only while all holds (p -
		// 1) * 10 orders. With 23 notes, pages 1 to 3 are fetched and page 4 is not; with exactly
		// 20, a third, empty page ends the loop.
		for (int p = 1; p == 1 || all.size() == (p - 1) * 10; p++)
			all.addAll(HttpMeiMeiClient.getInstance().getOrdersAll(id, URLEncoder.encode(condition, "UTF-8"), "", p, "notes"));
		return all;
	}

	private static void putBack(List<Orders> orders) throws Exception {
		for (Orders o : orders)
			HttpMeiMeiClient.getInstance().updateOrdersDescribe(o.getOrdersId(), URLEncoder.encode(o.getDescribe(), "UTF-8"));
	}

	@Test
	public void notesPageRefreshSearchAndTheOrderScreensChanges() throws Exception {
		// The paging checks need a second page.
		assertTrue("the seed's notes fill more than one page", noted.size() > 10);
		assertEquals(noted.get(0).getOrdersNo(), text(row(lv, 0), R.id.tv_orderno_description));
		assertEquals(noted.get(0).getDescribe(), text(row(lv, 0), R.id.tv_description_orders));
		lv.onLoad(); // the list reached its footer
		untilRows(lv, Math.min(20, noted.size()));
		pullDown(lv);
		// A pull after the next page starts over at ten rows.
		untilRows(lv, 10);
		View v = row(lv, 1);
		// Position 2 is the second order row because the list header takes the first position, so
		// the order opened is noted.get(1).
		lv.performItemClick(v, 2, 0);
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(OrdersDetailActivity.class.getName(), open.intent.getComponent().getClassName());
		assertEquals(noted.get(1).getOrdersNo(), ((Orders) open.intent.getSerializableExtra("orders")).getOrdersNo());
		// Hands back a new note and state 2; the row view v already on screen must show both
		// without a reload.
		shadowOf(a).receiveResult(open.intent, 10, new Intent().putExtra("describe", "改过的备注").putExtra("ordersState", "2"));
		assertEquals("已成交", text(v, R.id.tv_orders_status));
		assertEquals("改过的备注", text(v, R.id.tv_description_orders));
		et.setText("超市");
		a.findViewById(R.id.iv_search_notes).performClick();
		// The expected count comes from the server for the same condition, so the check holds for
		// any seed.
		untilRows(lv, noted("超市").size());
		for (int i = 0; i < rows(lv); i++)
			assertTrue(text(row(lv, i), R.id.tv_orders_shop).contains("超市"));
	}

	@Test
	public void searchAndReturnAfterTheNextPageStartAtPageOne() throws Exception {
		assertTrue("the seed's notes fill more than one page", noted.size() > 10);
		// Rows after the second page: twenty, or every note if there are fewer.
		int two = Math.min(20, noted.size());
		lv.onLoad();
		untilRows(lv, two);
		et.setText("超市");
		a.findViewById(R.id.iv_search_notes).performClick();
		untilRows(lv, noted("超市").size());
		et.setText("");
		a.findViewById(R.id.iv_search_notes).performClick();
		// An empty search by the icon starts again at page one.
		untilRows(lv, 10);
		lv.onLoad();
		untilRows(lv, two);
		et.requestFocus();
		shadowOf(a).setCurrentFocus(et);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search key also resets the list to page one.
		untilRows(lv, 10);
		lv.onLoad();
		untilRows(lv, two);
		// Coming back to the screen reloads it from page one.
		c.pause().stop().restart().start().resume(); // back from an order
		untilRows(lv, 10);
	}

	@Test
	public void failedFetchesEndTheRefreshTheLoadAndTheFirstLoad() throws Exception {
		String port = AppTestSupport.offline(); // no network
		try {
			pullDown(lv);
			// Each failure shows one toast, so the toast count tells which fetch has ended.
			untilToasts(1);
			// A header view built fresh from adapter position 0 shows the pull text again after
			// the failed refresh.
			assertEquals("下拉刷新...", text(lv.getAdapter().getView(0, null, lv), R.id.tv_head_tip));
			lv.onLoad();
			untilToasts(2);
			// A second activity opened offline tests the first load: its failure is the third
			// toast, and its progress bar must be gone.
			OrdersNotesActivity first = Robolectric.buildActivity(OrdersNotesActivity.class).setup().get();
			View pgb = first.findViewById(R.id.pgb_notes_orders);
			untilToasts(3);
			assertEquals(View.GONE, pgb.getVisibility());
		} finally {
			AppTestSupport.online(port);
		}
		// the page that failed is the one asked for again
		lv.onLoad();
		untilRows(lv, Math.min(20, noted.size()));
		// Row 10 is the first order of page two, noted.get(10).
		assertEquals(noted.get(10).getOrdersNo(), text(row(lv, 10), R.id.tv_orderno_description));
	}

	private static void untilToasts(final int n) throws Exception {
		AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() == n);
	}

	@Test
	public void longPressDeletesOneNote() throws Exception {
		// Adapter position 1 is the first order after the header, and the long presses below hand
		// the listener position 1 too.
		Orders o = (Orders) lv.getAdapter().getItem(1);
		int n = rows(lv);
		try {
			lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 1, 0);
			// Cancel deletes nothing.
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle_delete).performClick();
			assertEquals(n, rows(lv));
			lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 1, 0);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok_delete).performClick();
			untilRows(lv, n - 1);
			// The deleted order no longer appears among the server's notes.
			for (Orders x : noted(""))
				assertFalse(x.getOrdersId().equals(o.getOrdersId()));
		} finally {
			// Puts the note back even if a check above failed.
			putBack(Collections.singletonList(o));
		}
	}

	@Test
	public void clearAllEmptiesTheNotes() throws Exception {
		try {
			a.findViewById(R.id.tv_clear_notes).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn01).performClick();
			untilRows(lv, 0);
			// The server holds no notes after the clear.
			assertEquals(0, noted("").size());
		} finally {
			// Restores every note that open read.
			putBack(noted);
		}
	}
}
