/*
 * Drives GoodsFragment inside a bare FragmentActivity against the stub back end, and checks
 * sorting, search, paging, the classify/brand filter and the buttons on each row. Replies arrive
 * from worker threads, so each action that reloads the list first records the adapter's change
 * count and then runs the main looper until the count rises; the DataSetObserver that open
 * registers does the counting. Tests that need a long catalogue log in the seeded PHONE supplier,
 * and tests that need an exact list register a fresh supplier through GoodsData.
 */
package com.mm.supplier.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.framework.adapter.GoodsAdapter;
import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.frg.GoodsFragment;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.GoodsAddActivity;
import com.mm.supplier.ui.GoodsRecycleBinActivity;
import com.mm.supplier.view.RefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The goods page: sorting, search, the classify/brand filter, and what each row and button does. */
@RunWith(RobolectricTestRunner.class)
public class GoodsListTest {
	/**
	 * The host controller, activity, list and inner adapter are set again by open in each test,
	 * and the helpers read them.
	 */
	private ActivityController<FragmentActivity> ctl;
	private FragmentActivity host;
	private ListView lv;
	private GoodsAdapter adapter;
	/** How often the goods list was refreshed: each server reply refreshes it once. */
	private final int[] changes = new int[1];

	@Test
	public void sortsByTimeSalesAndStockEachWay() throws Exception {
		AppTestSupport.login(AppTestSupport.PHONE);
		open();
		// Sort codes shared with assertSorted and key are 1 time, 2 sales and 3 stock; the page
		// opens on time, descending.
		assertSorted(1, false);
		CheckBox sale = (CheckBox) host.findViewById(R.id.cb_sale);
		// The first tap on sales sorts descending with a down arrow, and the second tap sorts
		// ascending with an up arrow.
		reload(sale);
		assertSorted(2, false);
		assertArrow(R.id.iv_sale, R.drawable.goods_sort_down);
		reload(sale);
		assertSorted(2, true);
		assertArrow(R.id.iv_sale, R.drawable.goods_sort_up);
		// Switching to stock unchecks sales and puts back its default arrow; each sort again
		// starts descending and flips on the next tap.
		reload(host.findViewById(R.id.cb_stock));
		assertSorted(3, false);
		assertFalse(sale.isChecked());
		assertArrow(R.id.iv_sale, R.drawable.goods_sort_down_def);
		reload(host.findViewById(R.id.cb_stock));
		assertSorted(3, true);
		reload(host.findViewById(R.id.cb_time));
		assertSorted(1, false);
		reload(host.findViewById(R.id.cb_time));
		assertSorted(1, true);
	}

	@Test
	public void searchShowsMatchesOrTheEmptyPicture() throws Exception {
		// A fresh supplier owns only the three goods added here, so the counts are exact.
		GoodsData.freshSupplier();
		GoodsData.add("牙膏 薄荷", "1");
		GoodsData.add("牙刷 软毛", "2");
		GoodsData.add("洗发水 柔顺型", "3");
		open();
		// "牙" matches the first two names, and each row shows the name followed by "(规格:" and the
		// standard.
		search("牙");
		assertEquals(2, adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++)
			assertTrue(text(i, R.id.tv_goodsname).startsWith(item(i).getGoodsName() + "(规格:"));
		// A query with a space still matches, and the price "9.5" that GoodsData sets shows as
		// "￥9.50".
		search("洗发水 柔顺");
		assertEquals(1, adapter.getCount());
		assertEquals("洗发水 柔顺型(规格:1个)", text(0, R.id.tv_goodsname));
		assertEquals("￥9.50", text(0, R.id.tv_goodsPrice));
		// No match empties the list and sets the no-goods picture as its background; an empty
		// query brings all three back and clears the background.
		search("没有这种商品");
		assertEquals(0, adapter.getCount());
		assertEquals(R.drawable.bitmap_nogoods, shadowOf(lv.getBackground()).getCreatedFromResId());
		search("");
		assertEquals(3, adapter.getCount());
		assertNull(lv.getBackground());
	}

	@Test
	public void loadMoreAppendsTheNextPageAndASearchStartsAgainAtPageOne() throws Exception {
		AppTestSupport.login(AppTestSupport.PHONE);
		open();
		// The first page holds 10 rows.
		assertEquals(10, adapter.getCount());
		GoodsDto tenth = item(9);
		int n = changes[0];
		((RefreshListView) lv).onLoad();
		waitChange(n);
		assertTrue(adapter.getCount() > 10);
		assertEquals(tenth, item(9));
		assertFalse(item(10).getGoodsId().equals(tenth.getGoodsId()));
		assertSorted(1, false);
		// A search after paging starts again at page one, so there are fewer than 10 rows and each
		// contains "牙".
		search("牙");
		assertTrue(adapter.getCount() >= 2 && adapter.getCount() < 10);
		for (int i = 0; i < adapter.getCount(); i++)
			assertTrue(item(i).getGoodsName().contains("牙"));
	}

	@Test
	public void aSortTapThenTheFooterShowsTheNewSortFromItsTop() throws Exception {
		AppTestSupport.login(AppTestSupport.PHONE);
		open();
		int n = changes[0];
		host.findViewById(R.id.cb_sale).performClick(); // both go out before either reply shows
		((RefreshListView) lv).onLoad();
		// Waits for at least two refreshes, one for the sort reply and one for the load-more
		// reply, in whatever order they arrive.
		waitChange(n + 1);
		assertSorted(2, false);
		// The first row's sales must equal those of the server's first goods for sort 2 on page 1,
		// which shows the load-more used the new sort from its top rather than page 2 of the old
		// sort.
		assertEquals(key(HttpMeiMeiClient.getInstance().getGoodsList("", "", "", 2, 0, 1, 0).get(0), 2), key(item(0), 2), 0);
	}

	@Test
	public void aFailedLoadSaysSoAndTheNextLoadAsksThatPageAgain() throws Exception {
		AppTestSupport.login(AppTestSupport.PHONE);
		open();
		String port = AppTestSupport.offline(); // no network
		try {
			((RefreshListView) lv).onLoad();
			// Offline, the load fails with the toast "加载商品列表失败"; the address is put back in
			// finally, so the rest of the test reaches the stub again.
			AppTestSupport.waitFor(() -> "加载商品列表失败".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			AppTestSupport.online(port);
		}
		int n = changes[0];
		((RefreshListView) lv).onLoad();
		// The retry must fetch page 2 again: row 10 equals the server's first goods on page 2, so
		// the failed load did not move the page on.
		waitChange(n);
		assertEquals(HttpMeiMeiClient.getInstance().getGoodsList("", "", "", 1, 0, 2, 0).get(0).getGoodsId(),
				item(10).getGoodsId());
	}

	@Test
	public void theFilterOpensOnTheClassifyListAfterTheBrandListWasLastShown() throws Exception {
		GoodsData.freshSupplier();
		GoodsData.add("甲", "1", "洗护", "花语");
		GoodsData.add("乙", "2", "个护", "美美");
		open();
		host.findViewById(R.id.ib_search).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Switches the dialog to the brand list and closes it, so the brand list was the last one
		// shown.
		dialog.findViewById(R.id.tv_brand).performClick();
		dialog.dismiss();
		String port = AppTestSupport.offline(); // the lists can't be fetched on return
		try {
			// Pause and resume make the page reload while offline, and the failure toast shows
			// that the reload ran; the extra 300 ms keeps the port closed so requests started by
			// resume still find no network.
			ctl.pause().resume();
			AppTestSupport.waitFor(() -> "加载商品列表失败".equals(ShadowToast.getTextOfLatestToast()));
			Thread.sleep(300);
		} finally {
			AppTestSupport.online(port);
		}
		// Reopening must show the classify list, because picking "个护" works only there; it filters
		// to one goods with no brand check.
		host.findViewById(R.id.ib_search).performClick();
		pick(dialog, "个护");
		assertFiltered("个护", null, 1);
	}

	@Test
	public void classifyAndBrandChipsFilterAndATapDropsThem() throws Exception {
		GoodsData.freshSupplier();
		GoodsData.add("甲", "1", "洗护", "花语");
		GoodsData.add("乙", "2", "洗护", "美美");
		GoodsData.add("丙", "3", "个护", "美美");
		open();
		host.findViewById(R.id.ib_search).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Picking a classify closes the dialog, shows the classify as a chip and filters to the
		// two "洗护" goods.
		pick(dialog, "洗护");
		assertFalse(dialog.isShowing());
		TextView chip = (TextView) host.findViewById(R.id.tv_classifyPiece);
		assertEquals(View.VISIBLE, chip.getVisibility());
		assertEquals("洗护", chip.getText().toString());
		assertFiltered("洗护", null, 2);
		host.findViewById(R.id.ib_search).performClick();
		dialog.findViewById(R.id.tv_brand).performClick();
		// Adding a brand narrows the list to one goods. Tapping the classify chip hides it and
		// drops only the classify, and tapping the brand chip then drops the brand, leaving all
		// three.
		pick(dialog, "美美");
		assertFiltered("洗护", "美美", 1);
		reload(chip);
		assertEquals(View.GONE, chip.getVisibility());
		assertFiltered(null, "美美", 2);
		reload(host.findViewById(R.id.tv_brandPiece));
		assertFiltered(null, null, 3);
	}

	@Test
	public void stockChangesOnTheTappedRowAndBlankIsRefused() throws Exception {
		GoodsData.freshSupplier();
		GoodsData.add("库存A", "5");
		GoodsData.add("库存B", "6");
		open();
		assertEquals(2, adapter.getCount());
		for (int i = 0; i < 2; i++) {
			row(i).findViewById(R.id.tv_goodsStore).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			EditText store = (EditText) dialog.findViewById(R.id.et_goodsStore);
			// A stock of only a space is refused with a toast, and the dialog stays open.
			store.setText(" ");
			dialog.findViewById(R.id.btn_ok_delete).performClick();
			assertEquals("请输入库存数量", ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
			// Row i gets "70" or "71", so each value shows which row's dialog changed it.
			store.setText("7" + i);
			dialog.findViewById(R.id.btn_ok_delete).performClick();
			assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
			assertFalse(dialog.isShowing());
			assertEquals("7" + i, text(i, R.id.tv_goodsStore));
		}
		final String first = item(0).getGoodsName(), second = item(1).getGoodsName();
		// The row text changes at once, but the saved stock reaches the server later, so the
		// server copy is polled until both new values show.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "70".equals(GoodsData.find(first, 0).getGoodsStore())
						&& "71".equals(GoodsData.find(second, 0).getGoodsStore());
			}
		});
	}

	@Test
	public void recycleTakesTheTappedRowOffSale() throws Exception {
		GoodsData.freshSupplier();
		GoodsData.add("回收A", "5");
		GoodsData.add("回收B", "6");
		open();
		final String gone = item(1).getGoodsName(), kept = item(0).getGoodsName();
		row(1).findViewById(R.id.tv_delete).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog and keeps both rows.
		dialog.findViewById(R.id.btn_cancle_delete).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(2, adapter.getCount());
		row(1).findViewById(R.id.tv_delete).performClick();
		// Confirming removes the row from the adapter at once, before the server has answered.
		dialog.findViewById(R.id.btn_ok_delete).performClick();
		assertEquals(1, adapter.getCount());
		assertEquals(kept, item(0).getGoodsName());
		// The removed goods must leave the on-sale list (state 0) and appear in the recycle bin
		// (state 1), while the other goods stays on sale.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return GoodsData.find(gone, 1) != null && GoodsData.find(gone, 0) == null;
			}
		});
		assertTrue(GoodsData.find(kept, 0) != null);
	}

	@Test
	public void editOpensTheAddScreenWithTheRowsGoods() throws Exception {
		AppTestSupport.login(AppTestSupport.PHONE);
		open();
		for (int i = 0; i < 2; i++) {
			// Edit on each of the first two rows starts GoodsAddActivity with that row's goodsId
			// as the "goodsId" extra.
			row(i).findViewById(R.id.tv_modify).performClick();
			Intent next = started();
			assertEquals(GoodsAddActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(item(i).getGoodsId(), next.getStringExtra("goodsId"));
		}
	}

	@Test
	public void addOpensOnlyForACompleteShop() throws Exception {
		GoodsData.freshSupplier();
		open();
		// A supplier without shop information gets a toast and no new screen; the toast comes
		// after a reply, so the test waits for it.
		host.findViewById(R.id.iv_addgoods).performClick();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "请先完善店铺信息".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(started());
		// After logging in the seeded supplier, the same button opens GoodsAddActivity with no
		// goodsId, which means adding rather than editing.
		AppTestSupport.login(AppTestSupport.PHONE);
		host.findViewById(R.id.iv_addgoods).performClick();
		final Intent[] next = new Intent[1];
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = started();
				return next[0] != null;
			}
		});
		assertEquals(GoodsAddActivity.class.getName(), next[0].getComponent().getClassName());
		assertNull(next[0].getStringExtra("goodsId"));
	}

	@Test
	public void recycleBinOpensFromTheList() throws Exception {
		AppTestSupport.login(AppTestSupport.PHONE);
		open();
		host.findViewById(R.id.tv_recycleBin).performClick();
		assertEquals(GoodsRecycleBinActivity.class.getName(), started().getComponent().getClassName());
	}

	/** The goods page as MainActivity shows it, after its first list arrived. */
	private void open() throws Exception {
		// setup creates and resumes the host first, and executePendingTransactions attaches the
		// fragment at once so its views can be found.
		ctl = Robolectric.buildActivity(FragmentActivity.class).setup();
		host = ctl.get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GoodsFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		lv = (ListView) host.findViewById(R.id.lv_goodsList);
		// Header or footer views make the ListView wrap its adapter, so the GoodsAdapter with the
		// goods rows is taken from inside the wrapper.
		adapter = (GoodsAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		// Waits for the first refresh, which is the reply to the load the fragment starts by
		// itself.
		waitChange(0);
	}

	private void reload(View v) throws Exception {
		int n = changes[0];
		v.performClick();
		waitChange(n);
	}

	private void search(String text) throws Exception {
		EditText et = (EditText) host.findViewById(R.id.et_search);
		et.requestFocus();
		shadowOf(host).setCurrentFocus(et);
		et.setText(text);
		int n = changes[0];
		// Sends the keyboard's search action, the same as pressing search on the soft keyboard.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitChange(n);
	}

	/**
	 * Polls until the count passes n, so waitChange(n) needs one more refresh and waitChange(n +
	 * 1) needs two.
	 */
	private void waitChange(final int n) throws Exception {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return changes[0] > n;
			}
		});
	}

	/** Taps the row of that name in the filter dialog's list once the list has arrived. */
	private void pick(Dialog dialog, String name) throws Exception {
		// The dialog fills its list from the server, so rows are searched only once the adapter
		// has some.
		final ListView list = (ListView) dialog.findViewById(R.id.lv_clasBrandList);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is built fresh to read its text, and performItemClick then fires the list's
			// item listener for position i.
			View row = a.getView(i, null, list);
			if (((TextView) row.findViewById(R.id.tv_item)).getText().toString().equals(name)) {
				int n = changes[0];
				list.performItemClick(row, i, i);
				waitChange(n);
				return;
			}
		}
		fail("no row " + name);
	}

	private GoodsDto item(int i) {
		return (GoodsDto) adapter.getItem(i);
	}

	private View row(int i) {
		// A null convertView makes the adapter build a new row on each call, so clicks on it run
		// the listeners the adapter attached without the list laying it out.
		return adapter.getView(i, null, lv);
	}

	private String text(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	private Intent started() {
		// Each call takes the next started intent off the queue, or null when none is left, so two
		// calls never return the same intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void assertArrow(int iv, int drawable) {
		assertEquals(drawable, shadowOf(((ImageView) host.findViewById(iv)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Listing time follows the goods number (the server numbers goods as they are listed); goods
	 * listed by tests share seconds, so only the seed goods (numbers below 100) are told apart.
	 */
	private void assertSorted(int sortType, boolean asc) {
		// More than two rows are required, so at least two neighbouring pairs are compared; equal
		// neighbours pass either way.
		assertTrue(adapter.getCount() > 2);
		for (int i = 1; i < adapter.getCount(); i++) {
			double a = key(item(i - 1), sortType), b = key(item(i), sortType);
			assertTrue("sort " + sortType + " at " + i, asc ? a <= b : a >= b);
		}
	}

	private static double key(GoodsDto g, int sortType) {
		// Sort 1 reads the goods id without its first character as a number capped at 100: a first
		// character followed by 57 gives 57, and one followed by 1234 gives 100, so all test-made
		// goods tie. Sort 2 uses the sale count and sort 3 the stock, and any value that does not
		// parse counts as 0.
		String s = sortType == 1 ? g.getGoodsId().substring(1) : sortType == 2 ? g.getSaleNum() : g.getGoodsStore();
		try {
			return sortType == 1 ? Math.min(Double.parseDouble(s), 100) : Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/** The list shows n goods, each of that classify and brand (null: any). */
	private void assertFiltered(String classify, String brand, int n) {
		// A null classify or brand skips that check, but the count is always checked.
		assertEquals(n, adapter.getCount());
		for (int i = 0; i < n; i++) {
			if (classify != null)
				assertEquals(classify, item(i).getClassifyId());
			if (brand != null)
				assertEquals(brand, item(i).getBrandId());
		}
	}
}
