/*
 * Hosts the customer fragment under Robolectric and checks the two layouts it picks by the
 * logged-in account. One is the customer list with search, next page and pull to refresh; the
 * other is a call layout with a dial button. The ShopUi helpers host the fragment, wait for row
 * counts and read row texts. Each list check waits on a row count because loads finish later.
 */
package com.mm.supplier.shop;

import static com.mm.supplier.shop.ShopUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.frg.CustomerFragment;
import com.mm.supplier.view.RefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The customer tab: the customers with search, refresh and next page, or the call layout. */
@RunWith(RobolectricTestRunner.class)
public class CustomerFragmentTest {

	@Test
	public void customersPageSearchAndRefresh() throws Exception {
		// This account gets the list layout, with r_customer shown and l_customer gone.
		AppTestSupport.login(AppTestSupport.PHONE); // userType "0"
		ActivityController<?> host = host(new CustomerFragment());
		View root = host.get().findViewById(R.id.lv_customer).getRootView();
		assertEquals(View.VISIBLE, root.findViewById(R.id.r_customer).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.l_customer).getVisibility());
		RefreshListView lv = (RefreshListView) root.findViewById(R.id.lv_customer);
		EditText et = (EditText) root.findViewById(R.id.et_search_customer);
		// A first page of ten; the next page adds three, for 13 customers in all.
		untilRows(lv, 10);
		View first = row(lv, 0);
		assertEquals("好邻居便利店", text(first, R.id.tv_shopname_customer));
		assertEquals("王丽", text(first, R.id.tv_name_customer));
		assertEquals("13910000001", text(first, R.id.tv_tel_customer));
		assertEquals("广州市天河区体育西路12号", text(first, R.id.tv_address_customer));
		lv.onLoad(); // the list reached its footer
		untilRows(lv, 13);
		// a search after the next page starts again at page 1: the four supermarkets only
		et.setText("超市");
		et.requestFocus();
		shadowOf(host.get()).setCurrentFocus(et);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		untilRows(lv, 4);
		for (int i = 0; i < 4; i++)
			assertTrue(text(row(lv, i), R.id.tv_shopname_customer).contains("超市"));
		et.setText("");
		root.findViewById(R.id.iv_search_customer).performClick();
		// An empty search by the icon gives back the unfiltered first page of ten, not the 13 rows
		// loaded before.
		untilRows(lv, 10);
		lv.onLoad();
		untilRows(lv, 13);
		// A pull after paging starts again at page one and drops back to ten rows.
		pullDown(lv);
		untilRows(lv, 10);
		lv.onLoad();
		untilRows(lv, 13);
		et.setText("便利");
		root.findViewById(R.id.iv_search_customer).performClick();
		// Three matches for this word, counted again from page one after the 13 rows.
		untilRows(lv, 3);
	}

	@Test
	public void aFailedLoadEndsTheSpinnerSaysSoAndAPullTriesAgain() throws Exception {
		AppTestSupport.login(AppTestSupport.PHONE);
		// Keeps the stub's port so the finally block can reconnect to it.
		String port = AppTestSupport.offline(); // no network
		final View root;
		try {
			root = host(new CustomerFragment()).get().findViewById(R.id.lv_customer).getRootView();
			// The progress bar going away shows that the failed first load ended its spinner.
			AppTestSupport.waitFor(() -> root.findViewById(R.id.pgb_customer).getVisibility() == View.GONE);
			assertEquals("加载客户信息失败", ShadowToast.getTextOfLatestToast());
			pullDown((RefreshListView) root.findViewById(R.id.lv_customer));
			// The header back at its pull text shows that the failed refresh ended.
			AppTestSupport.waitFor(() -> "下拉刷新...".equals(text(root, R.id.tv_head_tip)));
		} finally {
			AppTestSupport.online(port);
		}
		RefreshListView lv = (RefreshListView) root.findViewById(R.id.lv_customer);
		// The list stays visible after the failures, so a pull can try again.
		assertEquals(View.VISIBLE, lv.getVisibility());
		pullDown(lv);
		untilRows(lv, 10);
	}

	@Test
	public void callLayoutDialsTheService() throws Exception {
		// This account type gets the call layout and no list.
		AppTestSupport.login(AppTestSupport.PHONE_CALL); // userType "1"
		ActivityController<?> host = host(new CustomerFragment());
		View root = host.get().findViewById(R.id.l_customer);
		assertEquals(View.VISIBLE, root.getVisibility());
		assertEquals(View.GONE, host.get().findViewById(R.id.r_customer).getVisibility());
		host.get().findViewById(R.id.tv_call).performClick();
		Intent call = shadowOf(host.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial intent carries the service number as a tel: URI.
		assertEquals("tel:4008001234", call.getDataString());
	}
}
