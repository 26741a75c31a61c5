package com.mm.supplier.shop;

import static com.mm.supplier.shop.ShopUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.PayModeActivity;
import com.mm.supplier.ui.ShopAddressActivity;
import com.mm.supplier.ui.ShopNoticeActivity;
import com.mm.supplier.ui.ShopPhoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/**
 * The four edit screens of the shop tab, as the supplier of the call-layout account uses them:
 * each saves on the server, keeps the value and hands it back; the stored values are put back after.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopSettingsTest {
	private static final String PHONE = AppTestSupport.PHONE_CALL;
	private String[] saved;

	@Before
	public void login() throws Exception {
		AppTestSupport.login(PHONE);
		saved = new String[] { sp("paymentWay"), sp("telePhone"), sp("shopAddress"), sp("shopNotice") };
	}

	@After
	public void restore() throws Exception {
		HttpMeiMeiClient c = HttpMeiMeiClient.getInstance();
		c.updatePaymentWay(PHONE, URLEncoder.encode(saved[0], "UTF-8"));
		c.updateTelePhone(PHONE, saved[1]);
		c.updateShopAddress(PHONE, URLEncoder.encode(saved[2], "UTF-8"));
		c.updateShopNotice(PHONE, URLEncoder.encode(saved[3], "UTF-8"));
	}

	/** A text the screen refuses: it tells why and stays open. */
	private static void refuses(Activity a, int edit, int ok, String value, String why) {
		((EditText) a.findViewById(edit)).setText(value);
		a.findViewById(ok).performClick();
		assertEquals(why, ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	/**
	 * Types value and taps ok: the screen hands it back under key with code, keeps it and the server
	 * has it; opened again, ok without a change just closes it.
	 */
	private static void save(Activity a, int edit, int ok, String value, int code, String key, String spKey)
			throws Exception {
		((EditText) a.findViewById(edit)).setText(value);
		a.findViewById(ok).performClick();
		untilFinishing(a);
		assertEquals(code, shadowOf(a).getResultCode());
		assertEquals(value, shadowOf(a).getResultIntent().getStringExtra(key));
		assertEquals(value, sp(spKey));
		AppTestSupport.login(PHONE);
		assertEquals(value, sp(spKey));
		Activity again = Robolectric.buildActivity(a.getClass()).setup().get();
		again.findViewById(ok).performClick();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}

	@Test
	public void payModeKeeps100CharactersAndSaves() throws Exception {
		Activity a = Robolectric.buildActivity(PayModeActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		EditText et = (EditText) a.findViewById(R.id.et_paytype);
		assertEquals(saved[0], et.getText().toString());
		refuses(a, R.id.et_paytype, R.id.tv_ok_pay, "", "支付方式不能为空");
		et.setText(repeat("转", 120));
		assertEquals(100, et.length());
		assertEquals("100", text(root, R.id.tv_num_paymode));
		assertEquals("最多可输入100个字", ShadowToast.getTextOfLatestToast());
		// the back end can't be reached: the waiting dialog closes, the screen stays
		String port = AppTestSupport.offline(); // no network
		try {
			et.setText("现结" + System.nanoTime() % 1000);
			a.findViewById(R.id.tv_ok_pay).performClick();
			AppTestSupport.waitFor(() -> "有异常".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			AppTestSupport.online(port);
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
		save(a, R.id.et_paytype, R.id.tv_ok_pay, "月结" + System.nanoTime() % 1000, 5, "payMode", "paymentWay");
	}

	@Test
	public void phoneRefusesEmptyAndSaves() throws Exception {
		Activity a = Robolectric.buildActivity(ShopPhoneActivity.class).setup().get();
		assertEquals(saved[1], text(a.getWindow().getDecorView(), R.id.et_shop_tel));
		refuses(a, R.id.et_shop_tel, R.id.tv_ok_phone, "", "手机号不能为空");
		save(a, R.id.et_shop_tel, R.id.tv_ok_phone, "020-8" + System.nanoTime() % 1000000, 6, "shopPhone", "telePhone");
	}

	@Test
	public void addressNeedsEightCharactersAndSaves() throws Exception {
		Activity a = Robolectric.buildActivity(ShopAddressActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		assertEquals(saved[2], text(root, R.id.et_adr_shop));
		refuses(a, R.id.et_adr_shop, R.id.tv_ok, "广州市天河区1", "输入的地址不能少于8个字");
		assertEquals("7", text(root, R.id.tv_num));
		// exactly 8 characters is enough, as the message says
		save(a, R.id.et_adr_shop, R.id.tv_ok, "广州天河" + (1000 + System.nanoTime() % 9000), 7, "shopAdr", "shopAddress");
	}

	@Test
	public void noticeCutsAt100AndSaves() throws Exception {
		Activity a = Robolectric.buildActivity(ShopNoticeActivity.class).setup().get();
		EditText et = (EditText) a.findViewById(R.id.et_notice_shop);
		et.setText(repeat("休", 101));
		assertEquals(100, et.length());
		assertEquals("最多可输入100个字", ShadowToast.getTextOfLatestToast());
		save(a, R.id.et_notice_shop, R.id.tv_ok_notice, "国庆休息" + System.nanoTime() % 1000 + "天", 8, "shopNotice",
				"shopNotice");
	}
}
