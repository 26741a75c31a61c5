/*
 * Registration screen: a captcha image is fetched on a worker thread when the screen opens and
 * again on each tap of the image. An SMS code request is sent once the typed captcha and phone
 * number pass local checks. Registration is sent once all four fields are non-empty. Each of the
 * three worker threads calls the shared HTTP client and posts its result to the single main-thread
 * handler, keyed by what (0 image, 1 SMS code, 2 registration). The handler then sets the image,
 * starts the countdown or shows a toast.
 */
package com.mm.supplier.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.supplier.R;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.MyCountTimer;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * FUNCTION: 注册界面
 */
@SuppressLint("HandlerLeak")
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back;
	private EditText et_phone; // 输入的手机号
	private	EditText et_repeatSetPwd; // 确认输入输入的密码
	private EditText et_picCode; // 输入的图片验证码
	private EditText et_phoneCode; // 输入接收到的短信验证码
	private ImageView iv_getPicCode; // 图片验证码
	private TextView tv_getPhonecode; // 向该手机发命令，获取手机验证码
	private Button btn_register;
	/**
	 * One client instance is shared by all three worker threads, and every call on it is made off
	 * the main thread.
	 */
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private TextView tv_title;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register);
		init();
		// The first captcha is requested only after init has bound iv_getPicCode, because the
		// handler writes the bitmap into that view.
		new getPicCodeThread().start();
	}
	
	private void init() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_repeatSetPwd = (EditText) findViewById(R.id.et_repeatSetPwd);
		et_picCode = (EditText) findViewById(R.id.et_picCode);
		et_phoneCode = (EditText) findViewById(R.id.et_phoneCode);
		iv_getPicCode = (ImageView) findViewById(R.id.iv_getPicCode);
		tv_getPhonecode = (TextView) findViewById(R.id.tv_getPhonecode);
		tv_title.setText(R.string.register);
		btn_register = (Button) findViewById(R.id.btn_register);
		iv_back.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		iv_getPicCode.setOnClickListener(this);
		tv_getPhonecode.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_getPicCode:
			new getPicCodeThread().start();
			break;
		case R.id.tv_getPhonecode:
			String pic_Code = et_picCode.getText().toString().trim();
			String phoneNo = et_phone.getText().toString().trim();
			// The checks run in the order captcha, empty phone, phone format; only the first
			// failure is toasted and no request is sent.
			if ("".equals(pic_Code)) {
				UiTools.showToastInfo(this, "请输入图片验证码");
				et_picCode.setFocusable(true);
			} else if ("".equals(phoneNo)) {
				UiTools.showToastInfo(this, "请输入手机号");
				et_phone.setFocusable(true);
			} else if (!UiTools.isMobileNO(phoneNo)) {
				UiTools.showToastInfo(this, "输入的手机号码格式不对");
				et_phone.setFocusable(true);
			} else {
				// If the server answers 0, the handler disables this text view and starts its
				// countdown.
				new getPhoneCodeThread(phoneNo, pic_Code).start();
			}
			break;
		case R.id.btn_register:
			// 00-提交成功(注册成功) 01-该手机号已被注册, 02-图片验证码错误, 03-短信验证码错误
			String phone = et_phone.getText().toString().trim();
			// Only the repeat-password field is read, and its value is what gets sent as the
			// password.
			String pwd = et_repeatSetPwd.getText().toString().trim();
			String picCode = et_picCode.getText().toString().trim();
			String phoneCode = et_phoneCode.getText().toString().trim();
			// Unlike the SMS path, this path checks only that each field is non-empty, not the
			// phone format.
			checkRegisterTxt(phone, pwd, picCode, phoneCode);
			break;
		default:
			break;
		}
	}

	/**
	 * Validates in the order phone, password, captcha, SMS code and toasts only the first empty
	 * one. For example, a filled phone with a blank password shows the password prompt and starts
	 * no thread.
	 */
	private void checkRegisterTxt(String phone, String pwd, String picCode, String phoneCode) {
		if ("".equals(phone)) {
			UiTools.showToastInfo(RegisterActivity.this, "手机号不能为空");
		} else if ("".equals(pwd)) {
			UiTools.showToastInfo(RegisterActivity.this, "请输入密码");
		} else if ("".equals(picCode)) {
			UiTools.showToastInfo(RegisterActivity.this, "图片验证码不能为空");
		} else if ("".equals(phoneCode)) {
			UiTools.showToastInfo(RegisterActivity.this, "手机验证码不能为空");
		} else {
			new RegisterThread(phone, pwd, picCode, phoneCode).start(); // 提交注册信息	
		}
	}
	
	/**
	 * Runs on the main thread, the only place these views are touched. msg.what selects the
	 * request type and arg1 carries the server code; -1 means the worker caught an exception.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Bitmap picCodeBitmap = (Bitmap) msg.obj;
				iv_getPicCode.setImageBitmap(picCodeBitmap);
				break;
			case 1:
				switch (msg.arg1) {
				case 0:
					// 发送完验证码成功，开始倒计时
					tv_getPhonecode.setClickable(false);
					// Clickability is turned off first so further taps cannot send another SMS
					// request. MyCountTimer is given the view and the black and white colours.
					new MyCountTimer(tv_getPhonecode, Color.BLACK, Color.WHITE).start();
					break;
				case 1:
					UiTools.showToastInfo(RegisterActivity.this, "图片验证码错误");
					break;
				case -1:
					UiTools.showToastInfo(RegisterActivity.this, "获取验证码异常");
					break;
				default:
					break;
				}
				break;
			case 2:
				switch (msg.arg1) {
				case 0:
					// Success shows only a toast; the screen stays open.
					UiTools.showToastInfo(RegisterActivity.this, "注册成功");
					break;
				case 1:
					UiTools.showToastInfo(RegisterActivity.this, "该手机号已被注册");
					break;
				case 2:
					UiTools.showToastInfo(RegisterActivity.this, "图片验证码错误");
					break;
				case 3:
					UiTools.showToastInfo(RegisterActivity.this, "短信验证码错误");
					break;
				case -1:
					UiTools.showToastInfo(RegisterActivity.this, "注册出现异常");
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Captures the four field values at tap time, so later edits do not change the request already
	 * in flight.
	 */
	private class RegisterThread extends Thread {
		
		private String phoneNo;
		private String userPwd;
		private String picCode;
		private String phoneCode;

		public RegisterThread(String phoneNo, String userPwd, String picCode,
				String phoneCode) {
			this.phoneNo = phoneNo;
			this.userPwd = userPwd;
			this.picCode = picCode;
			this.phoneCode = phoneCode;
		}

		@Override
		public void run() {
			super.run();
			try {
				// If register throws, the handler gets -1 for this attempt.
				Message msg = Message.obtain(handler, 2);
				// Blocking network call. arg1 is whatever code the client returns, and codes the
				// handler does not list fall to its silent default.
				msg.arg1 = httpClient.register(phoneNo, userPwd, picCode, phoneCode);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				handler.obtainMessage(2, -1, 0).sendToTarget();
			}
		}
		
	}
	
	private class getPhoneCodeThread extends Thread {
		
		private  String picCode;
		private  String phoneNo;
		
		public getPhoneCodeThread(String phoneNo, String picCode) {
			this.phoneNo = phoneNo;
			this.picCode = picCode;
		}
		
		@Override
		public void run() {
			try {
				Message msg = Message.obtain(handler, 1);
				// The handler treats 0 as sent, which starts the countdown, and 1 as a wrong
				// captcha.
				msg.arg1 = httpClient.getPhoneCode(phoneNo, picCode);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				handler.obtainMessage(1, -1, 0).sendToTarget();
			}
		}
		
	}
	
	/**
	 * Fetches a fresh captcha bitmap and passes it to the handler as obj with what 0.
	 */
	private class getPicCodeThread extends Thread {
		
		@Override
		public void run() {
			super.run();
			Bitmap picBitmap = null;
			try {
				Message msg = Message.obtain(handler, 0);
				picBitmap = httpClient.getPicCode();
				msg.obj = picBitmap;
				handler.sendMessage(msg);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
