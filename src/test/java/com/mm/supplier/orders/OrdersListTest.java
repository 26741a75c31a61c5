/*
 * Drives the orders tab of the main activity under Robolectric against a private stub back end
 * that setUp starts and tearDown stops. setUp forces touch mode and real spinner selection, opens
 * the main activity and takes the view pager's second page. It then waits for a first page of ten
 * orders. The tests act on the list view, the state spinner, the search box and the delete dialog.
 * They read results back through shown(), which lists the order numbers of the adapter's Orders
 * items. selectState and the drag loops wrap steps whose loads finish later, so each check waits
 * for the list to change first.
 */
package com.mm.supplier.orders;

import static com.mm.supplier.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.entity.Orders;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.MainActivity;
import com.mm.supplier.ui.OrdersDetailActivity;
import com.mm.supplier.view.RefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/** The orders tab: by state, search, pull to refresh, next page, open an order, delete done orders. */
@RunWith(RobolectricTestRunner.class)
public class OrdersListTest {
	/**
	 * A stub for each test, so deletes and state changes in one test never reach the next; its
	 * constructor also logs in and points the app at its own port.
	 */
	private OwnStub stub;
	private MainActivity main;
	private View frg;
	private ListView lv;
	/**
	 * The touch mode found before setUp; tearDown puts it back so the next test starts from the
	 * runner's own mode.
	 */
	private boolean touchMode;

	@Before
	public void setUp() throws Exception {
		// A phone is used by touch. In key mode the list keeps a selected row and lays out from it, so
		// once a refresh rolls the header back the header (child 0) drops out of the rows.
		touchMode = ShadowWindowManagerGlobal.getInTouchMode();
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		// Robolectric's own Spinner.setSelection calls onItemSelected at once and again on layout: two
		// loads for one choice, answered in either order. Android calls it once, on layout.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		stub = new OwnStub();
		// Cleared so every test starts the activity from the same value of this static.
		MeiMeiApplication.newVersion = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The view pager's adapter tags its fragments with the pager id and the page index, so
		// index 1 here is the orders tab.
		Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
		frg = f.getView();
		lv = (ListView) frg.findViewById(R.id.lv_orders);
		// Setup returns only once the first page of ten rows is in the adapter, so each test
		// starts from the same list.
		waitFor(() -> lv.getVisibility() == View.VISIBLE && shown().size() == 10);
	}

	@After
	public void tearDown() {
		stub.stop();
		System.clearProperty("robolectric.useRealSpinnerSelection");
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(touchMode);
	}

	/** The order numbers the list shows. */
	private List<String> shown() {
		// Reads the adapter rather than the child views, so rows scrolled off screen count too;
		// any item that is not an Orders is skipped.
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			if (o instanceof Orders)
				l.add(((Orders) o).getOrdersNo());
		}
		return l;
	}

	private void selectState(final int pos) throws Exception {
		((Spinner) frg.findViewById(R.id.sp_state)).setSelection(pos);
		// Taken before the looper runs, so the wait below sees the list replaced instead of
		// passing on the old rows.
		final List<String> before = shown();
		// With real spinner selection the listener fires on layout, which runs when the main
		// looper idles here.
		shadowOf(Looper.getMainLooper()).idle();
		// Waits for a list that is both non-empty and different from before, so the chosen state
		// must give other orders than the last one.
		waitFor(() -> !shown().isEmpty() && !shown().equals(before));
	}

	private void touch(int action, float y) {
		// Down time 0 and x = 10; each call obtains a new event, so a drag is a down followed by
		// moves at rising y.
		lv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	@Test
	public void listsByStateSearchesRefreshesAndPages() throws Exception {
		assertEquals(10, shown().size());
		assertEquals("DD20240413013", shown().get(0));
		((RefreshListView) lv).onLoad(); // what the list does when scrolled to its footer
		// 13 = the first page's 10 plus a second page of 3.
		waitFor(() -> shown().size() == 13);

		// Done orders only; the clear button shows for this state alone.
		selectState(3); // 已成交
		assertEquals(View.VISIBLE, frg.findViewById(R.id.tv_clear).getVisibility());
		assertEquals("[DD20240411011, DD20240407007, DD20240403003]", shown().toString());
		selectState(1); // 待处理
		assertEquals(View.GONE, frg.findViewById(R.id.tv_clear).getVisibility());
		assertEquals("[DD20240413013, DD20240409009, DD20240405005, DD20240401001]", shown().toString());

		// the back end changes; pulling the list down shows it
		HttpMeiMeiClient.getInstance().updateOrdersState("o13", "1");
		// Down at y = 10, then moves in steps of 50 up to y = 610: a 600 pixel pull that takes the
		// header past its release-to-refresh point.
		for (int y = 10; y <= 610; y += 50)
			touch(y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
		assertEquals("松开刷新...", ((TextView) lv.findViewById(R.id.tv_head_tip)).getText().toString());
		// Letting go past that point starts the refresh.
		touch(MotionEvent.ACTION_UP, 610);
		// Runs the header's roll back and the reload on the main looper for one simulated second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// o13 left the pending state at the back end, so the refreshed pending list drops from
		// four orders to three.
		waitFor(() -> shown().size() == 3);
		assertFalse(shown().contains("DD20240413013"));

		// search by the keyboard's search key, then by the search icon; a miss shows no orders
		selectState(0);
		final EditText et = (EditText) frg.findViewById(R.id.et_search_orders);
		et.setText("阳光");
		et.requestFocus();
		shadowOf(main).setCurrentFocus(et); // Robolectric keeps the activity's focus apart
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> shown().toString().equals("[DD20240402002]"));
		// A shop name with no orders, so the adapter ends up with no Orders items.
		et.setText("没有这家店");
		frg.findViewById(R.id.iv_search).performClick();
		waitFor(() -> shown().isEmpty());
	}

	@Test
	public void aFailedRefreshOrLoadEndsItsSpinnerAndTheNextLoadAsksThatPageAgain() throws Exception {
		// Offline for the refresh and the load; the finally block reconnects even if a check
		// fails, so the retry and tearDown reach the stub.
		AppTestSupport.offline(); // no network
		try {
			for (int y = 10; y <= 610; y += 50)
				touch(y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
			touch(MotionEvent.ACTION_UP, 610);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			// The header tip going back to its pull text shows that the failed refresh ended
			// instead of staying in its refreshing state.
			waitFor(() -> "下拉刷新...".equals(((TextView) lv.findViewById(R.id.tv_head_tip)).getText().toString()));
			// Cleared so the toast checked next comes from the failed load and not from the
			// refresh.
			ShadowToast.reset();
			((RefreshListView) lv).onLoad();
			waitFor(() -> "加载订单列表信息失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			AppTestSupport.online(stub.hostPort);
		}
		((RefreshListView) lv).onLoad();
		// The failed load did not move the page on: the retry fetches page two and the list
		// reaches 13 = 10 + 3, with no page skipped.
		waitFor(() -> shown().size() == 13);
	}

	@Test
	public void opensOrderAndShowsWhatDetailHandsBack() throws Exception {
		// Position 1, since position 0 is the list header.
		Orders first = (Orders) lv.getAdapter().getItem(1);
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(OrdersDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(first.getOrdersId(), ((Orders) it.getSerializableExtra("orders")).getOrdersId());
		assertEquals("OrdersFragment", it.getStringExtra("flag"));

		// What the detail screen hands back: state 1 and a new total for the opened row.
		Intent back = new Intent().putExtra("ordersState", "1").putExtra("totalPrice", "￥9.90");
		shadowOf(main).receiveResult(it, 10, back);
		// More than the header, one row and the footer, so the loop below checks at least two
		// order rows.
		assertTrue(lv.getChildCount() > 3);
		// the opened order's row shows the total handed back, the others keep their own
		for (int i = 1; i < lv.getChildCount() - 1; i++)
			assertEquals(i == 1 ? "￥9.90" : "￥" + ((Orders) lv.getItemAtPosition(i)).getAmountPrice(),
					((TextView) lv.getChildAt(i).findViewById(R.id.tv_price)).getText().toString());
		// The state handed back moves the spinner to its entry, and that selection reloads the
		// list for the state.
		assertEquals("未付款", ((Spinner) frg.findViewById(R.id.sp_state)).getSelectedItem());
		// That state has three orders at the stub, DD20240402002 among them.
		waitFor(() -> shown().size() == 3 && shown().contains("DD20240402002"));
	}

	@Test
	public void deletesOneDoneOrderThenClearsAll() throws Exception {
		selectState(3); // 已成交
		// A long press on the first order row, at position 1 after the header.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("确定删除该订单吗?", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
		// Cancel leaves all three done orders.
		d.findViewById(R.id.btn_cancle_delete).performClick();
		assertEquals(3, shown().size());
		// The checks through d from here on rely on the fragment showing this same dialog again,
		// both for this press and for the clear button.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
		d.findViewById(R.id.btn_ok_delete).performClick();
		waitFor(() -> shown().size() == 2);
		assertFalse(shown().contains("DD20240411011"));
		// Asks the stub directly: state "2" for u1 now holds two orders, so the delete reached the
		// back end.
		assertEquals(2, HttpMeiMeiClient.getInstance().getOrdersAll("u1", "", "2", 1, "").size());

		frg.findViewById(R.id.tv_clear).performClick();
		// The same dialog, now carrying the clear-all title.
		assertEquals("确定清空所有已完成订单吗?", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
		d.findViewById(R.id.btn_ok_delete).performClick();
		waitFor(() -> shown().isEmpty());
		assertTrue(HttpMeiMeiClient.getInstance().getOrdersAll("u1", "", "2", 1, "").isEmpty());

		// other states: a long press offers no delete
		selectState(1);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1);
		// Outside the done state no dialog opens, so d stays dismissed.
		assertFalse(d.isShowing());
	}
}
