/*
 * Edits goods details. The brand and kind fields autocomplete from comma-joined history strings
 * kept in the SharedPreferences files "brand" and "kinds", and their arrow buttons open a list
 * dialog built from the same history. Submitting appends the typed brand and kind to their
 * histories unless already present, then clears the price, discount and description fields. A grid
 * shows photos from the shared Bimp lists: the cell at position Bimp.bmp.size() opens a picker for
 * camera or album, and other cells open PhotoActivity with their index. A camera shot goes to a
 * timestamped file whose path is kept in path, saved across recreation, and added to Bimp.paths on
 * success while fewer than five are held.
 */
package com.mm.supplier.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.framework.adapter.GridAdapter;
import com.mm.framework.dialog.MyDialog;
import com.mm.framework.dialog.MyPopDialog;
import com.mm.supplier.R;
import com.mm.supplier.entity.Goods;
import com.mm.supplier.utils.Bimp;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GoodsModifyActivity extends BaseActivity implements View.OnClickListener {
	private AutoCompleteTextView et_brand,et_kinds;
	private ClearEditText  et_goodsno,et_goodsname;//货号,商品名称
	private ClearEditText et_unitprice,et_discount,et_description;
	private TextView tv_cancle,tv_submit;
	private GridView gv_goods_pic;
	/**
	 * Cleared and refilled with one new Goods per history entry each time a list dialog opens.
	 */
	private List<Goods> mGoodsList;
	private ArrayAdapter<String> arr_adapter;
	private String[] brand_arr;
	private String[] kinds_arr;
	private ImageView iv_back_dialog,iv_brand,iv_kinds;
	private TextView dialog_title;
	private ListView lv_dialog;
	private MyPopDialog myPopDialog;//弹出窗口类
	private GridAdapter adapter;
	/**
	 * Request code 0, matched in onActivityResult to recognise the camera's return.
	 */
	private static final int TAKE_PICTURE = 0x000000;
	/**
	 * Empty until photo() picks a file; it then holds the target path until the camera returns.
	 */
	private String path = "";
	private MyDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_modify_goods);
		mGoodsList = new ArrayList<Goods>();
		init();
		// Restores the pending camera file path when the system recreates the screen.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's file, for onActivityResult when the system recreates this screen meanwhile.
		outState.putString("path", path);
	}
	
	private void init() {
		tv_cancle=(TextView) findViewById(R.id.tv_cancle);
		tv_submit=(TextView) findViewById(R.id.tv_submit);
		et_goodsno=(ClearEditText) findViewById(R.id.et_goodsno);
		et_goodsname=(ClearEditText) findViewById(R.id.et_goodsname);
		et_unitprice=(ClearEditText) findViewById(R.id.et_unitprice);
		et_discount=(ClearEditText) findViewById(R.id.et_discount);

		et_brand = (AutoCompleteTextView) findViewById(R.id.et_brand);
		et_kinds=(AutoCompleteTextView) findViewById(R.id.et_goods_kinds);
		et_description=(ClearEditText) findViewById(R.id.et_goods_description);
		iv_brand=(ImageView) findViewById(R.id.iv_brand_down);
		iv_kinds=(ImageView) findViewById(R.id.iv_kinds_down);
		gv_goods_pic=(GridView) findViewById(R.id.gv_goods_pic);
		
		adapter = new GridAdapter(this);
		adapter.update();
		gv_goods_pic.setAdapter(adapter);
		gv_goodspic_addClick();
		
		et_setAutoText();

		tv_cancle.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
		iv_brand.setOnClickListener(this);
		iv_kinds.setOnClickListener(this);
	}

	private void et_setAutoText() {
		SharedPreferences sp = getSharedPreferences("brand", MODE_PRIVATE);
		SharedPreferences spKinds = getSharedPreferences("kinds", MODE_PRIVATE);
		// With no history, the fallback message itself becomes the single suggestion, because
		// split on a string without commas yields one element.
		String history = sp.getString("brand", "暂时没有商品品牌记录");
		String history_kinds = spKinds.getString("kinds", "暂时没有商品类型记录");
		// split drops trailing empty strings, so a stored "Nike,Adidas," yields the two entries
		// Nike and Adidas.
		String[] history_arr = history.split(",");
		String[] history_kinds_arr = history_kinds.split(",");
		setAutoTextAdapter(history_arr, et_brand);
		setAutoTextAdapter(history_kinds_arr, et_kinds);
	}

	private void setAutoTextAdapter(String[] history_arr,AutoCompleteTextView auto_tv) {
		arr_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,history_arr);
		// Suggestions are capped at the first 50 entries; since saveEditText appends, a 60-entry
		// history offers its 50 oldest.
		if (history_arr.length > 50) {
			String[] newArrays = new String[50];
			System.arraycopy(history_arr, 0, newArrays, 0, 50);
			arr_adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, newArrays);
		}
		auto_tv.setAdapter(arr_adapter);
	}
	/** 为商品图片gridview添加点击事件**/
	private void gv_goodspic_addClick() {
		gv_goods_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With three photos, positions 0 to 2 open a preview and position 3, the extra
				// cell, opens the picker.
				if (position == Bimp.bmp.size()) {
					initDialog();
				} else {
					Intent intent = new Intent(GoodsModifyActivity.this,PhotoActivity.class);
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			}
		});
	}
	/** 初始化选择图片窗口 **/
	protected void initDialog() {
		View view = View.inflate(this, R.layout.dialog_bottom, null);
		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_ins));
		dialog=new MyDialog(this, view);

		Button bt1 = (Button) view.findViewById(R.id.btn01);
		Button bt2 = (Button) view.findViewById(R.id.btn02);
		// The third button keeps its layout text and only closes the dialog.
		Button bt3 = (Button) view.findViewById(R.id.btn03);

		bt1.setText(R.string.take_picture);
		bt2.setText(R.string.picture_my);
		
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				photo();
				dialog.dismiss();
			}
		});
		bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(GoodsModifyActivity.this, TestPicActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		bt3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
/**拍照**/
	protected void photo() {
		// The camera is launched only when external storage is mounted; otherwise a toast explains
		// that there is no storage card.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 检查有无SD卡
			File dir = new File(Environment.getExternalStorageDirectory()+ "/myimage/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The file name is the current time in milliseconds plus ".jpg", inside the myimage
			// folder.
			File file = new File(dir,String.valueOf(System.currentTimeMillis())+ ".jpg");
			// The path is recorded before the camera starts, because onActivityResult only
			// receives the result code, not the file.
			path = file.getPath();
			Uri imageUri = Uri.fromFile(file);
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			openCameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			startActivityForResult(openCameraIntent, TAKE_PICTURE);
		} else {
			UiTools.showToastInfo(this, "没有储存卡");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancle:
			finish();
			break;
		case R.id.tv_submit:
			// Only brand and kind are saved; clearData then empties the price, discount and
			// description, while brand and kind stay filled in.
			save();
			clearData();
			break;
		case R.id.iv_brand_down:
			initCenterDialog(0);	
			break;
		case R.id.iv_kinds_down:
			initCenterDialog(1);
			break;
		default:
			break;
		}
	}
	/**初始化屏幕正中的Dialog**/
	private void initCenterDialog(int source) {
		// A new dialog is built on every tap; a tapped entry fills its field and closes it.
		myPopDialog = new MyPopDialog(this, R.layout.dialog_list,0);
		View view=myPopDialog.findViewById(R.id.dialog_kinds);//返回视图
		iv_back_dialog=(ImageView) view.findViewById(R.id.iv_back);
		iv_back_dialog.setVisibility(View.GONE);
		dialog_title=(TextView) view.findViewById(R.id.tv_title);
		lv_dialog=(ListView) view.findViewById(R.id.lv_dialog);
		switch (source) {
		case 0:	// 品牌
			dialog_title.setText(R.string.choose_brand);
			// 清楚原有list集合中的所有数据
			mGoodsList.clear();
			// 初始化数据
			initBrandData();
			// brand_arr was just reread by initBrandData; an empty history gives "".split(",") =
			// [""], which shows one blank row.
			lv_dialog.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, brand_arr));
			// 初始化listview的item的点击事件
			lv_dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The tapped position indexes the same array that backs the list, so the
					// chosen text always matches the row shown.
					et_brand.setText(brand_arr[position]);
					myPopDialog.dismiss();
				}
			});
			break;
		case 1:	// 商品分类
			dialog_title.setText(R.string.choose_classify);
			// 清楚原有list集合中的所有数据
			mGoodsList.clear();
			// 初始化数据
			initKindsData();
			lv_dialog.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, kinds_arr));
			// 初始化listview的item的点击事件
			lv_dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					et_kinds.setText(kinds_arr[position]);
					myPopDialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
		myPopDialog.show();
	}
	private void initBrandData() {
		SharedPreferences sharedPre = getSharedPreferences("brand", MODE_PRIVATE);
		// Unlike et_setAutoText, the default here is empty, so the dialog shows a blank row rather
		// than a message.
		String brandStr = sharedPre.getString("brand", "");
		brand_arr = brandStr.split(",");	// 品牌集合
		int length = brand_arr.length;	// 数组长度
		for (int i = 0; i < length; i++) {
			Goods goods = new Goods();
			mGoodsList.add(goods);
		}
	}
	private void initKindsData() {
		SharedPreferences sharedPre = getSharedPreferences("kinds", MODE_PRIVATE);
		String kindsStr = sharedPre.getString("kinds", "");
		kinds_arr = kindsStr.split(",");	// 商品种类集合
		int length = kinds_arr.length;
		for (int i = 0; i < length; i++) {
			Goods goods = new Goods();
			mGoodsList.add(goods);
		}
	}
	
	/** 清空单价、折扣和描述输入框中的数据 **/
	private void clearData() {
		Goods goods = new Goods();
		et_unitprice.getText().clear();
		et_discount.getText().clear();
		et_description.getText().clear();
	}

	/**保存數據**/
	private void save() {
		// Kinds are saved before brand, and each field shows its own duplicate toast if its entry
		// already exists.
		saveEditText(et_kinds, "kinds", "");
		saveEditText(et_brand, "brand", "");
	}
	/**
	 * 
	 * @param auto_tv	// autoedittext
	 * @param key	// SharedPreferences key
	 * @param hinitStr	//sharedpreferences默认取的值
	 */
	private void saveEditText(AutoCompleteTextView auto_tv,String key,String hinitStr) {
		// Empty text is not rejected: with old "a," the test looks for ",," in ",a,", finds none,
		// and stores "a,,".
		String text = auto_tv.getText().toString();
		SharedPreferences mysp = getSharedPreferences(key, MODE_PRIVATE);
		String old_text = mysp.getString(key, hinitStr);
		// The appended string is built before the duplicate test but written only when the entry
		// is new: old "Nike," plus "Adidas" gives "Nike,Adidas,".
		StringBuilder brandBuilder = new StringBuilder(old_text);
		brandBuilder.append(String.valueOf(text) + ",");
		// The duplicate test matches whole entries: "ke" is not taken as saved when "Nike," is.
		if (!("," + old_text).contains("," + String.valueOf(text) + ",")) {
			// 往SharedPreferences对象中写入数据
			SharedPreferences.Editor myeditor = mysp.edit();// 获取编辑对象
			myeditor.putString(key, brandBuilder.toString());
			// commit writes synchronously, so the next read of this file, such as the next dialog,
			// sees the new entry.
			myeditor.commit(); // 提交
		} else {
			UiTools.showToastInfo(this, "已存在,请勿重复添加");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled shot adds nothing to the list, although path still names the unused file.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 拍照返回
			case TAKE_PICTURE:
				// Once five paths are held, further shots are not added to the list or shown in
				// the grid.
				if (Bimp.paths.size() < 5 && resultCode == RESULT_OK) {
					Bimp.paths.add(path);
					adapter.update();
				}
				break;
			}
		}
	}
}
