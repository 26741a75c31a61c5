/*
 * Runs the supplier login screen: it checks the phone and password, runs each network call on its
 * own background thread, and hands every result back to the main thread through one Handler keyed
 * by message type. A successful login opens the main screen. A login answer of 1 instead opens a
 * registration popup, where the user fetches a picture code, requests an SMS code, sets a password
 * and registers with the phone number typed at login. At creation it also starts a thread that
 * stores the newest app version in a static application field, which the main screen reads later.
 */
package com.mm.supplier.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.framework.dialog.MyDialog;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.FileUtils;
import com.mm.supplier.utils.IsNetworkUtils;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.CircleImageView;
import com.mm.supplier.view.ClearEditText;
import com.mm.supplier.view.MyCountTimer;
import com.mm.supplier.view.MyPopDialog;
import com.mm.supplier.view.MyProgressDialog;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class LoginActivity extends BaseActivity implements OnClickListener{
	private MeiMeiApplication mmApp = MeiMeiApplication.getInstance(); 
	private ClearEditText et_phone;
	private ClearEditText et_password;
	private TextView tv_call;
	private TextView tv_forget;
	private TextView tv_register;
	private Button btn_login;
	private CircleImageView iv_logo;
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private String phoneNo;
	private String userPwd;
	/**
	 * Copy of the phone number taken when a login passes validation. The popup's SMS-code and
	 * register requests use it, and this holds because only a login result opens that popup.
	 */
	private String myPhoneNo;
	private MyProgressDialog pgbDialog;
	private MyDialog dialog;
	private TextView btn_dialog_yes;
	private TextView btn_dialog_no;
	private ImageView iv_getPicCode;
	private EditText et_picCode;
	private EditText et_phoneCode;
	private EditText et_setPwd;
	private EditText et_repeatSetPwd;
	private TextView tv_getPhonecode;
	private Bitmap picCodeBitmap;
	private RelativeLayout rlayout_phoneCode;
	
	/**
	 * Built once in onCreate and reused. The Handler touches its views, so it has to exist before
	 * any background result arrives.
	 */
	private MyPopDialog registerDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_login);
		mmApp.addActivity(this);
		pgbDialog = MyProgressDialog.createDialog(this);
		initView();
		// Runs before any thread is started, so the popup views the Handler writes to are never
		// null when a result comes back.
		initRegisterDialog();
		getCurrentVersion();
		// Shows a saved head-portrait image in the logo view only when the file exists and decodes
		// to a non-null bitmap; otherwise the layout's logo stays.
		if(FileUtils.isFileExist("head_portrait.JPEG")){
			Bitmap bitmap = FileUtils.getLocalBitmap("head_portrait");
			if(bitmap != null){
				iv_logo.setImageBitmap(bitmap);
			}
		}
	}
	

	
	private void initRegisterDialog() {
		registerDialog = new MyPopDialog(this, R.layout.dialog_register, WindowManager.LayoutParams.MATCH_PARENT);
		et_setPwd = (EditText) registerDialog.findViewById(R.id.et_setPwd);
		et_repeatSetPwd = (EditText) registerDialog.findViewById(R.id.et_repeatSetPwd);
		et_picCode = (EditText) registerDialog.findViewById(R.id.et_picCode);
		et_phoneCode = (EditText) registerDialog.findViewById(R.id.et_phoneCode);
		iv_getPicCode = (ImageView) registerDialog.findViewById(R.id.iv_getPicCode);
		tv_getPhonecode = (TextView) registerDialog.findViewById(R.id.tv_getPhonecode);
		btn_dialog_yes = (Button) registerDialog.findViewById(R.id.btn_dialog_yes);
		btn_dialog_no = (Button) registerDialog.findViewById(R.id.btn_dialog_no);
		rlayout_phoneCode = (RelativeLayout) registerDialog.findViewById(R.id.rlayout_phoneCode);
		iv_getPicCode.setOnClickListener(this);
		tv_getPhonecode.setOnClickListener(this);
		btn_dialog_yes.setOnClickListener(this);
		btn_dialog_no.setOnClickListener(this);
	}



	/**
	 * Fetches the newest version off the main thread into the static MeiMeiApplication.newVersion.
	 * MainActivity offers an update only if this had finished before it was created. Any exception
	 * is printed and swallowed.
	 */
	private void getCurrentVersion() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					MeiMeiApplication.newVersion = httpClient.getNewestAppVersion();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	private void initView(){
		et_phone = (ClearEditText) findViewById(R.id.et_phone);
		et_password = (ClearEditText) findViewById(R.id.et_pwd);
		tv_call = (TextView) findViewById(R.id.tv_call);
		tv_forget = (TextView) findViewById(R.id.tv_forget);
		tv_register = (TextView) findViewById(R.id.tv_register);
		btn_login = (Button) findViewById(R.id.btn_login);
		iv_logo = (CircleImageView) findViewById(R.id.iv_logo);
		
		btn_login.setOnClickListener(this);
		tv_call.setOnClickListener(this);
		tv_forget.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		
		// Prefills the last phone number from shared preferences, using an empty default. If one
		// was found, focus jumps to the password so the user only types that.
		String phone = mmApp.sp.getString("phoneNo", "");
		et_phone.setText(phone);
		if(!et_phone.getText().toString().equals("")){
			et_password.requestFocus();
		}
	}
	
	
	/**
	 * One listener serves the login screen and the registration popup, told apart by view id. The
	 * popup ids only fire after initRegisterDialog has wired them.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// Stored in fields rather than passed on, because LoginThread reads phoneNo and
			// userPwd when it runs.
			phoneNo = et_phone.getText().toString().trim();
			userPwd = et_password.getText().toString().trim();
			// Phone is checked before password, so an empty phone shakes its field and the
			// password is not checked at all.
			if (TextUtils.isEmpty(phoneNo)) {
				et_phone.setShakeAnimation();
			} else if (TextUtils.isEmpty(userPwd)) {
				UiTools.showToastInfo(LoginActivity.this, "请输入密码");
				et_password.setShakeAnimation();
			} else {
				myPhoneNo = phoneNo;
				if (IsNetworkUtils.isNetworkAvailable(LoginActivity.this)) {
					pgbDialog.show();
					new LoginThread().start();
				} else {
					UiTools.showToastInfo(LoginActivity.this, "当前网络不可用");
					// The progress dialog was never shown on this path, so this only keeps it
					// hidden.
					pgbDialog.dismiss();
				}		
			}
			break;
		case R.id.tv_forget:
			initDialog(1);
			break;
		case R.id.tv_register:
			Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_call:
			initDialog(0);
			break;
		case R.id.iv_getPicCode:  //获取图片验证码
			new getPicCodeThread().start();
			break;
		case R.id.tv_getPhonecode:
			// An SMS code can only be asked for after a picture code is typed. For example, a
			// value of three spaces trims to empty and gets a toast, with no request sent.
			String pic_Code = et_picCode.getText().toString().trim();
			if("".equals(pic_Code.trim())){
				UiTools.showToastInfo(LoginActivity.this, "请输入图片验证码");
			}else{
				new getPhoneCodeThread(myPhoneNo,pic_Code).start();
			}
			break;
		case R.id.btn_dialog_no:
			registerDialog.dismiss();
			break;
		case R.id.btn_dialog_yes:
			String setPwd = et_setPwd.getText().toString().trim();
			String repeatSetPwd = et_repeatSetPwd.getText().toString().trim();
			String picCode = et_picCode.getText().toString().trim();
			String phoneCode = et_phoneCode.getText().toString().trim();
			checkRegisterTxt(setPwd,repeatSetPwd,picCode,phoneCode);
			break;
		default:
			break;
		}
		
	}



	/**
	 * Checks run in a fixed order and only the first failure is reported. With passwords "abc" and
	 * "abd" the mismatch toast shows and the two codes are not looked at. Only when all five
	 * checks pass does a RegisterThread start, using myPhoneNo.
	 */
	private void checkRegisterTxt(String setPwd, String repeatSetPwd, String picCode,
			String phoneCode) {
		if("".equals(setPwd)){
			UiTools.showToastInfo(LoginActivity.this, "密码不能为空");
		}else if("".equals(repeatSetPwd)){
			UiTools.showToastInfo(LoginActivity.this, "请再次输入密码");
		}else if(!setPwd.equals(repeatSetPwd)){
			UiTools.showToastInfo(LoginActivity.this, "密码不一致");
		}else if("".equals(picCode)){
			UiTools.showToastInfo(LoginActivity.this, "图片验证码不能为空");
		}else if("".equals(phoneCode)){
			UiTools.showToastInfo(LoginActivity.this, "手机验证码不能为空");
		}else{
			new RegisterThread(myPhoneNo, setPwd, picCode, phoneCode).start();
		}
	}


	@SuppressLint("InflateParams")
	private void initDialog(int type) {
		View view = getLayoutInflater().inflate(R.layout.dialog_bottom,null);
		dialog = new MyDialog(this, view);
		
		Button btn01 = (Button) view.findViewById(R.id.btn01);
		Button btn02 = (Button) view.findViewById(R.id.btn02);
		Button btn03 = (Button) view.findViewById(R.id.btn03);
		btn01.setTextColor(getResources().getColor(R.color.app_theme_color));
		btn02.setTextColor(getResources().getColor(R.color.app_theme_color));
		btn03.setTextColor(getResources().getColor(R.color.app_theme_color));
		btn03.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		switch (type) {
		case 0:
			btn01.setText(R.string.work_time);
			btn02.setText(R.string.call_phonenum);
			btn02.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UiTools.callTel(LoginActivity.this);
				}
			});
			break;
		case 1:
			btn01.setText(R.string.find_pwd);
			btn02.setVisibility(View.GONE);
			btn01.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LoginActivity.this,FindPasswordActivity.class);
					startActivity(intent);
					dialog.dismiss();
				}
			});
			break;

		default:
			break;
		}
		dialog.show();
	}


	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: //登陆
				// A login answer of 0 opens the main screen and 1 opens the registration popup.
				// -10 shows a timeout toast, and any other value is reported as a wrong password.
				int code = (Integer) msg.obj;
				if(0 == code){
					pgbDialog.dismiss();
					Intent intent = new Intent(LoginActivity.this,MainActivity.class);
					startActivity(intent);
				}else if(1 == code){
					// Reveals the SMS-code row and starts loading a picture code before the popup
					// appears, so the image can fill in while it is shown.
					rlayout_phoneCode.setVisibility(View.VISIBLE);
					new getPicCodeThread().start();
					registerDialog.show();
					pgbDialog.dismiss();
				}else if(-10 == code){
					pgbDialog.dismiss();
					UiTools.showToastInfo(LoginActivity.this, "请求超时");
				}
				else{
					UiTools.showToastInfo(LoginActivity.this, "密码错误");
					pgbDialog.dismiss();
				}
				break;
			case -1: //登陆失败
				UiTools.showToastInfo(LoginActivity.this, "登陆失败");
				pgbDialog.dismiss();
				break;
			case 1://获取图片验证码
				picCodeBitmap = (Bitmap) msg.obj;
				iv_getPicCode.setImageBitmap(picCodeBitmap);
				break;
			case 2://获取手机验证码
				int code_2 = msg.arg1;
				// Only 0 locks the get-code button and starts its countdown; -1 and 1 just toast,
				// so the user can retry at once.
				switch (code_2) {
				case 0:
					//短信验证码发送成功后，禁用获取验证码按钮并开始倒计时
					tv_getPhonecode.setClickable(false);
					new MyCountTimer(tv_getPhonecode, Color.BLACK ,Color.WHITE).start();
					break;
				case -1:
					UiTools.showToastInfo(LoginActivity.this, "获取验证码异常");
					break;
				case 1:
					UiTools.showToastInfo(LoginActivity.this, "图片验证码错误");
					break;
				default:
					break;
				}
				
				break;
			case 3://注册
				int code_3 = msg.arg1;
				// Only success closes the popup. Each error code keeps it open, so the user can
				// correct the fields and submit again.
				switch (code_3) {
				case 0:
					UiTools.showToastInfo(LoginActivity.this, "注册成功");
					registerDialog.dismiss();
					break;
				case -1:
					UiTools.showToastInfo(LoginActivity.this, "注册出现异常");
					break;
				case 1:
					UiTools.showToastInfo(LoginActivity.this, "该手机号已被注册");
					break;
				case 2:
					UiTools.showToastInfo(LoginActivity.this, "图片验证码错误");
					break;
				case 3:
					UiTools.showToastInfo(LoginActivity.this, "短信验证码错误");
					break;
				default:
					break;
				}
				break;
			}
			
		};
	};
	
	/**
	 * 登陆
	 */
	private class LoginThread extends Thread{
		@Override
		public void run() {
			super.run();
			try {
				// Any exception, including a failed network call, is turned into message -1 so the
				// progress dialog is still dismissed.
				int msgCode = httpClient.login(phoneNo, userPwd);
				Message msg = Message.obtain(handler, 0);
				msg.obj = msgCode;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(-1);
			}
		}
	}
	/**
	 * 获取短信验证码
	 */
	private class getPhoneCodeThread extends Thread{
		private String phoneNo;
		private String picCode; 

		public getPhoneCodeThread(String phoneNo, String picCode) {
			super();
			this.phoneNo = phoneNo;
			this.picCode = picCode;
		}
 
		@Override
		public void run() {
			try {
				Message msg = Message.obtain(handler, 2);
				msg.arg1 = httpClient.getPhoneCode(phoneNo,picCode);
				handler.sendMessage(msg);
			} catch (Exception e) {
				// A failure shows the same toast as the server's -1; the get-code button stays enabled.
				e.printStackTrace();
				handler.obtainMessage(2, -1, 0).sendToTarget();
			}
		}
	}
	/**
	 * 获取图片验证码
	 */
	private class getPicCodeThread extends Thread{
		@Override
		public void run() {
			try {
				Message msg = Message.obtain(handler, 1);
				// If the request throws, nothing is posted and the image view keeps whatever
				// picture code it showed before.
				msg.obj = httpClient.getPicCode();
				handler.sendMessage(msg);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 注册
	 */
	private class RegisterThread extends Thread{
		private String phoneNo;
		private String userPwd;
		private String picCode;
		private String phoneCode;
		
		public RegisterThread(String phoneNo, String userPwd, String picCode,
				String phoneCode) {
			super();
			this.phoneNo = phoneNo;
			this.userPwd = userPwd;
			this.picCode = picCode;
			this.phoneCode = phoneCode;
		}
		@Override
		public void run() {
			super.run();
			try {
				Message msg = Message.obtain(handler, 3);
				msg.arg1 = httpClient.register(phoneNo,userPwd,picCode,phoneCode);
				handler.sendMessage(msg);
			} catch (Exception e) {
				// A failure shows the same toast as the server's -1; the dialog stays open.
				e.printStackTrace();
				handler.obtainMessage(3, -1, 0).sendToTarget();
			}
		}
	}
}
