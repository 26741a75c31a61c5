/*
 * Lets the user edit the shop's payment-method text, prefilled from the stored "paymentWay"
 * preference, and save it to the server. Confirming rejects empty text and closes without a
 * request when the text is unchanged. Otherwise the text is URL-encoded and sent by UpdatePayType
 * on a background thread while a progress dialog shows. h receives what 0 with the server code, or
 * -1 on an exception; code 0 stores the text, returns it as "payMode" with
 * CodeTools.SHOP_PAY_MODE, and finishes. A TextWatcher shows the character count and cuts input
 * longer than maxNum.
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
import android.view.View.OnClickListener;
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

@SuppressLint("HandlerLeak")
public class PayModeActivity extends BaseActivity implements OnClickListener,TextWatcher {

	private ImageView iv_back;
	private TextView tv_title;
	private TextView tv_num,tv_ok;
	private ClearEditText et_paymode;
	private MeiMeiApplication mApp = MeiMeiApplication.getInstance();
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private String paymentWay,phoneNo;
	/**
	 * Value loaded at creation; confirm compares the edited text against it to skip saving when
	 * nothing changed.
	 */
	private String currPaymentWay;
	private MyProgressDialog pgbDialog;
	private CharSequence temp;
	private int maxNum = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pay_mode);
		phoneNo = mApp.sp.getString("phoneNo", "");// 手机号
		currPaymentWay = mApp.sp.getString("paymentWay", "");//当前支付方式
		pgbDialog = MyProgressDialog.createDialog(this);//进度条
		init();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	/**
	 * 初始化控件
	 */
	private void init() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_ok = (TextView) findViewById(R.id.tv_ok_pay);
		tv_num = (TextView) findViewById(R.id.tv_num_paymode);
		et_paymode = (ClearEditText) findViewById(R.id.et_paytype);

		tv_title.setText(R.string.pay_type);
		iv_back.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		et_paymode.addTextChangedListener(this);
		// setText runs the watcher, so the counter shows the prefilled length at once, and
		// onTextChanged sets temp before afterTextChanged reads it.
		et_paymode.setText(currPaymentWay);
		et_paymode.setSelection(currPaymentWay.length());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_ok_pay:
			String tempPaymentWay = et_paymode.getText().toString().trim();
			
			if("".equals(tempPaymentWay)){
				UiTools.showToastInfo(PayModeActivity.this, "支付方式不能为空");
				return;
			}
			
			// Unchanged text closes the page without a request and without setting a result.
			if(tempPaymentWay.equals(currPaymentWay)||"".equals(tempPaymentWay)){
				finish();
			}else{
				if(IsNetworkUtils.isNetworkAvailable(PayModeActivity.this)){
					paymentWay = URLEncoder.encode(tempPaymentWay);
					new UpdatePayType(paymentWay).start();
					// The dialog is dismissed when h gets the reply (what 0) or the failure (-1).
					pgbDialog.show();
				}else{
					UiTools.showToastInfo(PayModeActivity.this, "当前网络不可用");
				}
			}
			break;
		}
	}
	
	/**
	 * 修改支付方式
	 * **/
	private class UpdatePayType extends Thread {
		private String paymentWay;
		public UpdatePayType(String paymentWay) {
			this.paymentWay = paymentWay;
		}
		public void run() {
			super.run();
			try {
				int msgCode = httpClient.updatePaymentWay(phoneNo, paymentWay);
				Message msg = Message.obtain(h, 0);
				msg.obj = msgCode;
				h.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				h.sendEmptyMessage(-1);
			}
		}
	}
	
	private Handler h = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int msgCode;
			switch (msg.what) {
			case 0:
				msgCode = (Integer) msg.obj;
				pgbDialog.dismiss();
				// Code 1 reports an empty phone number; any other unknown code only closes the
				// progress dialog.
				switch (msgCode) {
				case -1:
					UiTools.showToastInfo(PayModeActivity.this,"修改支付方式失败");
					return;
				case 0:
					String tempPayMode = et_paymode.getText().toString().trim();
					Intent intent = new Intent();
					intent.putExtra("payMode", tempPayMode);
					setResult(CodeTools.SHOP_PAY_MODE, intent);
					// Saving to preferences makes the next opening of this page prefill the new
					// text.
					mApp.editor.putString("paymentWay", tempPayMode);
					mApp.editor.commit();
					finish();
					return;
				case 1:
					UiTools.showToastInfo(PayModeActivity.this, "手机号为空");
					return;
				default:
					return;
				}
			default:
				pgbDialog.dismiss();
				UiTools.showToastInfo(PayModeActivity.this, "有异常");
			}
		};
	};

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		temp = s;
	}

	public void afterTextChanged(Editable s) {
		//更新字数
		int number = s.length();
		tv_num.setText(""+number);
		// Example: pasting text that brings the field to 105 characters sets the text to its first
		// 100. That setText runs the watcher again with 100 characters, which is not over maxNum,
		// so there is no further cut, and the cursor moves to the end.
		if(temp.length()>maxNum){
			et_paymode.setText(s.subSequence(0, maxNum));
			et_paymode.setSelection(maxNum);
			UiTools.showToastInfo(PayModeActivity.this, "最多可输入100个字");
		}
	}
}
