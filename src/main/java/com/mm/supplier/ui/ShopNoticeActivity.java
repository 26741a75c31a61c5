/*
 * Edits the shop notice, capped at 100 characters, and sends a changed notice to the server on a
 * background thread while a progress dialog is shown. The Handler h receives the server code. On 0
 * it returns the text to the caller with result code SHOP_NOTICE, stores it under "shopNotice" and
 * closes the screen. An unchanged notice closes the screen without any request.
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
 * @Description: 商铺公告界面
 *
 */
@SuppressLint("HandlerLeak") 
public class ShopNoticeActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView tv_num;
	private TextView tv_ok;
	private TextView tv_title;
	private ImageView iv_back;
	private ClearEditText et_notice;//商店公告编辑框
	private String phoneNo;//手机号
	private String shopNotice;//商店公告
	private String currentShopNotice;//当前商店公告
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private MeiMeiApplication mApp = MeiMeiApplication.getInstance();
	/**
	 * Checked in afterTextChanged; the toast text repeats the same number, so both must change
	 * together.
	 */
	private int maxNum = 100;//公告最大长度
	private MyProgressDialog okDialog;//提交公告进度框
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_notice);
		//获取手机号
		phoneNo = mApp.sp.getString("phoneNo", "");
		//获取当前商店公告
		currentShopNotice = mApp.sp.getString("shopNotice", "");
		okDialog = MyProgressDialog.createDialog(this);
		init();
	}
	
	/** 
	* @Description: 初始化
	*
	*/
	private void init(){
		iv_back = (ImageView)findViewById(R.id.iv_back);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_ok = (TextView)findViewById(R.id.tv_ok_notice);
		et_notice = (ClearEditText)findViewById(R.id.et_notice_shop);
		tv_num = (TextView)findViewById(R.id.tv_num);
		
		tv_title.setText(R.string.notice_write);
		iv_back.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		//公告编辑框监听事件
		textChangeLinster();
		//设置当前商店公告
		if(!"".equals(currentShopNotice)){
			et_notice.setText(currentShopNotice);
			// Puts the cursor after the loaded text.
			et_notice.setSelection(currentShopNotice.length());
		}
	}
	
	/** 
	* @Description: 公告编辑框监听事件
	*
	*/
	private void textChangeLinster(){
		et_notice.addTextChangedListener(new TextWatcher() {
			// Set by onTextChanged before afterTextChanged runs, so it holds the text just
			// entered.
			private CharSequence temp;// 当前输入文本
			
			public void afterTextChanged(Editable s) {
				int number = s.length();
				tv_num.setText("" + number);
				// Truncating with setText fires this watcher again with 100 characters, which
				// updates the count to 100 and stops.
				if (temp.length() > maxNum) {
					et_notice.setText(s.subSequence(0, maxNum));
					et_notice.setSelection(maxNum);
					UiTools.showToastInfo(ShopNoticeActivity.this, "最多可输入100个字");
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_ok_notice:
			String tempNotice = et_notice.getText().toString().trim();
			// Compares trimmed text with the saved notice, so a change only in surrounding spaces
			// counts as unchanged and closes the screen without a request.
			if(!tempNotice.equals(currentShopNotice)){
				shopNotice = URLEncoder.encode(et_notice.getText().toString().trim());
				if(IsNetworkUtils.isNetworkAvailable(this)){
					new UpdateNotice(shopNotice).start();
					// The dialog can be shown after the thread starts because the reply is handled
					// on the main thread, which cannot happen before this click handler returns.
					okDialog.show();
				}else{
					UiTools.showToastInfo(this, "当前网络不可用");
				}
			}else{
				okDialog.dismiss();
				finish();
			}
			
			break;
		}
	}
	
	/** 
	* @Description: 修改商店公告
	*
	*/
	private class UpdateNotice extends Thread{
		private String shopNotice;
		
		public UpdateNotice(String shopNotice){
			this.shopNotice = shopNotice;
		}
		
		@Override
		public void run() {
			super.run();
			try {
				int msgCode = httpClient.updateShopNotice(phoneNo, shopNotice);
				Message msg = Message.obtain(h,0);
				// The int code is boxed into obj, and the handler casts it back to Integer.
				msg.obj = msgCode;
				h.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				h.sendEmptyMessage(-1);
			}
		}
	}
	
	private Handler h = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case -1:
				UiTools.showToastInfo(ShopNoticeActivity.this, "提交店铺公告信息出现异常");
				break;
			case 0:
				int msgCode = (Integer) msg.obj;
				switch(msgCode){
				case -1:
					UiTools.showToastInfo(ShopNoticeActivity.this, "提交店铺公告信息失败");
					okDialog.dismiss();
					break;
				case 0:
					// Stores the edit box's text as read when the reply arrives, not the
					// URL-encoded value that was sent.
					String shopNotice = et_notice.getText().toString().trim();
					Intent intent = new Intent();
					intent.putExtra("shopNotice", shopNotice);
					// The result is set before finish so the calling screen receives the new
					// notice.
					setResult(CodeTools.SHOP_NOTICE, intent);
					//存入商店公告到sp
					mApp.editor.putString("shopNotice", shopNotice);
					mApp.editor.commit();
					finish();
					okDialog.dismiss();
					break;
					
				case 1:
					UiTools.showToastInfo(ShopNoticeActivity.this, "手机号为空");
					okDialog.dismiss();
					break;
					
				default:
					okDialog.dismiss();
					break;
				} 
				// Returns so the shared dismiss below runs only for what -1 and unknown what
				// values; each branch above dismisses the dialog itself.
				return;
			}
			okDialog.dismiss();
		}
	};
}
