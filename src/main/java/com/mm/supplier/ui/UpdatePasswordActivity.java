/*
 * Changes the account password. On open, and whenever the image is tapped, an image captcha loads
 * in the background. Submitting validates the fields locally, including the old password against
 * the one saved in shared preferences, then sends phoneNo, old and new password and captcha on a
 * worker thread. Both worker threads report to one handler through message what: 1 for the captcha
 * bitmap, -1 when it cannot be read, 0 with the server's code for the update, and -2 when the
 * update throws. On code 0 the new password replaces the saved one and the screen closes.
 */
package com.mm.supplier.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * 修改密码页面
 */
public class UpdatePasswordActivity extends BaseActivity implements
		View.OnClickListener {
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private MeiMeiApplication mApp = MeiMeiApplication.getInstance();

	private TextView tv_title;
	private ImageView iv_back;
	private Button btn_done;

	private ImageView iv_piccode;
	/**
	 * Written by the captcha thread; the handler uses the bitmap carried in the message instead.
	 */
	private Bitmap codeBitmap;

	private ClearEditText et_usedpwd;
	private ClearEditText et_newpwd;
	private ClearEditText et_repeatpwd;
	private EditText et_piccode;

	// 网络请求参数
	private String phoneNo;
	private String usedPwd;
	private String userPwd;
	private String picCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_updatepwd);

		init();
		// Defaults to an empty string when no account number is saved, and is sent as-is with the
		// update.
		phoneNo = mApp.sp.getString("phoneNo", "");

		getPicCode();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		et_usedpwd = (ClearEditText) findViewById(R.id.et_oldpwd_reset);
		et_newpwd = (ClearEditText) findViewById(R.id.et_newpwd_reset);
		et_repeatpwd = (ClearEditText) findViewById(R.id.et_repwd_reset);
		et_piccode = (EditText) findViewById(R.id.et_piccode_reset);
		iv_piccode = (ImageView) findViewById(R.id.iv_piccode);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		btn_done = (Button) findViewById(R.id.btn_done_update);

		// 设置页面头
		tv_title.setText(R.string.update_pwd);

		iv_back.setOnClickListener(this);
		iv_piccode.setOnClickListener(this);
		btn_done.setOnClickListener(this);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				UiTools.showToastInfo(UpdatePasswordActivity.this, "读取图片验证码信息失败");
				break;
			case -2:
				UiTools.showToastInfo(UpdatePasswordActivity.this, "修改信息失败");
				break;
			case 0:
				// The server code picks the toast: 0 success, 1 wrong captcha, 2 wrong old
				// password, -1 an update error. Other codes show nothing and keep the screen open.
				int msgCode = (Integer) msg.obj;
				switch (msgCode) {
				case 0:
					UiTools.showToastInfo(UpdatePasswordActivity.this, "修改密码成功");
					// The field is trimmed here although the untrimmed text was sent, so a new
					// password with edge spaces is saved without them.
					String lastPwd = et_newpwd.getText().toString().trim();
					mApp.editor.putString("userPwd", lastPwd);
					mApp.editor.commit();
					finish();
					break;
				case 1:
					UiTools.showToastInfo(UpdatePasswordActivity.this, "验证码错误");
					break;
				case 2:
					UiTools.showToastInfo(UpdatePasswordActivity.this, "旧密码错误");
					break;
				case -1:
					UiTools.showToastInfo(UpdatePasswordActivity.this, "修改密码出现异常");
					break;
				default:
					break;
				}
				break;
			case 1:
				Bitmap bmp = (Bitmap) msg.obj;
				// A null bitmap from the client shows the placeholder image instead of leaving the
				// view empty.
				if (bmp != null) {
					iv_piccode.setImageBitmap(bmp);
				} else {
					iv_piccode.setImageResource(R.drawable.ic_picture);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_piccode:
			getPicCode();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_done_update:
			checkInputInfo();
			break;
		default:
			break;
		}
	}

	/**
	 * 清空EditText并使其获得焦点
	 * 
	 * @param et 要重置的输入框
	 */
	private void setEditText(EditText et) {
		et.setText("");
		et.requestFocus();
	}

	/**
	 * 获取图片验证码
	 */
	private void getPicCode() {
		// Each call starts a new thread, so repeated taps can run fetches at the same time, and
		// the last message to arrive sets the image.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					codeBitmap = httpClient.getPicCode();
					Message msg = Message.obtain(handler, 1);
					msg.obj = codeBitmap;
					handler.sendMessage(msg);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}).start();
	}

	/**
	 * 检查用户输入的信息
	 */
	private void checkInputInfo() {
		// Checks run in order and stop at the first failure. Only the failing field is focused,
		// and only the old-password field is cleared.
		String inputPwd = et_usedpwd.getText().toString();
		usedPwd = mApp.sp.getString("userPwd", "");
		if (TextUtils.isEmpty(et_usedpwd.getText())) {
			UiTools.showToastInfo(this, "请输入旧密码");
			et_usedpwd.requestFocus();
		} else if (!usedPwd.equals(inputPwd)) {
			UiTools.showToastInfo(this, "旧密码不正确");
			setEditText(et_usedpwd);
		} else if (TextUtils.isEmpty(et_newpwd.getText())) {
			UiTools.showToastInfo(this, "请输入新密码");
			et_newpwd.requestFocus();
		} else if (TextUtils.isEmpty(et_repeatpwd.getText())) {
			UiTools.showToastInfo(this, "请重新输入密码");
			et_repeatpwd.requestFocus();
		} else if (!et_repeatpwd.getText().toString()
				.equals(et_newpwd.getText().toString())) {
			UiTools.showToastInfo(this, "输入的密码不一致");
			et_repeatpwd.requestFocus();
		} else if (TextUtils.isEmpty(et_piccode.getText())) {
			UiTools.showToastInfo(this, "请输入验证码");
			et_piccode.requestFocus();
		} else {
			// Passwords are sent untrimmed. The stored old password is sent, which equals the
			// input since it passed the check above.
			userPwd = et_newpwd.getText().toString();
			picCode = et_piccode.getText().toString();
			new UpdateThread(phoneNo, usedPwd, userPwd, picCode).start();
		}
	}

	/**
	 * 修改密码后台
	 */
	private class UpdateThread extends Thread {
		private String phoneNo;
		private String usedPwd;
		private String userPwd;
		private String picCode;

		public UpdateThread(String phoneNo, String usedPwd, String userPwd,
				String picCode) {
			super();
			this.phoneNo = phoneNo;
			this.usedPwd = usedPwd;
			this.userPwd = userPwd;
			this.picCode = picCode;
		}

		@Override
		public void run() {
			super.run();
			// Any exception becomes what -2, kept apart from the server code -1 carried under what
			// 0.
			try {
				int msgCode = httpClient.updatePwd(phoneNo, usedPwd, userPwd,
						picCode);
				Message msg = Message.obtain(handler, 0);
				msg.obj = msgCode;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-2);
			}
		}
	}
}
