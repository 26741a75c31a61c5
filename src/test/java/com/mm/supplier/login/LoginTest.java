/*
 * Drives LoginActivity and provides the toast, started-screen, countdown and typing helpers that
 * AccountScreensTest also imports. Each test starts from a fresh client. The helpers poll through
 * AppTestSupport.waitFor because a click's toast or started screen appears only once its work
 * completes. The tests cover the login checks and what a successful login stores, the register
 * dialog shown for an unregistered phone, the application's list of live pages, and the
 * customer-service and forgot-password dialogs.
 */
package com.mm.supplier.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.ui.FindPasswordActivity;
import com.mm.supplier.ui.LoginActivity;
import com.mm.supplier.ui.MainActivity;
import com.mm.supplier.ui.RegisterActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 登录页: 登录、未注册手机号的注册框、客服框和忘记密码框 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		AppTestSupport.freshClient();
	}

	/** 点击 v, 等到出现提示, 返回提示文字 */
	static String toastOf(View v) throws Exception {
		// Clearing the toast record first makes the wait end on a toast raised by this click, not
		// one left by an earlier step.
		ShadowToast.reset();
		v.performClick();
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/** 等到 a 打开下一个页面, 返回它的类名 */
	static String started(final Activity a) throws Exception {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent queued so getNextStartedActivity below can consume it;
				// once it is consumed, the next call waits for a newly started screen.
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** 等到按钮上开始倒计时 (短信验证码已发出) */
	static void waitCountdown(final TextView btn) throws Exception {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The text ends with the seconds unit only during the countdown, which starts once
				// the SMS request has been sent.
				return btn.getText().toString().endsWith("秒");
			}
		});
	}

	/**
	 * Separate overloads exist because the register dialog's fields live in the dialog's own view
	 * tree, not in the activity's.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void type(Dialog d, int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	private static LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** 空手机号晃动、空密码和错误密码有提示; 登录保存供应商资料和头像, 打开主界面, 下次登录页显示它们 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the README's start draws the app
	public void loginSavesSupplierAndOpensMain() throws Exception {
		LoginActivity a = open();
		View login = a.findViewById(R.id.btn_login);
		// An empty phone starts an animation on the phone field and opens nothing; no toast is
		// involved.
		login.performClick();
		assertNotNull(a.findViewById(R.id.et_phone).getAnimation());
		assertNull(shadowOf(a).peekNextStartedActivity());
		type(a, R.id.et_phone, AppTestSupport.PHONE);
		assertEquals("请输入密码", toastOf(login));
		type(a, R.id.et_pwd, "wrong");
		assertEquals("密码错误", toastOf(login));
		type(a, R.id.et_pwd, AppTestSupport.PASSWORD);
		// A plain click here, since success opens MainActivity instead of showing a toast.
		login.performClick();
		assertEquals(MainActivity.class.getName(), started(a));
		SharedPreferences sp = MeiMeiApplication.getInstance().sp;
		assertEquals("u1", sp.getString("proUserId", ""));
		assertEquals(AppTestSupport.PHONE, sp.getString("phoneNo", ""));

		// 再打开登录页: 手机号已填, 头像是登录时存下的店铺第一张图, 不是默认图
		LoginActivity again = open();
		assertEquals(AppTestSupport.PHONE, ((TextView) again.findViewById(R.id.et_phone)).getText().toString());
		ImageView logo = (ImageView) again.findViewById(R.id.iv_logo);
		// sameAs compares pixel data, so the logo shown on the new login page must decode to the
		// same image as the file saved at login.
		File saved = new File(Environment.getExternalStorageDirectory(), "mmsupplier/head_portrait.JPEG");
		Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
		assertTrue(shown.sameAs(BitmapFactory.decodeStream(new FileInputStream(saved))));

		// A second account overwrites the same preference keys, so proUserId changes from u1 to
		// u2.
		type(again, R.id.et_phone, AppTestSupport.PHONE_CALL);
		type(again, R.id.et_pwd, AppTestSupport.PASSWORD);
		again.findViewById(R.id.btn_login).performClick();
		assertEquals(MainActivity.class.getName(), started(again));
		assertEquals("u2", sp.getString("proUserId", ""));
		assertEquals("1", sp.getString("userType", ""));
	}

	/** 未注册的手机号 (返回 1) 打开注册框: 图片验证码、短信验证码和两次密码注册它, 之后能登录 */
	@Test
	public void unregisteredPhoneRegistersInDialog() throws Exception {
		String phoneNo = AppTestSupport.freshPhone();
		String sid = AppTestSupport.session();
		int before = Codes.picCount(sid);
		LoginActivity a = open();
		type(a, R.id.et_phone, phoneNo);
		type(a, R.id.et_pwd, "abc123");
		// Logging in with an unregistered phone opens the register dialog, which requests a
		// picture code for the session counted above.
		a.findViewById(R.id.btn_login).performClick();
		String pic = Codes.nextPicCode(sid, before);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(View.VISIBLE, d.findViewById(R.id.rlayout_phoneCode).getVisibility());

		TextView getCode = (TextView) d.findViewById(R.id.tv_getPhonecode);
		// With the picture code still empty, get-code only prompts for it.
		assertEquals("请输入图片验证码", toastOf(getCode));
		type(d, R.id.et_picCode, pic);
		getCode.performClick();
		waitCountdown(getCode);
		View yes = d.findViewById(R.id.btn_dialog_yes);
		type(d, R.id.et_setPwd, "abc123");
		type(d, R.id.et_repeatSetPwd, "abc124");
		assertEquals("密码不一致", toastOf(yes));
		type(d, R.id.et_repeatSetPwd, "abc123");
		type(d, R.id.et_phoneCode, Codes.smsCode(phoneNo));
		assertEquals("注册成功", toastOf(yes));
		assertFalse(d.isShowing());

		// The phone is now registered with abc123, which is still in the password field, so the
		// same click opens the main screen.
		a.findViewById(R.id.btn_login).performClick();
		assertEquals(MainActivity.class.getName(), started(a));
	}

	/** 按返回离开登录页后再打开: 应用只记着新的登录页, 不再拿着已销毁的那个 */
	@Test
	public void loginPageLeftByBackIsNotKept() {
		ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
		left.get().onBackPressed();
		// Taking the left page through pause, stop and destroy lets the assertion check that
		// activityList holds only the newly opened page.
		left.pause().stop().destroy();
		LoginActivity a = open();
		assertEquals(Arrays.asList(a), MeiMeiApplication.getInstance().activityList);
	}

	/** 客服框显示工作时间和所拨的客服电话; 忘记密码框打开找回密码页; 注册打开注册页 */
	@Test
	public void dialogsOpenTheirScreens() throws Exception {
		LoginActivity a = open();
		a.findViewById(R.id.tv_call).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.work_time), ((TextView) d.findViewById(R.id.btn01)).getText().toString());
		TextView call = (TextView) d.findViewById(R.id.btn02);
		String number = a.getString(R.string.call_phone);
		assertTrue(call.getText().toString().contains(number));
		call.performClick();
		// getNextStartedActivity consumes the dial intent, so started(a) below sees only the
		// find-password screen.
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + number, dial.getDataString());

		a.findViewById(R.id.tv_forget).performClick();
		d = ShadowDialog.getLatestDialog();
		// The forgot-password dialog uses the same view ids as the service dialog, with btn02
		// hidden.
		assertEquals(View.GONE, d.findViewById(R.id.btn02).getVisibility());
		d.findViewById(R.id.btn01).performClick();
		assertEquals(FindPasswordActivity.class.getName(), started(a));
		assertFalse(d.isShowing());

		a.findViewById(R.id.tv_register).performClick();
		assertEquals(RegisterActivity.class.getName(), started(a));
	}
}
