/*
 * Hosts the shop fragment and checks three things: the texts it shows from saved values, the
 * banner of shop pictures with its dots, and the rows that open edit screens. open saves the first
 * picture path three times joined by '|', so the banner has three pages and three dots. edit
 * clicks a row and checks the screen it starts; for a positive request code it also delivers a
 * result and checks the text shown. The banner tests wait for the automatic slide to reach page 1,
 * and check that the banner of a detached view stops moving.
 */
package com.mm.supplier.shop;

import static com.mm.supplier.shop.ShopUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.frg.ShopFragment;
import com.mm.supplier.ui.OrdersNotesActivity;
import com.mm.supplier.ui.PayModeActivity;
import com.mm.supplier.ui.ShopAddressActivity;
import com.mm.supplier.ui.ShopNameActivity;
import com.mm.supplier.ui.ShopNoticeActivity;
import com.mm.supplier.ui.ShopPhoneActivity;
import com.mm.supplier.ui.UpdatePasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** The shop tab: the saved values, the banner of shop pictures and the rows that open the edit screens. */
@RunWith(RobolectricTestRunner.class)
public class ShopFragmentTest {
	private ActivityController<FragmentActivity> host;
	private View root;

	@Before
	public void open() throws Exception {
		AppTestSupport.login(AppTestSupport.PHONE);
		// The first path of the bar-separated list; the bar is escaped because split takes a
		// regular expression.
		String pic = sp("picPath").split("\\|")[0];
		putSp("picPath", pic + "|" + pic + "|" + pic); // three pages, in this client only
		host = host(new ShopFragment());
		root = host.get().findViewById(R.id.vp_banner).getRootView();
	}

	/** Clicks the row, checks the screen it opens and hands back value under key with code. */
	private void edit(int row, Class<?> screen, int code, String key, String value, int shown) {
		ShadowActivity sa = shadowOf(host.get());
		root.findViewById(row).performClick();
		Intent started = sa.getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// A code of 0 marks screens opened with no result to check, so only the started screen is
		// asserted.
		if (code > 0) {
			sa.receiveResult(started, code, new Intent().putExtra(key, value));
			assertEquals(value, text(root, shown));
		}
	}

	@Test
	public void showsSavedValuesAndTheValuesItsScreensHandBack() throws Exception {
		assertEquals(sp("shopName"), text(root, R.id.tv_shopname));
		assertEquals(sp("paymentWay"), text(root, R.id.tv_pay_mode));
		assertEquals(sp("telePhone"), text(root, R.id.tv_phone_shop));
		assertEquals(sp("shopAddress"), text(root, R.id.tv_address_shop));
		assertEquals(sp("shopNotice"), text(root, R.id.tv_notice_shop));
		edit(R.id.r_pay_mode, PayModeActivity.class, 5, "payMode", "现金", R.id.tv_pay_mode);
		edit(R.id.r_phone, ShopPhoneActivity.class, 6, "shopPhone", "020-1234", R.id.tv_phone_shop);
		edit(R.id.r_adds, ShopAddressActivity.class, 7, "shopAdr", "广州市越秀区北京路1号", R.id.tv_address_shop);
		// The notice row is the text view itself.
		edit(R.id.tv_notice_shop, ShopNoticeActivity.class, 8, "shopNotice", "今天休息", R.id.tv_notice_shop);
		edit(R.id.r_notes, OrdersNotesActivity.class, 0, null, null, 0);
		edit(R.id.linear_updatepwd, UpdatePasswordActivity.class, 0, null, null, 0);
		edit(R.id.tv_shopname, ShopNameActivity.class, 0, null, null, 0);
		// what the name screen saved shows when the tab comes back
		String pic = sp("picPath").split("\\|")[0];
		putSp("shopName", "新店名");
		// Back to a single picture, so the resumed tab must rebuild the banner with one page and
		// one dot.
		putSp("picPath", pic);
		// A full cycle from pause to resume, as when the tab comes back; the checks below need the
		// tab to read the saved values again.
		host.pause().stop().restart().start().resume();
		assertEquals("新店名", text(root, R.id.tv_shopname));
		assertEquals(1, ((ViewGroup) root.findViewById(R.id.viewGroup)).getChildCount());
		assertEquals(1, ((ViewPager) root.findViewById(R.id.vp_banner)).getAdapter().getCount());
	}

	@Test
	public void bannerSlidesByItselfAndBySwipe() throws Exception {
		final ViewPager vp = (ViewPager) root.findViewById(R.id.vp_banner);
		ViewGroup dots = (ViewGroup) root.findViewById(R.id.viewGroup);
		assertEquals(3, vp.getAdapter().getCount());
		assertEquals(3, dots.getChildCount());
		// The automatic slide moves from page 0 to page 1.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return vp.getCurrentItem() == 1;
			}
		});
		assertDots(dots, 1);
		// a swipe to the right goes back to the first picture, which the slide alone never does from page 1
		vp.beginFakeDrag();
		// Dragging right by 80% of the width moves one page back.
		vp.fakeDragBy(vp.getWidth() * 0.8f);
		vp.endFakeDrag();
		assertEquals(0, vp.getCurrentItem());
		assertDots(dots, 0);
		// The slide starts again after the swipe and reaches page 1 once more.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return vp.getCurrentItem() == 1;
			}
		});
	}

	@Test
	public void aTabSwitchStopsTheBannerOfTheGoneViewAndTheNewViewSlides() throws Exception {
		FragmentManager fm = host.get().getSupportFragmentManager();
		Fragment f = fm.findFragmentById(android.R.id.content);
		ViewPager old = (ViewPager) root.findViewById(R.id.vp_banner);
		fm.beginTransaction().detach(f).commit(); // the tab's view goes
		fm.executePendingTransactions();
		// Real time plus a main looper idle let anything already posted run before the current
		// page is noted.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		int at = old.getCurrentItem();
		// Over three seconds of real time with the page unchanged shows that the gone view's
		// banner no longer moves.
		Thread.sleep(3200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(at, old.getCurrentItem());
		fm.beginTransaction().attach(f).commit(); // and comes back
		fm.executePendingTransactions();
		// attach builds a new view, so the banner is looked up again in it.
		final ViewPager vp = (ViewPager) f.getView().findViewById(R.id.vp_banner);
		AppTestSupport.waitFor(() -> vp.getCurrentItem() == 1);
	}

	private void assertDots(ViewGroup dots, int red) {
		// Dots are compared by constant state, which drawables loaded from the same resource
		// share, so assertSame tells red from dark.
		Drawable.ConstantState on = host.get().getResources().getDrawable(R.drawable.dot_red).getConstantState();
		Drawable.ConstantState off = host.get().getResources().getDrawable(R.drawable.dot_dark).getConstantState();
		for (int i = 0; i < dots.getChildCount(); i++)
			assertSame("dot " + i, i == red ? on : off, dots.getChildAt(i).getBackground().getConstantState());
	}
}
