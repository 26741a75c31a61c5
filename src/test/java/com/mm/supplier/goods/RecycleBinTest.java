/*
 * Drives the recycle bin screen against the app's server client: goods are created and recycled
 * through HttpMeiMeiClient, and the screen is built with Robolectric and worked through its
 * dialogs. The helpers open, count, row and longPress skip the RefreshListView's header and footer
 * views so that positions line up with goods. List loads and removals run on worker threads, so
 * each screen check is followed by polling the server, and the paging test joins the loading
 * threads before the main looper takes their replies.
 */
package com.mm.supplier.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.GoodsRecycleBinActivity;
import com.mm.supplier.view.RefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.util.concurrent.Callable;

/** The recycle bin of a new supplier: restore or delete one goods for good, or clear them all. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {
	/**
	 * The list of the screen last built by open; every helper reads it, so open must run first.
	 */
	private ListView lv;

	@Test
	public void longPressRestoresOrDeletesForGood() throws Exception {
		GoodsData.freshSupplier();
		// Each name ends in System.nanoTime, so it differs from the goods left by earlier runs.
		final String back = recycled("恢复"), gone = recycled("删除"), kept = recycled("留下");
		open(3);
		Dialog dialog = longPress(back);
		dialog.findViewById(R.id.btn_cancle_goods).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(3, count());
		longPress(back).findViewById(R.id.btn_recover).performClick();
		assertEquals(2, count());
		longPress(gone).findViewById(R.id.btn_delete_goods).performClick();
		assertEquals(1, count());
		assertEquals(kept, ((TextView) row(0).findViewById(R.id.tv_goodsname_del)).getText().toString());
		assertEquals("￥9.5", ((TextView) row(0).findViewById(R.id.discount_price_del)).getText().toString());
		// The server is polled rather than read once because the changes may still be in flight;
		// after that, the deleted goods must be absent with 0 as well, and the kept one still
		// present with 1.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return GoodsData.find(back, 0) != null && GoodsData.find(gone, 1) == null;
			}
		});
		assertNull(GoodsData.find(gone, 0));
		assertTrue(GoodsData.find(kept, 1) != null);
	}

	@Test
	public void clearAllDeletesEveryRecycledGoodsForGood() throws Exception {
		GoodsData.freshSupplier();
		recycled("甲");
		recycled("乙");
		GoodsData.add("在售" + System.nanoTime(), "3");
		GoodsRecycleBinActivity bin = open(2);
		bin.findViewById(R.id.tv_clear_goods).performClick();
		Button clear = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn01);
		assertEquals("清空回收站", clear.getText().toString());
		clear.performClick();
		assertEquals(0, count());
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Queried with a final 1 the list must come back empty, while with a final 0 it
				// still holds the one goods that was never recycled.
				return HttpMeiMeiClient.getInstance().getGoodsList(null, null, "", 1, 0, 1, 1).isEmpty();
			}
		});
		assertEquals(1, HttpMeiMeiClient.getInstance().getGoodsList(null, null, "", 1, 0, 1, 0).size());
		open(0);
		// An empty bin shows the bitmap_nodelgoods drawable as the list's background instead of
		// rows.
		assertEquals(R.drawable.bitmap_nodelgoods, shadowOf(lv.getBackground()).getCreatedFromResId());
	}

	@Test
	public void failedOrOverlappingPagesEndTheIndicatorsAndSkipNoGoods() throws Exception {
		GoodsData.freshSupplier();
		// Eleven goods, one more than the ten rows that open waits for, so a second page exists.
		for (int i = 0; i < 11; i++)
			recycled("页");
		// Touch mode is global Robolectric state, so it is read first and put back in the finally
		// block for later tests.
		boolean touch = ShadowWindowManagerGlobal.getInTouchMode();
		Instrumentation in = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		in.setInTouchMode(true); // as on a phone
		try {
			pages();
		} finally {
			in.setInTouchMode(touch);
		}
	}

	private void pages() throws Exception {
		open(10);
		RefreshListView rlv = (RefreshListView) lv;
		String port = AppTestSupport.offline(); // no network
		try {
			pullDown();
			settle(true);
			assertEquals("下拉刷新...", tip());
			rlv.onLoad(); // the list reached its footer
			settle(true);
		} finally {
			AppTestSupport.online(port);
		}
		// Back online, the next load asks again for the page that failed, so the count reaches 11
		// and no goods is skipped.
		rlv.onLoad(); // the page that failed comes now
		settle(true);
		assertEquals(11, count());

		// a pull-down and a next page asked for before either reply: page 1 only, once
		pullDown();
		// The threads are joined but the looper is not idled, so the refresh reply is still queued
		// when onLoad asks for the next page.
		settle(false);
		rlv.onLoad();
		settle(true);
		// Both replies are handled by now: the header is back to its tip, and the list holds page
		// 1 alone rather than page 1 plus a second page.
		assertEquals("下拉刷新...", tip());
		assertEquals(10, count());
		rlv.onLoad();
		settle(true);
		assertEquals(11, count());
	}

	/** Drags the list down from its top and lets go, as a user asks for a refresh. */
	private void pullDown() {
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 1500, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 1500, 0));
	}

	/** Waits for the list's requests to end; with idle, the screen then takes their replies. */
	private static void settle(boolean idle) throws InterruptedException {
		// Only live threads are listed, so one that has already ended is not joined; the match is
		// on a class name ending in $GoodsListThread.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("$GoodsListThread"))
				t.join();
		if (idle)
			shadowOf(Looper.getMainLooper()).idle();
	}

	private String tip() {
		return ((TextView) lv.findViewById(R.id.tv_head_tip)).getText().toString();
	}

	/** A new goods of the logged-in supplier, moved to the recycle bin; returns its name. */
	private static String recycled(String prefix) throws Exception {
		String name = prefix + System.nanoTime();
		HttpMeiMeiClient.getInstance().recycleGoods(GoodsData.add(name, "4").getGoodsId());
		return name;
	}

	private GoodsRecycleBinActivity open(final int n) throws Exception {
		GoodsRecycleBinActivity bin = Robolectric.buildActivity(GoodsRecycleBinActivity.class).setup().get();
		lv = (ListView) bin.findViewById(R.id.lv_goodsRecycleList);
		// Loads run off the main thread, so this polls. For n of 0 it also waits for the empty
		// background, because a list that has not loaded yet counts 0 as well.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count() == n && (n > 0 || lv.getBackground() != null);
			}
		});
		return bin;
	}

	private int count() {
		// The count includes the header and footer views, and subtracting them leaves only the
		// goods rows.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private android.view.View row(int i) {
		// Adapter positions include the headers, so i is offset; a null convertView builds a fresh
		// row on every call.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	/** Long-presses the row of that goods and returns the dialog it opens. */
	private Dialog longPress(String name) {
		for (int i = 0; i < count(); i++) {
			int pos = i + lv.getHeaderViewsCount();
			if (((GoodsDto) lv.getItemAtPosition(pos)).getGoodsName().equals(name)) {
				// The listener is called directly with the adapter position as both position and
				// id, and it must return true to report the press handled.
				assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, row(i), pos, pos));
				Dialog d = ShadowDialog.getLatestDialog();
				assertTrue(d.isShowing());
				return d;
			}
		}
		throw new AssertionError("no row " + name);
	}
}
