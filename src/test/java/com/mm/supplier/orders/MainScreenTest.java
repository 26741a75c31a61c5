/*
 * Exercises MainActivity's pager and radio tabs, its exit on two back presses, its version check
 * and download, and client calls made from its goods and shop tabs. Each test runs against an
 * OwnStub back end started in setUp and stopped in tearDown. MainActivity reads the static
 * MeiMeiApplication.newVersion when it is built, so tests set it first and tearDown clears it for
 * the next test. page() finds a position's fragment by the tag FragmentPagerAdapter gives it.
 */
package com.mm.supplier.orders;

import static com.mm.supplier.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.dto.AppVersionDto;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.frg.CustomerFragment;
import com.mm.supplier.frg.GoodsFragment;
import com.mm.supplier.frg.OrdersFragment;
import com.mm.supplier.frg.ShopFragment;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.MainActivity;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's four tabs, leaving it by back twice, the update check it runs, and what its
 * goods and shop tabs send to the back end.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private OwnStub stub;

	@Before
	public void setUp() throws Exception {
		stub = new OwnStub();
	}

	@After
	public void tearDown() {
		MeiMeiApplication.newVersion = null;
		stub.stop();
	}

	private static Class<?> page(MainActivity m, int i) {
		// The tag has the form android:switcher:<pager id>:<position>; if that page was never
		// created the lookup returns null and getClass throws.
		return m.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i).getClass();
	}

	@Test
	public void tabsByTapAndSwipeFromOrdersAndBackTwiceLeaves() throws Exception {
		MeiMeiApplication.newVersion = null;
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager vp = (ViewPager) m.findViewById(R.id.viewpager);
		// The screen opens on the orders tab at position 1, not position 0.
		assertEquals(1, vp.getCurrentItem());
		assertEquals(OrdersFragment.class, page(m, 1));
		assertTrue(((RadioButton) m.findViewById(R.id.rbtn_orders_tab)).isChecked());
		int[] tabs = { R.id.rbtn_customer_tab, R.id.rbtn_orders_tab, R.id.rbtn_goods_tab, R.id.rbtn_shop_tab };
		Class<?>[] kinds = { CustomerFragment.class, OrdersFragment.class, GoodsFragment.class, ShopFragment.class };
		// Visiting 0, 2, 3, then 1 moves forward and back across non-adjacent tabs; idling the
		// looper lets the pager settle before its position is read.
		for (int p : new int[] { 0, 2, 3, 1 }) {
			m.findViewById(tabs[p]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(p, vp.getCurrentItem());
			assertEquals(kinds[p], page(m, p));
		}
		// swipe right to left twice, then back: each page checks its tab
		for (int p : new int[] { 2, 3, 2 }) {
			vp.beginFakeDrag();
			// Drags 60% of the width: negative for the next page, positive for the previous one.
			// From position 1, the targets 2, 3, 2 give -0.6w, -0.6w, then +0.6w.
			vp.fakeDragBy(p > vp.getCurrentItem() ? -vp.getWidth() * 0.6f : vp.getWidth() * 0.6f);
			vp.endFakeDrag();
			// 800 ms of looper time lets the settle animation finish before the position and
			// checked tab are read.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
			assertEquals(p, vp.getCurrentItem());
			assertTrue(((RadioButton) m.findViewById(tabs[p])).isChecked());
		}

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		SecurityManager old = System.getSecurityManager();
		// System.exit would end the test JVM; this manager allows every other permission but turns
		// exit into an exception carrying the status.
		System.setSecurityManager(new SecurityManager() { // the app leaves by System.exit
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, back));
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			// 2100 ms of real time passes, longer than the app's window for a second press, so the
			// next press counts as a first press again.
			Thread.sleep(2100); // the app reads the wall clock
			m.onKeyDown(KeyEvent.KEYCODE_BACK, back); // too late: asks again
			assertEquals(2, ShadowToast.shownToastCount());
			assertFalse(m.isFinishing());
			m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			// Reaching this line means the third press, made within the window, did not call
			// System.exit.
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
		assertTrue(m.isFinishing());
	}

	@Test
	public void newerVersionOpensDialogDownloadsAndHandsFileToInstaller() throws Exception {
		// A version equal to the current 1.0 (as the dialog text below shows) must open no dialog.
		AppVersionDto same = new AppVersionDto();
		same.setVersionCode(1);
		same.setVersionName("1.0");
		same.setDescription("");
		MeiMeiApplication.newVersion = same;
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowDialog.getLatestDialog());

		Environment.getExternalStorageDirectory().mkdirs();
		// The back end's newest version is 1.1, so this build shows the update dialog.
		MeiMeiApplication.newVersion = HttpMeiMeiClient.getInstance().getNewestAppVersion(); // as login does
		final MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog v = ShadowDialog.getLatestDialog();
		assertTrue(v.isShowing());
		assertEquals("当前版本：1.0, 发现新版本:1.1, 更新内容：",
				((TextView) v.findViewById(R.id.text_dialog_content)).getText().toString());
		assertEquals("1. 订单支持备注\n2. 商品支持阶梯价格\n3. 修复若干已知问题",
				((TextView) v.findViewById(R.id.text_dialog_msg)).getText().toString());
		v.findViewById(R.id.btn_dialog_yes).performClick();
		assertFalse(v.isShowing());
		Dialog p = ShadowDialog.getLatestDialog();
		assertTrue(p.isShowing());
		ProgressBar bar = (ProgressBar) p.findViewById(R.id.progressBar);

		final File apk = new File(Environment.getExternalStorageDirectory(), "meimei/meimei_supplier.apk");
		// Done once the installer intent has been sent and the file has reached the 64 KiB this
		// test expects from the back end.
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null && apk.length() == 64 * 1024);
		Intent it = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("application/vnd.android.package-archive", it.getType());
		assertEquals(apk.getAbsolutePath(), it.getData().getPath());
		assertTrue(bar.getProgress() >= 99);
	}

	/** Typed text with a space, '&', '%', '#' or '+' reaches the back end as typed. */
	@Test
	public void goodsAndShopPhoneTextArrivesAsTyped() throws Exception {
		HttpMeiMeiClient c = HttpMeiMeiClient.getInstance();
		GoodsDto g = c.getGoodsDetail("g1");
		// Each of these characters is misread if sent unencoded in a query or form body: space and
		// '+' as separators, '&' as a parameter break, '%' as an escape start and '#' as a
		// fragment.
		g.setDescribe("纯棉 100% & 麻, A+B #2");
		g.setBrandId("P&G");
		g.setGoodsNo("MM 2001");
		assertEquals(0, c.saveGoods(g));
		assertEquals("纯棉 100% & 麻, A+B #2", c.getGoodsDetail("g1").getDescribe());
		// With P&G as the brand filter, exactly g1 must match.
		List<GoodsDto> l = c.getGoodsList(null, "P&G", "", 1, 0, 1, 0); // the goods tab's brand filter
		assertEquals(1, l.size());
		assertEquals("g1", l.get(0).getGoodsId());
		assertEquals(1, c.isExistsGoodsNo(null, "MM 2001")); // the add screen's number check

		assertEquals(0, c.updateTelePhone(AppTestSupport.PHONE, "0755 8888 8888"));
		// Logging in again reloads the supplier record into preferences, so the stored phone is
		// what the back end now holds.
		AppTestSupport.login(AppTestSupport.PHONE);
		assertEquals("0755 8888 8888", MeiMeiApplication.getInstance().sp.getString("telePhone", ""));
	}
}
