/*
 * Runs the register, find-password and update-password screens against a back end whose codes the
 * tests read from its log through Codes. Each test starts from a fresh client, a new phone number
 * and a session id, and first counts the picture codes the log already holds for that session, so
 * nextPicCode can wait for the one the screen requests. Toasts are raised and read through
 * LoginTest's helpers, and SMS codes are read only after the get-code button shows its countdown.
 * Each test ends by logging in through HttpMeiMeiClient to confirm the back end took the new
 * password.
 */
package com.mm.supplier.login;

import static com.mm.supplier.login.LoginTest.toastOf;
import static com.mm.supplier.login.LoginTest.type;
import static com.mm.supplier.login.LoginTest.waitCountdown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.ui.FindPasswordActivity;
import com.mm.supplier.ui.RegisterActivity;
import com.mm.supplier.ui.UpdatePasswordActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 注册页、找回密码页、修改密码页 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private String phoneNo;
	private String sid;
	/**
	 * The session's picture-code count before a screen is built; it is taken again before each new
	 * screen so the next wait ends only on that screen's code.
	 */
	private int before;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.freshClient();
		phoneNo = AppTestSupport.freshPhone();
		sid = AppTestSupport.session();
		before = Codes.picCount(sid);
	}

	/** 手机号格式不对、短信验证码错、手机号已注册各有提示; 新手机号注册成功后能登录 */
	@Test
	public void registerScreenRegistersNewPhone() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals("注册", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		TextView getCode = (TextView) a.findViewById(R.id.tv_getPhonecode);
		View register = a.findViewById(R.id.btn_register);
		type(a, R.id.et_picCode, Codes.nextPicCode(sid, before));
		type(a, R.id.et_phone, "12345");
		assertEquals("输入的手机号码格式不对", toastOf(getCode));
		type(a, R.id.et_phone, phoneNo);
		getCode.performClick();
		// The countdown shows once the SMS request has gone out, so the log now holds the code
		// that smsCode reads below.
		waitCountdown(getCode);
		type(a, R.id.et_repeatSetPwd, "pw0001");
		type(a, R.id.et_phoneCode, "x");
		assertEquals("短信验证码错误", toastOf(register));
		type(a, R.id.et_phoneCode, Codes.smsCode(phoneNo));
		assertEquals("注册成功", toastOf(register));
		// A result of 0 from login is the success value these tests expect from the client.
		assertEquals(0, HttpMeiMeiClient.getInstance().login(phoneNo, "pw0001"));

		// 已注册的手机号
		before = Codes.picCount(sid);
		RegisterActivity b = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		getCode = (TextView) b.findViewById(R.id.tv_getPhonecode);
		type(b, R.id.et_picCode, Codes.nextPicCode(sid, before));
		// AppTestSupport.PHONE is already registered, so with valid codes the register button
		// answers with the already-registered toast.
		type(b, R.id.et_phone, AppTestSupport.PHONE);
		getCode.performClick();
		waitCountdown(getCode);
		type(b, R.id.et_repeatSetPwd, "pw0001");
		type(b, R.id.et_phoneCode, Codes.smsCode(AppTestSupport.PHONE));
		assertEquals("该手机号已被注册", toastOf(b.findViewById(R.id.btn_register)));
	}

	/** 每个空输入框和两次密码不一致的提示, 手机号不对、图片验证码错、短信验证码错; 都对时重置密码, 4 秒后关闭 */
	@Test
	public void findPasswordResetsIt() throws Exception {
		AppTestSupport.register(phoneNo, "old111");
		before = Codes.picCount(sid);
		FindPasswordActivity a = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		String pic = Codes.nextPicCode(sid, before);
		View done = a.findViewById(R.id.btn_done);
		int[] ids = { R.id.et_phone_findpwd, R.id.et_piccode, R.id.et_code_findpwd, R.id.et_newpwd_findpwd,
				R.id.et_repeatpwd_findpwd };
		String[] empty = { "请输入手机号", "请输入图片验证码", "请输入手机验证码", "请输入新密码", "请重新输入密码" };
		String[] values = { "123", "abcd", "x", "new222", "new223" };
		// Each pass clicks done with one more field filled: at i = 0 nothing is filled and the
		// phone prompt shows; at i = 4 four fields are filled and the repeat-password prompt
		// shows. After the loop all five are set, with the two passwords differing.
		for (int i = 0; i < ids.length; i++) {
			assertEquals(empty[i], toastOf(done));
			type(a, ids[i], values[i]);
		}
		assertEquals("输入的密码不一致", toastOf(done));
		type(a, R.id.et_repeatpwd_findpwd, "new222");

		// With done's form checks passed, the phone and picture-code checks run through the
		// get-code button: "123" fails the phone check, then "abcd" fails the picture-code check.
		TextView getCode = (TextView) a.findViewById(R.id.iv_code);
		assertEquals("手机号不正确", toastOf(getCode));
		type(a, R.id.et_phone_findpwd, phoneNo);
		assertEquals("图片验证码错误", toastOf(getCode));
		type(a, R.id.et_piccode, pic);
		getCode.performClick();
		waitCountdown(getCode);
		assertEquals("短信验证码错误", toastOf(done));
		type(a, R.id.et_code_findpwd, Codes.smsCode(phoneNo));
		assertEquals("已成功找回密码", toastOf(done));
		assertFalse(a.isFinishing());
		// The screen closes itself after a delay; advancing the main looper by 4 seconds runs that
		// posted close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(a.isFinishing());
		assertEquals(0, HttpMeiMeiClient.getInstance().login(phoneNo, "new222"));
	}

	/** 旧密码不对 (本地和后台)、两次新密码不一致、没填或填错验证码各有提示; 都对时改掉密码并关闭 */
	@Test
	public void updatePasswordChangesIt() throws Exception {
		AppTestSupport.register(phoneNo, AppTestSupport.PASSWORD);
		AppTestSupport.login(phoneNo);
		before = Codes.picCount(sid);
		UpdatePasswordActivity a = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		assertEquals("修改密码", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		String pic = Codes.nextPicCode(sid, before);
		View done = a.findViewById(R.id.btn_done_update);
		// A wrong old password is refused before any request and clears its field, as the next
		// assertion shows.
		type(a, R.id.et_oldpwd_reset, "nope");
		assertEquals("旧密码不正确", toastOf(done));
		assertEquals("", ((TextView) a.findViewById(R.id.et_oldpwd_reset)).getText().toString());
		type(a, R.id.et_oldpwd_reset, AppTestSupport.PASSWORD);
		type(a, R.id.et_newpwd_reset, "up333");
		type(a, R.id.et_repwd_reset, "up334");
		assertEquals("输入的密码不一致", toastOf(done));
		type(a, R.id.et_repwd_reset, "up333");
		assertEquals("请输入验证码", toastOf(done));
		type(a, R.id.et_piccode_reset, "abcd");
		assertEquals("验证码错误", toastOf(done));
		type(a, R.id.et_piccode_reset, pic);

		// 本地存的旧密码和后台的不一样时, 后台说旧密码错误
		MeiMeiApplication app = MeiMeiApplication.getInstance();
		// Storing the stale password in the app's preferences makes the local check pass while the
		// back end still holds the real one, so the toast here comes from the back end's refusal.
		app.editor.putString("userPwd", "stale9").commit();
		type(a, R.id.et_oldpwd_reset, "stale9");
		assertEquals("旧密码错误", toastOf(done));
		// The real password is restored first, or the local check would still compare against the
		// stale one.
		app.editor.putString("userPwd", AppTestSupport.PASSWORD).commit();
		type(a, R.id.et_oldpwd_reset, AppTestSupport.PASSWORD);
		assertEquals("修改密码成功", toastOf(done));
		assertTrue(a.isFinishing());
		// On success the new password replaces the stored userPwd.
		assertEquals("up333", app.sp.getString("userPwd", ""));
		assertEquals(0, HttpMeiMeiClient.getInstance().login(phoneNo, "up333"));
	}
}
