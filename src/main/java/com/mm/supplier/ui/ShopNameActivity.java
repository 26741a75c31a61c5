/*
 * Lets the supplier edit the shop name and cover pictures, keeping the saved values in the app's
 * shared preferences under "shopName" and "picPath". On start it downloads the saved cover URLs on
 * a background thread into the static Bimp lists that the grid adapter reads. The confirm button
 * either uploads every picture in Bimp.bmp or, when there are none, sends a changed name. Each
 * request runs on its own Thread and reports back through the Handler h. That handler joins
 * finished uploads into "|"-separated path strings, sends the cover update, and stores results
 * once the server answers 0.
 */
package com.mm.supplier.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.framework.adapter.GridAdapter;
import com.mm.framework.dialog.MyDialog;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.Bimp;
import com.mm.supplier.utils.CodeTools;
import com.mm.supplier.utils.IsNetworkUtils;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;
import com.mm.supplier.view.MyProgressDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * @Description: 店铺名称界面
 *
 */
@SuppressLint("HandlerLeak") 
public class ShopNameActivity extends BaseActivity implements View.OnClickListener, TextWatcher,AdapterView.OnItemClickListener{
	private ImageView iv_back;
	private TextView tv_title;
	private TextView tv_ok;
	private TextView tv_num;
	private ClearEditText et_shopname;
	private String phoneNo;//手机号
	
	private GridView gv_shop_pic;
	private GridAdapter shoppicAdapter;
	private Button btn_photo;
	private Button btn_picture;
	private Button btn_cancle;
	private MyDialog dialog;//弹出框
	
	/**
	 * Limit enforced in afterTextChanged; the toast text repeats the same number, so both must
	 * change together.
	 */
	private int maxNum = 15;//店铺最大名称长度
	private HttpMeiMeiClient httpClient = HttpMeiMeiClient.getInstance();
	private MeiMeiApplication mApp = MeiMeiApplication.getInstance();
	/**
	 * Set by onTextChanged just before afterTextChanged runs, so it holds the full text checked
	 * against maxNum.
	 */
	private CharSequence temp;//当前输入文本
	private String shopName;//店铺名称
	private String currentShopName;//当前店铺名称
	String currentPicPath;//当前封面图片地址
	private MyProgressDialog prgDialog;//进度框
	private List<Bitmap> bmpList;//bitmap集合
	/**
	 * Output file of the last camera request; onActivityResult adds it to Bimp.paths, so it is set
	 * before the camera intent starts.
	 */
	private String path = "";
	/**
	 * Server paths from each successful upload, in order of arrival; the handler compares its size
	 * with Bimp.bmp to know when a round of uploads is complete.
	 */
	private ArrayList<String> picPathList;//添加图片地址集合
	/**
	 * Second path from each upload, kept at the same index as picPathList so the two joined
	 * strings line up.
	 */
	private ArrayList<String> newPicPathList;//添加新的图片地址集合
	private String fileType = "0";//图片类型
	/**
	 * Cleared after the first server outcome toast, so later replies while this screen is open
	 * show no toast.
	 */
	private boolean isFirst = true;//是否第一次修改
	/**
	 * Joined cover paths of the last picture submit; set before UpdateShopPic starts and reset to
	 * null on failure, so only a confirmed cover is written to "picPath".
	 */
	private String bigpath;//大图片地址
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_name);
		phoneNo = mApp.sp.getString("phoneNo", "");
		bmpList = new ArrayList<Bitmap>();
		picPathList = new ArrayList<String>();
		newPicPathList = new ArrayList<String>();
		prgDialog = MyProgressDialog.createDialog(this);
		init();
		initDialog();
		//获取当前封面图片地址
		currentPicPath = mApp.sp.getString("picPath", "");
		//获取当前店铺名称
        currentShopName = mApp.sp.getString("shopName", "");
		// Bimp is static and shared with the picture screens, so leftovers from an earlier visit
		// are cleared before the saved covers are loaded into it.
		Bimp.bmp.clear();
		Bimp.paths.clear();
		Bimp.decodedCount = 0;
        //若封面不为空，则加载封面图
        if(!"".equals(currentPicPath)&&currentPicPath!=null){
        	// Saved covers are stored as one "|"-joined string; splitting "a|b" gives two URLs,
        	// each downloaded on the worker thread.
        	new ShowGoodsPic(currentPicPath.split("\\|")).start();
        }
        //设置店铺名称
        UiTools.setEditText(et_shopname, currentShopName);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Bimp may have changed while another screen was in front, so the grid is rebuilt on
		// return.
		shoppicAdapter.update();
	}
	
	/** 
	* @Description: 初始化
	*
	*/
	private void init(){
		iv_back = (ImageView)findViewById(R.id.iv_back);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_ok = (TextView)findViewById(R.id.tv_ok_shopname);
		tv_num = (TextView)findViewById(R.id.tv_num_shopname);
		et_shopname = (ClearEditText)findViewById(R.id.et_shopname);
		gv_shop_pic = (GridView)findViewById(R.id.gv_shop_pic);
		
		tv_title.setText(R.string.edit_name);
		tv_ok.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		shoppicAdapter = new GridAdapter(this);
		shoppicAdapter.update();
		gv_shop_pic.setAdapter(shoppicAdapter);
		gv_shop_pic.setOnItemClickListener(this);
		et_shopname.addTextChangedListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		//点击返回按钮，结束
		case R.id.iv_back:
			finish();
			break;
		//点击确定按钮，提交店铺名称或封面图片
		case R.id.tv_ok_shopname:
			//获取编辑框名称
			String tempShopName = et_shopname.getText().toString().trim();
			//判断店铺名称是否为空
			if("".equals(tempShopName)){
				UiTools.showToastInfo(this, "店铺名称不能为空");
				return;
			}
			
			//获取Bitmap
			bmpList = Bimp.bmp;
			//判断图片个数
			if(bmpList!=null&&bmpList.size()>0){
				// collect only the paths of this upload round
				picPathList.clear();
				newPicPathList.clear();
				// prgDialog.show() runs once per picture, while the handler dismisses it once
				// after the last upload reports, or on a failure.
				for(Bitmap bitmap :bmpList){
					//弹出进度框
					prgDialog.show();
					//开启线程提交封面图片
					new UpLoadPic(UiTools.imageZoom(bitmap)).start();
				}
				
			}else{
				// With no pictures, an unchanged name leaves nothing to submit, so the user is
				// prompted to add a picture instead.
				if(currentShopName.equals(tempShopName)||"".equals(tempShopName)){
					UiTools.showToastInfo(this, "请先添加图片");
					return;
				}
				//URL转码
				shopName = URLEncoder.encode(tempShopName);
				//判断网络状态
				if(IsNetworkUtils.isNetworkAvailable(this)){
					//开启线程提交店铺名称
					new UpdateShopName(shopName).start();
				}else{
					UiTools.showToastInfo(this, "当前网络不可用");
				}
			}
			break;
		}
	}

	/** 
	* @Description: 初始化对话框
	*
	*/
	@SuppressLint("InflateParams")
	private void initDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_bottom, null);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_ins));
		dialog = new MyDialog(this, view);
		// btn01 is the gallery button and btn02 the camera button, as their texts below show; only
		// cancel gets its listener here, the other two are set in setDialogClick each time the
		// dialog opens.
		btn_picture = (Button) view.findViewById(R.id.btn01);
		btn_photo = (Button) view.findViewById(R.id.btn02);
		btn_cancle = (Button) view.findViewById(R.id.btn03);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_photo.setText(R.string.take_picture);
		btn_picture.setText(R.string.picture_my);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		temp = s;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Example: typing a 16th character shows 16, then setText with the first 15 fires this
		// watcher again, which shows 15 and stops because the text is no longer too long.
		int number = s.length();
		tv_num.setText("" + number);
		if (temp.length() > maxNum) {
			et_shopname.setText(s.subSequence(0, maxNum));
			et_shopname.setSelection(maxNum);
			UiTools.showToastInfo(this, "最多可输入15个字");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cell at index Bimp.bmp.size(), one past the last picture, opens the add dialog; any
		// other cell opens PhotoActivity at that picture's index.
		if (position == Bimp.bmp.size()) {
			dialog.show();
			setDialogClick();
		} else {
			Intent intent = new Intent(this, PhotoActivity.class);
			intent.putExtra("ID", position);
			// picPathList holds server paths from the last upload round only, and is empty before
			// the first submit.
			intent.putExtra("picPathList", picPathList);
			startActivity(intent);
		}
	
	}

	/** 
	* @Description: 设置对话框按钮事件
	*
	*/
	private void setDialogClick() {
		
		btn_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera writes straight to a file, so external storage must be mounted;
				// otherwise no request is sent and only a toast is shown.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File path = new File(Environment.getExternalStorageDirectory()
							+ "/myimage/");
					if(path.exists()==false){
						path.mkdirs();
					}
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The file name is the current time in milliseconds, so each capture gets its
					// own file under myimage.
					File file = new File(path, String.valueOf(System.currentTimeMillis())+".jpg");
					// The field is named through ShopNameActivity.this because the local File path
					// hides it; onActivityResult reads this value.
					ShopNameActivity.this.path = file.getPath();
					Uri imageUri = Uri.fromFile(file);
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					openCameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					startActivityForResult(openCameraIntent, CodeTools.PHOTO_REQUEST_CAMERA);
				} else {
					UiTools.showToastInfo(ShopNameActivity.this, "没有储存卡");
				}
				dialog.dismiss();
			}
		});
		
		btn_picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker learns which screen started it through the actflag extra.
				Intent intent = new Intent(ShopNameActivity.this,TestPicActivity.class);
				intent.putExtra("actflag", "ShopNameActivity");
				startActivity(intent);
				dialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CodeTools.PHOTO_REQUEST_CAMERA:
				// A camera shot is added only while fewer than five paths are held; once five are
				// held, later shots are dropped without a message.
				if (Bimp.paths.size() < 5 && resultCode == RESULT_OK) {
					Bimp.paths.add(path);
					shoppicAdapter.update();
				}
				break;
			}
		}
	}
	
	/** 
	* @Description: 上传图片
	*
	*/
	private class UpLoadPic extends Thread {
		private Bitmap bitmap;

		public UpLoadPic(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public void run() {
			super.run();
			try {
				Map<String,String> map = new HashMap<String,String>();
				// uploadFile fills map with the paths the handler reads as picPath and newPicPath;
				// a nonzero code or an exception reports what -1, which dismisses the progress
				// dialog.
				int msgCode = httpClient.uploadFile(map, bitmap, fileType);
				if(msgCode==0){
				Message msg = Message.obtain(h, 1);
				msg.obj = map;
				h.sendMessage(msg);
				}else{
					h.sendEmptyMessage(-1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				h.sendEmptyMessage(-1);
			}
		}
	}

	/** 
	* @Description: 加载网络封面图片
	*
	*/
	private class ShowGoodsPic extends Thread{
		private String[] picPaths;
		
		public ShowGoodsPic(String[] picPaths){
			this.picPaths = picPaths;
		}
		
		@Override
		public void run() {
			super.run();
			for(int i= 0;i<picPaths.length;i++){
				// Runs off the main thread because each call fetches a picture over the network; a
				// null result skips that URL in both Bimp lists, keeping them the same length.
				Bitmap bitmap = UiTools.getBitmapByUrl(picPaths[i]);
				if(bitmap!=null){
					Bimp.bmp.add(bitmap);
					Bimp.paths.add(picPaths[i]);
				}
			}
			// decodedCount is the number of paths requested, which includes any picture whose download
			// returned null.
			Bimp.decodedCount = picPaths.length;
			// The grid is redrawn on the main thread once every URL has been tried.
			h.sendEmptyMessage(3);
		}
	}
	
	/** 
	* @Description: 修改店铺名称
	*
	*/
	private class UpdateShopName extends Thread{
		private String shopName;
		
		public UpdateShopName(String shopName){
			this.shopName = shopName;
		}
		
		@Override
		public void run() {
			super.run();
			try {
				Message msg = Message.obtain(h,0);
				msg.arg1 = httpClient.updateShopName(phoneNo, shopName);
				// The presence of obj tells the handler this reply is for a name submit, so the
				// name gets saved on success.
				msg.obj = shopName;
				h.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				h.sendEmptyMessage(-1);
			}
		}
	}
	
	/** 
	* @Description: 修改封面
	*
	*/
	private class UpdateShopPic extends Thread{
		private String picPath;
		private String newPath;
		
		public UpdateShopPic(String picPath,String newPath){
			this.picPath = picPath;
			this.newPath = newPath;
		}
		
		@Override
		public void run() {
			super.run();
			try {
				Message msg = Message.obtain(h,0);
				// Both joined strings are URL-encoded here; obj stays null, so a success reply for
				// the cover does not save the name.
				msg.arg1 = httpClient.updateShopPic(phoneNo,URLEncoder.encode(picPath),URLEncoder.encode(newPath));
				h.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				h.sendEmptyMessage(-1);
			}
		}
	}
	
	/**
	 * what -1 means a request threw an exception or an upload was refused. what 0 carries the
	 * server code in arg1: -1 failed, 0 ok, 1 no phone number; a name submit's reply also carries
	 * the sent name in obj. what 1 is one finished upload, and what 3 redraws the grid.
	 */
	@SuppressWarnings("unchecked")
	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				prgDialog.dismiss();
				bigpath = null; //封面没存上, 不再当作现存封面
				UiTools.showToastInfo(ShopNameActivity.this, "提交店铺名信息出现异常");
				break;
			case 0:
				switch(msg.arg1){
				case -1:
					bigpath = null; //封面没存上, 不再当作现存封面
					if(isFirst){
						UiTools.showToastInfo(ShopNameActivity.this, "修改店铺信息失败");
						isFirst = false;
					}
					break;
				case 0:
					// bigpath is set after a picture submit and cleared when a save fails. The name
					// is saved from the edit box only when it was sent, and is then the current name.
					if(!"".equals(bigpath)&&bigpath!=null){
						//存入现存封面地址到sp
				    	mApp.editor.putString("picPath",bigpath);
					}
					//存入现存店铺名称到sp
					String name = et_shopname.getText().toString().trim();
					if(msg.obj!=null){
						mApp.editor.putString("shopName",name);
						currentShopName = name;
					}
			    	// One commit stores whichever of picPath and shopName were put above.
			    	mApp.editor.commit();
			    	if(isFirst){
						UiTools.showToastInfo(ShopNameActivity.this, "修改店铺信息成功");
						isFirst = false;
			    	}
					break;
				case 1:
					if(isFirst){
						UiTools.showToastInfo(ShopNameActivity.this, "手机号为空");
						isFirst = false;
					}
					break;
				}
				break;
			case 1:
				Map<String,String> map = (Map<String,String>)msg.obj;
				String picPath = map.get("picPath");
				String newPicPath = map.get("newPicPath");
				// Entries go in the order replies arrive, which can differ from the order of
				// Bimp.bmp since uploads run in parallel.
				picPathList.add(picPath);
				newPicPathList.add(newPicPath);
				//当图片个数与地址个数相等，提交服务器数据
				if(Bimp.bmp.size()==picPathList.size()){
					// Reached only when every upload of the round succeeded; after a failure the
					// sizes stay unequal until the next submit clears the lists.
					StringBuffer picPaths = new StringBuffer();
					StringBuffer newPicPaths = new StringBuffer();
					//循环拼接图片地址
					for(int i= 0;i<picPathList.size();i++){
						picPaths.append(picPathList.get(i));
						newPicPaths.append(newPicPathList.get(i));
						// No separator after the last entry: paths a, b and c give "a|b|c", the
						// same format onCreate splits.
						if(i!=picPathList.size()-1){
							picPaths.append("|");
							newPicPaths.append("|");
						}
					}
					bigpath = picPaths.toString();
					String smallpath = newPicPaths.toString();
					new UpdateShopPic(bigpath, smallpath).start();
					prgDialog.dismiss();
					// Bimp is cleared as soon as the cover request starts, so a following submit
					// uploads nothing unless pictures are added again.
					Bimp.bmp.clear();
					Bimp.paths.clear();
					Bimp.decodedCount = 0;
				}
				break;
			case 3:
				shoppicAdapter.update();
				break;
				
			}

		}
	};
}
