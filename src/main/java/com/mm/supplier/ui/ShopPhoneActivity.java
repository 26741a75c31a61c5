/*
 * Lets the user change the shop's contact phone. The number saved in shared preferences fills the
 * input, and confirming a changed number sends it, with the account's phoneNo, on a background
 * thread. That thread posts the server's code to the handler. On success the handler saves the
 * number under telePhone, returns it to the caller with result code SHOP_PHONE and closes the
 * screen. The progress dialog shown at submit is dismissed on every handler path.
 */
package com.mm.supplier.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.CodeTools;
import com.mm.supplier.utils.IsNetworkUtils;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;
import com.mm.supplier.view.MyProgressDialog;

/**
 * 店铺联系电话设置
 */
public class ShopPhoneActivity extends BaseActivity implements View.OnClickListener {
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private MeiMeiApplication mApp = MeiMeiApplication.getInstance();
	private ImageView iv_back;
	private TextView tv_title;
	private ClearEditText et_phone;
	private TextView tv_ok_phone;
	private String phoneNo;
	private String currentPhone;
	private MyProgressDialog okDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_phone_shop);

		// Both values default to an empty string when absent. phoneNo identifies the account in
		// the update request, and currentPhone is what an unchanged entry is compared against.
		phoneNo = mApp.sp.getString("phoneNo", "");
		currentPhone = mApp.sp.getString("telePhone", "");

		okDialog = MyProgressDialog.createDialog(this);
		init();
	}

	private void init() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_ok_phone = (TextView) findViewById(R.id.tv_ok_phone);
		et_phone = (ClearEditText) findViewById(R.id.et_shop_tel);

		// 设置页面头
		tv_title.setText(R.string.msg_phone);

		iv_back.setOnClickListener(this);
		tv_ok_phone.setOnClickListener(this);

		et_phone.setText(currentPhone);
		// Places the cursor after the prefilled number; with no saved number the length is 0.
		et_phone.setSelection(currentPhone.length());
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// what 0 carries the server's integer code. The inner cases return, so only the
				// outer cases fall through to the shared dismiss at the end.
				int msgCode = (Integer) msg.obj;
				switch (msgCode) {
				case -1:
					UiTools.showToastInfo(ShopPhoneActivity.this, "更新手机号失败");
					okDialog.dismiss();
					return;
				case 0:
					// 成功跳转
					String shopPhone = et_phone.getText().toString().trim();
					Intent intent = new Intent();
					intent.putExtra("shopPhone", shopPhone);
					setResult(CodeTools.SHOP_PHONE, intent);
					mApp.editor.putString("telePhone", shopPhone);
					mApp.editor.commit();
					finish();
					okDialog.dismiss();
					return;
				case 1:
					UiTools.showToastInfo(ShopPhoneActivity.this, "手机号为空");
					okDialog.dismiss();
					return;
				default:
					okDialog.dismiss();
					return;
				}
			case -1:
				UiTools.showToastInfo(ShopPhoneActivity.this, "提交手机号出现异常");
				break;
			default:
				break;
			}
			okDialog.dismiss();
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_ok_phone:
			String tempPhone = et_phone.getText().toString();

			if ("".equals(tempPhone)) {
				UiTools.showToastInfo(this, "手机号不能为空");
			} else {
				// The untrimmed text is compared, so "123 " against a saved "123" counts as a
				// change and is then submitted as "123".
				if (tempPhone.equals(currentPhone) || "".equals(tempPhone)) {
					finish();
				} else {
					if (IsNetworkUtils.isNetworkAvailable(this)) {
						new UpdateTelsPhone(tempPhone.trim()).start();
						okDialog.show();
					} else {
						UiTools.showToastInfo(this, "当前网络不可用");
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 更新手机号
	 */
	private class UpdateTelsPhone extends Thread {
		private String telePhone;

		public UpdateTelsPhone(String telePhone) {
			this.telePhone = telePhone;
		}

		@Override
		public void run() {
			super.run();
			try {
				// Any exception, including a network failure, is posted as what -1 instead of a
				// code.
				int msgCode = httpClient.updateTelePhone(phoneNo, telePhone);
				Message msg = Message.obtain(handler, 0);
				msg.obj = msgCode;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			}
		}
	}
}
