/*
 * Edits the shop address. The stored address is read from the application's shared preferences and
 * shown in a field capped at 40 characters. Confirming sends a changed address of at least 8
 * characters, URL-encoded, on a worker thread while a progress dialog shows. The main-thread
 * handler reads the returned code. On 0 it hands the new address back to the caller with result
 * code SHOP_ADR, saves it to preferences and closes.
 */
package com.mm.supplier.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.net.URLEncoder;

/**
 * Function: 店铺地址修改
 */
public class ShopAddressActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	private ImageView iv_back;
	private TextView tv_title;
	private TextView tv_ok;
	private ClearEditText et_adrs;
	/**
	 * Serves both as the truncation length and as the caret position after truncation; the toast
	 * text states 40 separately.
	 */
	private int maxNum = 40; // 最大可输入字数
	/**
	 * Set in onTextChanged and read in afterTextChanged, where it holds the same text as the
	 * Editable passed there.
	 */
	private CharSequence temp;
	private TextView tv_num;
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private MeiMeiApplication mApp = MeiMeiApplication.getInstance();
	private String currentAdrs;
	private MyProgressDialog okDialog;
	private String shopAddress;
	private String phoneNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_adr);
		// Both reads default to empty strings, so currentAdrs is never null when init takes its
		// length.
		phoneNo = mApp.sp.getString("phoneNo", "");
		currentAdrs = mApp.sp.getString("shopAddress", "");
		okDialog = MyProgressDialog.createDialog(this);
		init();
	}
	
	private void init() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_ok = (TextView) findViewById(R.id.tv_ok);
		et_adrs = (ClearEditText) findViewById(R.id.et_adr_shop);
		tv_num = (TextView) findViewById(R.id.tv_num); // 展现输入字数的textview
		tv_title.setText(R.string.address_shop);
		iv_back.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		// 添加编辑框的字数监听器
		et_adrs.addTextChangedListener(this);
		// 初始设置地址
		et_adrs.setText(currentAdrs);
		// The watcher was attached before setText, so the preset text has already run
		// afterTextChanged and tv_num shows the initial count.
		et_adrs.setSelection(currentAdrs.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_ok: // 点击确定
			String tempShopAddrs = et_adrs.getText().toString().trim();
			if ("".equals(tempShopAddrs)) {
				UiTools.showToastInfo(this, "请输入联系地址");
			} else if (currentAdrs.equals(tempShopAddrs) || "".equals(tempShopAddrs)) {
				finish();
			} else {
				if (IsNetworkUtils.isNetworkAvailable(this)) {
					// The trimmed address must have at least 8 characters. Length is counted
					// before encoding.
					if (tempShopAddrs.length() >= 8) {
						// Uses the default-charset encode overload. The server receives the
						// encoded form, while the plain text is what later gets saved locally.
						shopAddress = URLEncoder.encode(tempShopAddrs); // 将中文转码
						okDialog.show();
						new UpdateAddress(shopAddress).start();
					} else {
						UiTools.showToastInfo(this, "输入的地址不能少于8个字");
					}
				} else {
					UiTools.showToastInfo(this, "当前网络不可用");
				}
			}
			break;
		}
	}

	/**
	 * 返回： 0-成功， 1-手机号为空, -1-服务器端异常
	 */
	@SuppressLint("HandlerLeak")
	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// obj holds the boxed int returned by updateShopAddress.
				int msgCode = (Integer) msg.obj;
				switch (msgCode) {
				case 0:
					// Re-reads the plain field text rather than the encoded value, so both
					// preferences and the caller receive readable text.
					String shopAdr = et_adrs.getText().toString().trim();
					Intent intent = new Intent();
					intent.putExtra("shopAdr", shopAdr);
					setResult(CodeTools.SHOP_ADR, intent);
					mApp.editor.putString("shopAddress", shopAdr);
					mApp.editor.commit();
					finish();
					okDialog.dismiss();
					// Every inner branch dismisses the dialog and returns, so the trailing dismiss
					// runs only for an outer what other than 0.
					return;
				case 1:
					UiTools.showToastInfo(ShopAddressActivity.this, "手机号为空");
					okDialog.dismiss();
					return;
				case -1:
					UiTools.showToastInfo(ShopAddressActivity.this, "提交地址信息失败");
					okDialog.dismiss();
					return;
				default:
					okDialog.dismiss();
					return;
				}
			default:
				// Reached with what -1 when the worker's network call threw.
				UiTools.showToastInfo(ShopAddressActivity.this, "提交地址信息出现异常");
				break;
			}
			okDialog.dismiss();
		}
	};

	private class UpdateAddress extends Thread {
		
		private String shopAddress;

		public UpdateAddress(String shopAddress) {
			this.shopAddress = shopAddress;
		}

		@Override
		public void run() {
			super.run();
			try {
				// The phone number comes from preferences and may be empty; the handler maps
				// returned code 1 to a phone-empty toast.
				int msgCode = httpClient.updateShopAddress(phoneNo, shopAddress);
				Message msg = Message.obtain(h, 0);
				msg.obj = msgCode;
				h.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				h.sendEmptyMessage(-1);
			}
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		temp = s;
	}

	@Override
	public void afterTextChanged(Editable s) {
		int number = s.length();
		tv_num.setText(number + "");
		// Example: pasting text to 42 characters first sets tv_num to 42. The setText call with
		// the first 40 characters then re-enters this watcher, which sets tv_num to 40 and finds
		// no overflow, so truncation runs only once.
		if (temp.length() > maxNum) {
			et_adrs.setText(s.subSequence(0, maxNum));
			et_adrs.setSelection(maxNum);
			UiTools.showToastInfo(this, "最多可输入40个字");
		}
	}
	
}
