/*
 * A form screen for adding a new goods item or, when the intent carries a non-empty goodsId,
 * editing an existing one. onCreate resets the static Bimp picture lists, wires the views and
 * dialogs in init, and starts worker threads that fetch the classify and brand lists and, in edit
 * mode, the goods detail. Every worker thread reports back only by posting a code to MyHandler,
 * which then touches views and the shared fields on the main thread. Submit runs a fixed chain:
 * validateGoods, a server check of the goods number, one upload thread per picture, save once all
 * upload results have arrived, then SaveGoodsThread. Fields such as classifyList, brandList and
 * goodsDto are written by worker threads and read only after their message arrives.
 */
package com.mm.supplier.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.framework.adapter.DialogBrandAdapter;
import com.mm.framework.adapter.DialogKindsAdapter;
import com.mm.framework.adapter.GridAdapter;
import com.mm.framework.adapter.VipPriceAdapter;
import com.mm.framework.dialog.MyDialog;
import com.mm.framework.dialog.MyPopDialog;
import com.mm.supplier.R;
import com.mm.supplier.dto.GoodsBrandDto;
import com.mm.supplier.dto.GoodsClassifyDto;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.dto.GoodsVipPriceDto;
import com.mm.supplier.net.HttpMeiMeiClient;
import com.mm.supplier.utils.Bimp;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.view.ClearEditText;
import com.mm.supplier.view.MyProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements TextWatcher only for the description field, whose length is shown in tv_num and
 * capped at maxNum.
 */
public class GoodsAddActivity extends BaseActivity implements View.OnClickListener,TextWatcher {

	private  List<GoodsClassifyDto> classifyList = null;
	private  List<GoodsBrandDto> brandList = null;
	/**
	 * Rows of the discount-price dialog, shared by reference with vipPriceadapter, so changes need
	 * notifyDataSetChanged to show.
	 */
	private  List<GoodsVipPriceDto> VipPriceList = null;
	private ListView lv_dialog;
	private TextView dialog_title;
	private ImageView iv_back_dialog;
	private GridView gv_goods_pic;
	private TextView tv_num,tv_vipPrice;
	/**
	 * Upper bound on description length enforced in afterTextChanged; the toast text there states
	 * the same limit of 100.
	 */
	private int maxNum = 100;
	
	private ClearEditText et_goodsno,et_goodsname,et_unitprice,et_goodsStore,et_standard;
	private AutoCompleteTextView et_brand,et_kinds;
	
	private ClearEditText et_description;
	/**
	 * Last text seen by onTextChanged; afterTextChanged compares its length against maxNum.
	 */
	private CharSequence temp;
	private GridAdapter gridAdapter;
	
	private ImageView iv_brand,iv_kinds;
	
	private MyDialog dialog;
	private MyPopDialog myPopDialog,vipPriceDialog;
	
	private MyProgressDialog progressDialog;
	private ArrayAdapter<String> arr_adapter;
	/**
	 * Request code passed to startActivityForResult in photo and matched in onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0x000000;
	private TextView tv_cancle,tv_submit;
	
	private MyHandler myHandler;
	/**
	 * Starts as an empty dto in init, is replaced by the fetched object in edit mode, and is
	 * filled from the form in save.
	 */
	private GoodsDto goodsDto = null;
	private VipPriceAdapter vipPriceadapter;
	
	private DialogKindsAdapter kindsAdapter;
	private DialogBrandAdapter brandAdapter;
	
	/**
	 * Target file of the current camera capture; set in photo before the camera starts, and read
	 * when the result comes back.
	 */
	private String path = "";
	/**
	 * Server paths returned by the uploads, cleared at the start of each upload round and filled
	 * in parallel, index by index.
	 */
	private List<String> picPathList,newPicPathList;
	/**
	 * Null or empty means add mode; any other value means edit mode, and it is also sent to the
	 * goods-number check.
	 */
	private String goodsId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_add_goods);
		// Bimp's bmp, paths and decodedCount are static. They are reset before the grid adapter is
		// built, so pictures from an earlier screen do not show.
		Bimp.bmp.clear();
		Bimp.paths.clear();
		Bimp.decodedCount = 0;
		init();
		// Restores the pending capture path so a result that arrives after recreation still finds
		// its file.
		if(savedInstanceState != null)
		{
			path = savedInstanceState.getString("path");
		}
		// The two fetches run in parallel; each dialog adapter exists only after its success
		// message (0 or 10) is handled.
		new GetGoodsClassifyThread().start();
		new GetGoodsBrandThread().start();
		goodsId = getIntent().getStringExtra("goodsId");
		if(goodsId != null && !"".equals(goodsId))
		{
			new GetGoodsDetail(goodsId).start();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the grid from Bimp when the user comes back from another screen that may have
		// changed the static lists.
		gridAdapter.update();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera's file, for onActivityResult when the system recreates this screen meanwhile.
		outState.putString("path", path);
	}

	// Returns "" for a null input, otherwise null
	public String getString(String x) {
		String result = null;
		if (x == null) {
			result = "";
		} else {

			for (int i = x.length() - 1; i > 0; i--) {
				x.charAt(i);
			}

		}

		return result;

	}

	/**
	 * Must run before any thread starts, because it creates myHandler on the main thread, the grid
	 * adapter, both pop dialogs and the path lists.
	 */
	private void init() {
		tv_cancle = (TextView) findViewById(R.id.tv_cancle);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_num = (TextView) findViewById(R.id.tv_num);
		et_goodsno = (ClearEditText) findViewById(R.id.et_goodsno);
		et_goodsname = (ClearEditText) findViewById(R.id.et_goodsname);
		et_unitprice = (ClearEditText) findViewById(R.id.et_unitprice);
		tv_vipPrice = (TextView) findViewById(R.id.tv_vipPrice);
		tv_vipPrice.setFocusable(true);
		et_brand = (AutoCompleteTextView) findViewById(R.id.et_brand);
		et_kinds = (AutoCompleteTextView) findViewById(R.id.et_goods_kinds);
		et_description = (ClearEditText) findViewById(R.id.et_goods_description);
		et_description.addTextChangedListener(this);
		et_goodsStore = (ClearEditText) findViewById(R.id.et_goodsStore);
		et_standard = (ClearEditText) findViewById(R.id.et_standard);
		iv_brand = (ImageView) findViewById(R.id.iv_brand_down);
		iv_kinds = (ImageView) findViewById(R.id.iv_kinds_down);
		gv_goods_pic = (GridView) findViewById(R.id.gv_goods_pic);
		// The grid shows whatever the static Bimp lists hold; update is called again each time
		// they change.
		gridAdapter = new GridAdapter(this);
		gridAdapter.update();
		gv_goods_pic.setAdapter(gridAdapter);
		gv_goodspic_addClick();
		et_setAutoText();
		
		// The discount dialog is built once here and reused; its rows persist between openings
		// until clearData or a detail load replaces them.
		vipPriceDialog = new MyPopDialog(this, R.layout.dialog_vip_price, 0);
		// Seeding one empty row means the dialog always opens with a row to fill in.
		VipPriceList = new ArrayList<GoodsVipPriceDto>();
		GoodsVipPriceDto dto = new GoodsVipPriceDto();
		VipPriceList.add(dto);
		final ListView listView = (ListView) vipPriceDialog.findViewById(R.id.lv_consumeList);
    	vipPriceadapter = new VipPriceAdapter(vipPriceDialog.getContext(), VipPriceList);
    	listView.setAdapter(vipPriceadapter);
    	ImageButton ib_addVipPrice = (ImageButton) vipPriceDialog.findViewById(R.id.ib_addVipPrice);
    	ib_addVipPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// addData checks every row of VipPriceList, so a new row is appended only when
				// every existing row is complete.
				if(addData(listView))
				{
					// The new row starts one past the last row's end. For example, a last row
					// ending at "10" gives a new row starting at "11". A non-numeric end value
					// makes parseInt throw NumberFormatException.
					int num = VipPriceList.size()-1;
					GoodsVipPriceDto dto = new GoodsVipPriceDto();
					// With an empty list num is -1, and the new row gets no start number.
					if(num >= 0)
					{
						int k = Integer.parseInt(VipPriceList.get(num).getEndNum())+1;
						dto.setStartNum(String.valueOf(k));
					}
					VipPriceList.add(dto);
					vipPriceadapter.notifyDataSetChanged();
				}
			}
		});
    	ImageView iv_back = (ImageView) vipPriceDialog.findViewById(R.id.iv_back);
    	iv_back.setVisibility(View.GONE);
    	TextView tv_title = (TextView) vipPriceDialog.findViewById(R.id.tv_title);
    	tv_title.setText("优惠价格");
		Button btn_cancle = (Button) vipPriceDialog.findViewById(R.id.btn_cancle_delete);
		Button btn_affirm = (Button) vipPriceDialog.findViewById(R.id.btn_affirm);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vipPriceDialog.dismiss();
			}
		});
		btn_affirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming checks every row first; with three complete rows the label then reads
				// the count 3.
				if(addData(listView))
				{
					tv_vipPrice.setText("共"+VipPriceList.size()+"条优惠价格");
					vipPriceDialog.dismiss();	
				}
			}
		});
		
		// One pop dialog serves both the brand and the classify picker; initCenterDialog swaps its
		// title, adapter and click listener before showing it.
		myPopDialog = new MyPopDialog(this, R.layout.dialog_list,0);
		View v = myPopDialog.findViewById(R.id.dialog_kinds);
		iv_back_dialog = (ImageView) v.findViewById(R.id.iv_back);
		iv_back_dialog.setVisibility(View.GONE);
		dialog_title = (TextView) v.findViewById(R.id.tv_title);
		lv_dialog = (ListView) v.findViewById(R.id.lv_dialog);
		progressDialog = MyProgressDialog.createDialog(this);
		tv_cancle.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
		iv_brand.setOnClickListener(this);
		iv_kinds.setOnClickListener(this);
		tv_vipPrice.setOnClickListener(this);
		// Created on the main thread, so handleMessage runs there regardless of which thread
		// posts.
		myHandler = new MyHandler();
		goodsDto = new GoodsDto();
		picPathList = new ArrayList<String>();
		newPicPathList = new ArrayList<String>();
	}

	/**
	 * Returns false and shows a toast at the first incomplete row; the remaining rows are not
	 * checked once one fails.
	 */
	private boolean addData(ListView listView) {
		boolean flag = true;
		// VipPriceAdapter writes each row's input back to its dto as it is typed, so every row is
		// checked here, on screen or scrolled off, and none is dropped.
		for (int i = 0; i < VipPriceList.size(); i++) {
			GoodsVipPriceDto dto = VipPriceList.get(i);
			if(dto.getVipPrice() == null || "".equals(dto.getVipPrice()) || dto.getStartNum() == null || dto.getStartNum().equals("") || dto.getEndNum() == null || dto.getEndNum().equals("")){
				UiTools.showToastInfo(vipPriceDialog.getContext(), "请将数据填写完整");
				flag = false;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * Histories are read as comma-joined strings from the "brand" and "kinds" preferences; for
	 * example "a,b" gives suggestions a and b. A missing key yields its placeholder text as the
	 * single suggestion.
	 */
	private void et_setAutoText() {
		SharedPreferences sp = getSharedPreferences("brand",MODE_PRIVATE);
		SharedPreferences spKinds = getSharedPreferences("kinds",MODE_PRIVATE);
		String history = sp.getString("brand", "暂时没有商品品牌记录");
		String history_kinds = spKinds.getString("kinds", "暂时没有商品类型记录");
		String history_arr[] = history.split(",");
		String history_kinds_arr[] = history_kinds.split(",");
		setAutoTextAdapter(history_arr,et_brand);
		setAutoTextAdapter(history_kinds_arr,et_kinds);
	}

	/**
	 * Keeps at most the first 50 entries; an 80-entry history shows entries 0 to 49.
	 */
	private void setAutoTextAdapter(String arr[],AutoCompleteTextView auto_tv) {
		arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, arr);
        if(arr.length > 50){
        	String[] newArrays = new String[50] ;  
        	System.arraycopy(arr, 0, newArrays, 0,50);
        	arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, newArrays);
        }
		auto_tv.setAdapter(arr_adapter);
	}

	/**
	 * 图片的点击事件
	 */
	private void gv_goodspic_addClick() {
		gv_goods_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position equal to Bimp.bmp.size(), one past the last picture, opens the
				// source picker; any lower position opens PhotoActivity with that index as "ID".
				if (position == Bimp.bmp.size()) {
					initDialog();
				} else {
					Intent intent = new Intent(GoodsAddActivity.this,PhotoActivity.class);
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			}
		});
	}
	

	/**
	 * Builds a new bottom dialog on each call, with buttons for the camera, TestPicActivity, and
	 * closing the dialog.
	 */
	protected void initDialog() {
		View view = View.inflate(GoodsAddActivity.this,R.layout.dialog_bottom, null);
		view.startAnimation(AnimationUtils.loadAnimation(GoodsAddActivity.this, R.anim.fade_ins));
		dialog = new MyDialog(GoodsAddActivity.this, view);
		Button bt1 = (Button) view.findViewById(R.id.btn01);
		Button bt2 = (Button) view.findViewById(R.id.btn02);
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
				Intent intent = new Intent(GoodsAddActivity.this,TestPicActivity.class);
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

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * Captures only when external storage is mounted. The file name comes from the current time in
	 * milliseconds, and path is stored before the camera starts so onActivityResult knows which
	 * file to add.
	 */
	public void photo() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File dir = new File(Environment.getExternalStorageDirectory() + "/meimei_supplier/");
			if (!dir.exists())
				dir.mkdirs();
			Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(dir, String.valueOf(System.currentTimeMillis())+ ".jpg");
			path = file.getPath();
			Uri imageUri = Uri.fromFile(file);
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			openCameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			startActivityForResult(openCameraIntent, TAKE_PICTURE);
		} else {
			Toast.makeText(GoodsAddActivity.this, "没有储存卡", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture adds nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TAKE_PICTURE:
				// At most five paths are kept in Bimp.paths. Later captures are ignored.
				if (Bimp.paths.size() < 5 && resultCode == RESULT_OK) {
					Bimp.paths.add(path);
					gridAdapter.update();
				}
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancle:
			finish();
			break;
		// Validation runs first; the number check and the uploads start only if every field and at
		// least one picture are present.
		case R.id.tv_submit:
			if(validateGoods())
			{
				String goodsNo = et_goodsno.getText().toString().trim();
				// Uploading begins only when the check thread posts 60, that is, when the server
				// reports the number as free.
				new isExistsGoodsNoThread(goodsId,goodsNo).start();
			}
			break;
		case R.id.tv_vipPrice:
			vipPriceDialog.show();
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

	/**
	 * Source 0 configures the brand picker and 1 the classify picker. The adapters are assigned
	 * only by handler cases 10 and 0.
	 */
	private void initCenterDialog(int source) {
		switch (source) {
		case 0:
			dialog_title.setText(R.string.choose_brand);
			lv_dialog.setAdapter(brandAdapter);
			lv_dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// The position indexes brandList, the same list brandAdapter was built from,
					// so the two must stay in step.
					et_brand.setText(brandList.get(position).getBrandName());
					myPopDialog.dismiss();
				}
			});
			break;
		case 1:
			dialog_title.setText(R.string.choose_classify);
			lv_dialog.setAdapter(kindsAdapter);
			lv_dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// As with brands, the position maps into classifyList, from which kindsAdapter
					// was built.
					et_kinds.setText(classifyList.get(position).getClassifyName());
					myPopDialog.dismiss();
				}
			});
			break;
		default:
			break;
		}
		myPopDialog.show();
	}
	
	/**
	 * Fields are checked in a fixed order, and only the first empty one gets a toast. Trimming
	 * means input made only of spaces counts as empty. The last check requires at least one
	 * picture in Bimp.bmp.
	 */
	private boolean validateGoods(){
		boolean result = false;
		String goodsNo = et_goodsno.getText().toString().trim();
		if(goodsNo != null && !"".equals(goodsNo))
		{
			String goodsName = et_goodsname.getText().toString().trim();
			if(goodsName != null && !"".equals(goodsName))
			{
				String goodsPrice = et_unitprice.getText().toString().trim();
				if(goodsPrice != null && !"".equals(goodsPrice))
				{
					String goodsBrand = et_brand.getText().toString().trim();
					if(goodsBrand != null && !"".equals(goodsBrand))
					{
						String goodsClassify = et_kinds.getText().toString().trim();
						if(goodsClassify != null && !"".equals(goodsClassify))
						{
							String goodsStore = et_goodsStore.getText().toString().trim();
							if(goodsStore != null && !"".equals(goodsStore))
							{
								String standard = et_standard.getText().toString().trim();
								if(standard != null && !"".equals(standard))
								{
									if(Bimp.bmp.size() <= 0){
										UiTools.showToastInfo(GoodsAddActivity.this, "请添加商品图片");
									}else {
										result = true;
									}
								}else {
									UiTools.showToastInfo(GoodsAddActivity.this, "请输入商品规格");
								}
							}else {
								UiTools.showToastInfo(GoodsAddActivity.this, "请输入库存数量");
							}
						}else {
							UiTools.showToastInfo(GoodsAddActivity.this, "请输入商品分类");
						}
					}else {
						UiTools.showToastInfo(GoodsAddActivity.this, "请输入商品品牌");
					}
				}else {
					UiTools.showToastInfo(GoodsAddActivity.this, "请输入商品单价");
				}
			}else {
				UiTools.showToastInfo(GoodsAddActivity.this, "请输入商品名称");
			}
		}else {
			UiTools.showToastInfo(GoodsAddActivity.this, "请输入商品编号");
		}
		return result;
	}


	/**
	 * Form text is copied untrimmed, and the brand and classify text is stored into the id fields.
	 * The two arguments are the '|'-joined path strings built in handler case 40.
	 */
	private void save(String picPaths,String newPicPaths){
		goodsDto.setGoodsNo(et_goodsno.getText().toString());
		goodsDto.setGoodsName(et_goodsname.getText().toString());
		goodsDto.setGoodsPrice(et_unitprice.getText().toString());
		
		// Only the last row is tested. If the dialog was never confirmed, the seeded row has no
		// price; for example [empty] becomes [] before sending.
		int num = VipPriceList.size()-1;
		if(num >= 0 && (VipPriceList.get(num).getVipPrice() == null || "".equals(VipPriceList.get(num).getVipPrice())))
		{
			VipPriceList.remove(num);
		}
		
		goodsDto.setVipPriceList(VipPriceList);
		
		goodsDto.setBrandId(et_brand.getText().toString());
		goodsDto.setClassifyId(et_kinds.getText().toString());
		goodsDto.setDescribe(et_description.getText().toString());
		goodsDto.setGoodsStore(et_goodsStore.getText().toString());
		goodsDto.setStandard(et_standard.getText().toString());
		goodsDto.setPicPath(picPaths);
		goodsDto.setSmallPicPath(newPicPaths);
		new SaveGoodsThread(goodsDto).start();
	}
	/**
	 * Runs the number check off the main thread; the result reaches the form only through codes
	 * 60, 61 or -60.
	 */
	class isExistsGoodsNoThread extends Thread{
		
		private String goodsId,goodsNo;
		public isExistsGoodsNoThread(String goodsId,String goodsNo)
		{
			this.goodsId = goodsId;
			this.goodsNo = goodsNo;
		}
		
		@Override
		public void run() {
			super.run();
			try {
				// A code of 0 leads to upload, 1 means the number is taken, and anything else, or
				// an exception, is reported as a server error.
				int msgCode = HttpMeiMeiClient.getInstance().isExistsGoodsNo(goodsId, goodsNo);
				if(msgCode == 0){
					myHandler.sendEmptyMessage(60);
				}else if(msgCode == 1){
					myHandler.sendEmptyMessage(61);
				}else{
					myHandler.sendEmptyMessage(-60);
				}
			} catch (Exception e) {
				myHandler.sendEmptyMessage(-60);
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Fetches one goods record off the main thread and reports 30 or -30.
	 */
	class GetGoodsDetail extends Thread{
		
		private String goodsId;
		public GetGoodsDetail(String goodsId)
		{
			this.goodsId = goodsId;
		}
		
		@Override
		public void run() {
			super.run();
			try {
				// The fetched object replaces goodsDto. save later writes the form fields into
				// this same object. A goods that is gone (no dto) is a failed fetch.
				GoodsDto dto = HttpMeiMeiClient.getInstance().getGoodsDetail(goodsId);
				if(dto != null){
					// Written from this worker thread; handler case 30 reads goodsDto only after
					// this message is posted.
					goodsDto = dto;
					myHandler.sendEmptyMessage(30);
				}else {
					myHandler.sendEmptyMessage(-30);
				}
			} catch (Exception e) {
				myHandler.sendEmptyMessage(-30);
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * On an exception no message is posted, so kindsAdapter stays as it was and the classify
	 * picker has nothing new to show.
	 */
	class GetGoodsClassifyThread extends Thread{

		@Override
		public void run() {
			super.run();
			try {
				classifyList = HttpMeiMeiClient.getInstance().getGoodsClassifyAll();
				myHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Same as the classify fetch: a failure posts nothing, and brandAdapter is left unchanged.
	 */
	class GetGoodsBrandThread extends Thread{

		@Override
		public void run() {
			super.run();
			try {
				brandList = HttpMeiMeiClient.getInstance().getGoodsBrandAll();
				myHandler.sendEmptyMessage(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * One thread per picture; uploadFile fills the map, whose "picPath" and "newPicPath" entries
	 * handler case 40 reads.
	 */
	class UploadFileThread extends Thread{
		
		private Bitmap bitmap;
		public UploadFileThread(Bitmap bitmap){
			
			this.bitmap = bitmap;
		}
		@Override
		public void run() {
			super.run();
			try {
				// A fresh map for each thread, so parallel uploads never write into the same map.
				Map<String, String> map = new HashMap<String, String>();
				int msgCode = HttpMeiMeiClient.getInstance().uploadFile(map,bitmap, "1");
				if(msgCode == 0)
				{
					Message msg = new Message();
					msg.what = 40;
					msg.obj = map;
					myHandler.sendMessage(msg);
				}else {
					myHandler.sendEmptyMessage(-20);
				}
			} catch (Exception e) {
				myHandler.sendEmptyMessage(-20);
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Sends the filled dto and reports 20 on code 0; any other code or an exception gives -20.
	 */
	class SaveGoodsThread extends Thread{
		
		private GoodsDto dto;
		public SaveGoodsThread(GoodsDto dto)
		{
			this.dto = dto;
		}

		@Override
		public void run() {
			super.run();
			try {
				int msgCode = HttpMeiMeiClient.getInstance().saveGoods(dto);
				if(msgCode == 0)
				{
					myHandler.sendEmptyMessage(20);
				}else {
					myHandler.sendEmptyMessage(-20);
				}
			} catch (Exception e) {
				myHandler.sendEmptyMessage(-20);
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Kept for afterTextChanged, which receives the Editable but checks the length of this
		// value.
		temp = s;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The counter always shows the current length. For example, pasting 120 characters cuts
		// the text to the first 100 and puts the cursor at the end.
		int number = s.length();
		tv_num.setText("" + number);
		if (temp.length() > maxNum) {
			// setText calls the watcher again with 100 characters, which is not over maxNum, so
			// the trimming does not repeat.
			et_description.setText(s.subSequence(0,maxNum));
			et_description.setSelection(maxNum);
			UiTools.showToastInfo(GoodsAddActivity.this, "最多可输入100个字");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	/**
	 * The handler is created in init on the main thread, so every case runs there. Worker threads
	 * only post these codes: 0 and 10 for the lists, 20/-20 for save (-20 also for a failed
	 * upload), 30/-30 for detail, 40 for one upload, 50 for loaded pictures, and 60/61/-60 for
	 * the number check.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				kindsAdapter = new DialogKindsAdapter(GoodsAddActivity.this,classifyList);
				break;
			case 10:
				brandAdapter = new DialogBrandAdapter(GoodsAddActivity.this,brandList);
				break;
			// After a save, the static pictures are cleared and the grid is emptied. Edit mode
			// then closes the screen, while add mode refetches both lists and resets the form for
			// the next goods.
			case 20:
				progressDialog.dismiss();
				Bimp.bmp.clear();
				Bimp.paths.clear();
				Bimp.decodedCount = 0;
				gridAdapter.update();
				if(goodsId != null && !"".equals(goodsId))
				{
					UiTools.showToastInfo(GoodsAddActivity.this, "修改成功！");
					GoodsAddActivity.this.finish();
				}else {
					new GetGoodsClassifyThread().start();
					new GetGoodsBrandThread().start();
					clearData();
					UiTools.showToastInfo(GoodsAddActivity.this, "添加成功！");
				}
				break;
			// Fills the form from the fetched dto and, if it has picture URLs, loads them in the
			// background.
			case 30:
				
				if(goodsDto != null)
				{
					et_goodsno.setText(goodsDto.getGoodsNo());
					et_goodsname.setText(goodsDto.getGoodsName());
					et_unitprice.setText(goodsDto.getGoodsPrice());
					et_brand.setText(goodsDto.getBrandId());
					et_kinds.setText(goodsDto.getClassifyId());
					et_description.setText(goodsDto.getDescribe());
					et_goodsStore.setText(goodsDto.getGoodsStore());
					et_standard.setText(goodsDto.getStandard());
					// Server rows replace the seeded row only when there is at least one;
					// otherwise the single empty row remains.
					int size = goodsDto.getVipPriceList().size();
					if(size > 0){
						
						tv_vipPrice.setText("共"+size+"条优惠价格");
						VipPriceList.clear();
						VipPriceList.addAll(goodsDto.getVipPriceList());
					}
					if(goodsDto.getPicPath() != null && !"".equals(goodsDto.getPicPath()))
					{
						// split takes a regular expression, so the pipe is escaped; "u1|u2" gives
						// two URLs.
						String[] picPaths = goodsDto.getPicPath().split("\\|");
						if(picPaths.length > 0)
						{
							new ShowGoodsPic(picPaths).start();
						}
					}
				}
				break;
				
			case 40:
				// Results arrive one message per finished upload, in whatever order the threads
				// complete.
				Map<String, String> map = (Map<String, String>) msg.obj;
				String picPath = map.get("picPath");
				String newPicPath = map.get("newPicPath");
				picPathList.add(picPath);
				newPicPathList.add(newPicPath);
				// Saving waits until one upload result has arrived for every picture in Bimp.bmp.
				// An upload that returns a non-zero code, or throws, posts -20 instead, so the
				// goods is not saved.
				if(Bimp.bmp.size() == picPathList.size())
				{
					// Joins with '|' and adds no trailing separator: p1, p2 and p3 become
					// "p1|p2|p3". Entries follow the order in which results reached the handler.
					StringBuffer sp = new StringBuffer();
					StringBuffer np = new StringBuffer();
					for (int i = 0; i < picPathList.size(); i++) {
						sp.append(picPathList.get(i));
						np.append(newPicPathList.get(i));
						if(i != picPathList.size()-1)
						{
							sp.append("|");
							np.append("|");
						}
					}
					save(sp.toString(),np.toString());
				}
				break;
			// Replaces both static lists on the main thread with only the pictures that loaded,
			// keeping bmp and paths the same length.
			case 50:
				Object[] pics = (Object[]) msg.obj;
				Bimp.bmp.clear();
				Bimp.paths.clear();
				Bimp.bmp.addAll((List<Bitmap>) pics[0]);
				Bimp.paths.addAll((List<String>) pics[1]);
				// URLs whose picture failed to load are skipped, so decodedCount counts the loaded ones.
				Bimp.decodedCount = Bimp.bmp.size();
				gridAdapter.update();
				break;
			// The progress dialog stays up until case 20 or -20 dismisses it.
			case 60:
				progressDialog.show();
				// collect only the paths of this upload round
				picPathList.clear();
				newPicPathList.clear();
				// Each picture is uploaded on its own thread at the same time, and case 40 counts
				// the results.
				for (Bitmap bitmap : Bimp.bmp) {
					new UploadFileThread(bitmap).start();
				}
				break;
			case 61:
				UiTools.showToastInfo(GoodsAddActivity.this, "商品编号已存在");
				break;
			case -20:
				progressDialog.dismiss();
				UiTools.showToastInfo(GoodsAddActivity.this, "保存失败！");
				break;
			case -30:
				UiTools.showToastInfo(GoodsAddActivity.this, "拉取信息失败！");
				break;
			case -60:
				UiTools.showToastInfo(GoodsAddActivity.this, "服务器异常！");
				break;
			}
		}
	}
	
	/**
	 * Downloads each URL in order and posts the results as a pair of lists.
	 */
	class ShowGoodsPic extends Thread{

		private String[] picPaths;
		public ShowGoodsPic(String[] picPaths)
		{
			this.picPaths = picPaths;
		}
		
		@Override
		public void run() {
			super.run();
			// This runs off the main thread. It loads the pictures of the given URLs and posts them
			// with 50, so Bimp, which the grid reads, is refilled on the main thread.
			List<Bitmap> bmp = new ArrayList<Bitmap>();
			List<String> paths = new ArrayList<String>();
			for (int i = 0; i < picPaths.length; i++) {
				// A URL that gives no bitmap is dropped from both lists, so indexes in bmp and
				// paths still match.
				Bitmap bitmap = UiTools.getBitmapByUrl(picPaths[i]);
				if(bitmap != null)
				{
					bmp.add(bitmap);
					paths.add(picPaths[i]);
				}
			}
			// obtainMessage takes a message from the handler's pool and targets myHandler;
			// sendToTarget queues it for the main thread.
			myHandler.obtainMessage(50, new Object[] { bmp, paths }).sendToTarget();
		}
		
	}
	/**
	 * Returns the form to its state right after init: empty fields, an empty discount label, one
	 * blank discount row, and empty static picture lists.
	 */
	private void clearData(){
		et_goodsno.getText().clear();
		et_goodsname.getText().clear();
		et_unitprice.getText().clear();
		et_brand.getText().clear();
		et_kinds.getText().clear();
		et_description.getText().clear();
		et_goodsStore.getText().clear();
		et_standard.getText().clear();
		tv_vipPrice.setText("");
		VipPriceList.clear();
		// Restores the single blank row that addData and the add-row button expect to find.
		VipPriceList.add(new GoodsVipPriceDto());
		vipPriceadapter.notifyDataSetChanged();
		for (Bitmap bitmap : Bimp.bmp) {
			bitmap.recycle();
		}
		Bimp.bmp.clear();
		Bimp.paths.clear();
		Bimp.decodedCount = 0;
	}
}
