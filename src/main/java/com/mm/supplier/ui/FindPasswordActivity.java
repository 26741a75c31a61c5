/*
 * Drives a password reset through three background requests whose results return to the UI thread
 * through one Handler. On start it fetches an image captcha (message what 0), and it fetches a new
 * one when the image is tapped. The SMS button checks the phone number and requests a code with
 * the captcha text (what 1). The done button validates every field and, when the network is up,
 * submits the reset (what 2). Before each worker thread starts, the UI thread copies field text
 * into shared String fields, and the handler maps the int result carried in arg1 to toasts, a
 * countdown or closing the screen.
 */
package com.mm.supplier.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.mm.supplier.R;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.IsNetworkUtils;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;
import com.mm.supplier.view.MyCountTimer;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back, iv_piccode;
	private Button btn_done, btn_phonecode;
	private ClearEditText et_phone, et_code, et_newpwd, et_repert_pwd, et_piccode;
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private Bitmap codeBitmap;
	/**
	 * Trimmed snapshots of the input fields, set on the UI thread just before a worker thread
	 * reads them.
	 */
	private String phoneNo, picCode, userPwd, phoneCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_findpwd);
		init();
		// The captcha is requested at creation so the image can load while the user fills in the
		// form.
		getPicCode();
	}

	private void init() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		et_phone = (ClearEditText) findViewById(R.id.et_phone_findpwd);
		et_code = (ClearEditText) findViewById(R.id.et_code_findpwd);// 短信验证码
		et_newpwd = (ClearEditText) findViewById(R.id.et_newpwd_findpwd);
		et_repert_pwd = (ClearEditText) findViewById(R.id.et_repeatpwd_findpwd);
		et_piccode = (ClearEditText) findViewById(R.id.et_piccode);
		iv_piccode = (ImageView) findViewById(R.id.iv_piccode);
		btn_phonecode = (Button) findViewById(R.id.iv_code);// 获取手机验证码
		btn_done = (Button) findViewById(R.id.btn_done);

		iv_back.setOnClickListener(this);
		iv_piccode.setOnClickListener(this);
		btn_phonecode.setOnClickListener(this);
		btn_done.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_piccode:	// 刷新图形验证码
			getPicCode();
			break;
		case R.id.iv_code:
			// Only the phone number is checked before the SMS request; the captcha text is sent as
			// typed, even if empty.
			if (!UiTools.isMobileNO(et_phone.getText().toString())) {
				UiTools.showToastInfo(this, "手机号不正确");
				break;
			}
			getPhoneCode();
			break;
		case R.id.btn_done:
			// 验证输入内容
			if (TextUtils.isEmpty(et_phone.getText())) {
				UiTools.showToastInfo(this, "请输入手机号");
				et_phone.requestFocus();
				break;
			} 
			if (TextUtils.isEmpty(et_piccode.getText())) {
				UiTools.showToastInfo(this, "请输入图片验证码");
				et_piccode.requestFocus();
				break;
			} 
			if (TextUtils.isEmpty(et_code.getText())) {
				UiTools.showToastInfo(this, "请输入手机验证码");
				et_code.requestFocus();
				break;
			}
			if (TextUtils.isEmpty(et_newpwd.getText())) {
				UiTools.showToastInfo(this, "请输入新密码");
				et_newpwd.requestFocus();
				break;
			}
			if (TextUtils.isEmpty(et_repert_pwd.getText())) {
				UiTools.showToastInfo(this, "请重新输入密码");
				et_repert_pwd.requestFocus();
				break;
			} 
			// The two passwords are compared untrimmed, but submitData sends the trimmed value:
			// "abc " typed twice passes this check and "abc" is sent.
			if (!et_repert_pwd.getText().toString().equals(et_newpwd.getText().toString())) {
				UiTools.showToastInfo(this, "输入的密码不一致");
				break;
			}
			// Only the reset submission checks connectivity; the captcha and SMS requests do not.
			if (IsNetworkUtils.isNetworkAvailable(this)) {
				submitData();
			} else {
				UiTools.showToastInfo(this, "当前网络不可用");
			}
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void getPhoneCode() {
		picCode = et_piccode.getText().toString().trim();
		phoneNo = et_phone.getText().toString().trim();
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							// The message targets the handler with what 1, so the result is
							// handled on the main thread; if the request throws, nothing is sent
							// and the screen shows no response.
							Message msg = Message.obtain(handler, 1);
							msg.arg1 = httpClient.getPhoneCode(phoneNo, picCode);
							handler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}) {
		}.start();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so handleMessage may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 设置图形验证码
				Bitmap bmp = (Bitmap) msg.obj;
				// A null bitmap from the captcha request falls back to the placeholder picture.
				if (bmp != null) {
					iv_piccode.setImageBitmap(bmp);
				} else {
					iv_piccode.setImageResource(R.drawable.ic_picture);
				}
				break;
			case 1:// 获取手机验证码
				// Only -1, 0 and 1 are handled; any other result code is silently ignored.
				switch (msg.arg1) {
				case -1:
					UiTools.showToastInfo(FindPasswordActivity.this, "获取手机验证码出现异常");
					break;
				case 0:	// 手机验证码发送成功
					// A fresh countdown is started on the SMS button each time a code is sent
					// successfully.
					MyCountTimer timer = new MyCountTimer(btn_phonecode, Color.BLACK, Color.WHITE);
					timer.start();
					break;
				case 1:// 图片验证码错误
					UiTools.showToastInfo(FindPasswordActivity.this, "图片验证码错误");
					et_piccode.requestFocus();
					break;
				default:
					break;
				}
				break;
			case 2:
				switch (msg.arg1) {
				case -1:
					UiTools.showToastInfo(FindPasswordActivity.this, "修改信息出现异常");
					break;
				case 0:
					UiTools.showToastInfo(FindPasswordActivity.this, "已成功找回密码");
					//延时关闭当前界面
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, 4000);
					break;
				case 1:// 图片验证码错误
					UiTools.showToastInfo(FindPasswordActivity.this, "图片验证码错误");
					break;
				case 2:// 短信验证码错误
					UiTools.showToastInfo(FindPasswordActivity.this, "短信验证码错误");
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

		};
	};

	/** 获取图形验证码 **/
	private void getPicCode() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The bitmap is kept in a field and also passed in msg.obj, which is where the
					// handler reads it from.
					codeBitmap = httpClient.getPicCode();
					Message msg = Message.obtain(handler, 0);
					msg.obj = codeBitmap;
					handler.sendMessage(msg);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/** 提交修改的内容 **/
	private void submitData() {
		phoneNo = et_phone.getText().toString().trim();
		picCode = et_piccode.getText().toString().trim();
		userPwd = et_newpwd.getText().toString().trim();
		phoneCode = et_code.getText().toString().trim();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The repeated password is not sent; the result code is mapped under case 2 of
					// the handler.
					int msgcode = httpClient.resetPwd(phoneNo, userPwd, picCode, phoneCode);

					Message msg = Message.obtain(handler, 2);
					msg.arg1 = msgcode;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
