package com.mm.supplier.shop;

import static com.mm.supplier.shop.ShopUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

	/** Types value, taps ok and returns the edit box after checking what the screen handed back. */
	private static void save(Activity a, int edit, int ok, String value, int code, String key, String spKey)
			throws Exception {
		((EditText) a.findViewById(edit)).setText(value);
		a.findViewById(ok).performClick();
		untilFinishing(a);
		assertEquals(code, shadowOf(a).getResultCode());
		assertEquals(value, shadowOf(a).getResultIntent().getStringExtra(key));
		assertEquals(value, sp(spKey));
		AppTestSupport.login(PHONE); // the server gives the new value back at the next login
		assertEquals(value, sp(spKey));
	}

	/** Opening the screen again and tapping ok without a change just closes it. */
	private static void unchangedCloses(Class<? extends Activity> c, int ok) {
		Activity a = Robolectric.buildActivity(c).setup().get();
		a.findViewById(ok).performClick();
		assertEquals(true, a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void payModeKeeps100CharactersAndSaves() throws Exception {
		Activity a = Robolectric.buildActivity(PayModeActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		EditText et = (EditText) a.findViewById(R.id.et_paytype);
		assertEquals(saved[0], et.getText().toString());
		et.setText("");
		a.findViewById(R.id.tv_ok_pay).performClick();
		assertEquals("支付方式不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		et.setText(repeat("转", 120));
		assertEquals(100, et.length());
		assertEquals("100", text(root, R.id.tv_num_paymode));
		assertEquals("最多可输入100个字", ShadowToast.getTextOfLatestToast());
		save(a, R.id.et_paytype, R.id.tv_ok_pay, "月结" + System.nanoTime() % 1000, 5, "payMode", "paymentWay");
		unchangedCloses(PayModeActivity.class, R.id.tv_ok_pay);
	}

	@Test
	public void phoneRefusesEmptyAndSaves() throws Exception {
		Activity a = Robolectric.buildActivity(ShopPhoneActivity.class).setup().get();
		assertEquals(saved[1], text(a.getWindow().getDecorView(), R.id.et_shop_tel));
		((EditText) a.findViewById(R.id.et_shop_tel)).setText("");
		a.findViewById(R.id.tv_ok_phone).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		save(a, R.id.et_shop_tel, R.id.tv_ok_phone, "020-8" + System.nanoTime() % 1000000, 6, "shopPhone", "telePhone");
		unchangedCloses(ShopPhoneActivity.class, R.id.tv_ok_phone);
	}

	@Test
	public void addressNeedsEightCharactersAndSaves() throws Exception {
		Activity a = Robolectric.buildActivity(ShopAddressActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		assertEquals(saved[2], text(root, R.id.et_adr_shop));
		((EditText) a.findViewById(R.id.et_adr_shop)).setText("广州市天河区1");
		assertEquals("7", text(root, R.id.tv_num));
		a.findViewById(R.id.tv_ok).performClick();
		assertEquals("输入的地址不能少于8个字", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// exactly 8 characters is enough, as the message says
		save(a, R.id.et_adr_shop, R.id.tv_ok, "广州天河" + (1000 + System.nanoTime() % 9000), 7, "shopAdr", "shopAddress");
		unchangedCloses(ShopAddressActivity.class, R.id.tv_ok);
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
		unchangedCloses(ShopNoticeActivity.class, R.id.tv_ok_notice);
	}
}
