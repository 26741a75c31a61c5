/*
 * Shows a supplier's shop profile: a swiping image banner plus rows for name, payment mode, phone,
 * address and notice, each opening its own editing screen. Values come from the application's
 * shared preferences in onAttach, fill the views in onCreateView, and are checked again in onStart
 * so that a changed picture list or name is redrawn. A background thread started with each new
 * view posts the current page index to viewHandler every 1500 ms. Touch and page-change callbacks
 * pause that thread or move its index. Results returned from the editing screens update the
 * matching row directly.
 */
package com.mm.supplier.frg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.framework.adapter.AdvAdapter;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.ui.OrdersNotesActivity;
import com.mm.supplier.ui.PayModeActivity;
import com.mm.supplier.ui.ShopAddressActivity;
import com.mm.supplier.ui.ShopNameActivity;
import com.mm.supplier.ui.ShopNoticeActivity;
import com.mm.supplier.ui.ShopPhoneActivity;
import com.mm.supplier.ui.UpdatePasswordActivity;
import com.mm.supplier.utils.CodeTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class ShopFragment extends Fragment implements View.OnClickListener {

	// banner
	private List<View> advPics;// 广告的条目
	// One dot per banner image. Its length is the wrap-around bound in whatOption and the loop
	// bound in onPageSelected, and initBannerLine replaces it on every rebuild.
	private ImageView[] imageViews = null;
	private ViewPager advPager = null;
	// Index of the page the slide thread shows next. It is written both by the slide thread and by
	// onPageSelected on the UI thread, hence atomic.
	private AtomicInteger what = new AtomicInteger(0);
	private ViewGroup group;
	// Read by the slide thread and written by the touch listener: false while a finger is down or
	// moving, so automatic sliding waits.
	private volatile boolean isContinue = true;
	// The slide thread of the current view; it ends when that view is destroyed.
	private Thread slideThread;
	private ImageLoader imgLoader = MeiMeiApplication.imageLoader;
	private ImageView imageView = null;
	private AdvAdapter advAdapter;

	// bean
	private String picPath;
	private String paymentWay;
	private String shopName;
	private String telePhone;
	private String shopAddress;
	private String shopNotice;

	// view
	private TextView tv_shopname;
	private TextView tv_pay_mode;
	private TextView tv_phone;
	private TextView tv_address;
	private TextView tv_notice;

	private RelativeLayout r_pay_mode;
	private RelativeLayout r_phone;
	private RelativeLayout r_adds;
	private RelativeLayout r_notes;
	private LinearLayout linear_updatepwd;

	private MeiMeiApplication mApp = MeiMeiApplication.getInstance();

	public static Bitmap bitmap;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		advPics = new ArrayList<View>();

		// picPath holds image URLs joined by '|'. Every key defaults to an empty string, which
		// setTxtContent treats as keeping the layout's text.
		picPath = mApp.sp.getString("picPath", "");
		paymentWay = mApp.sp.getString("paymentWay", "");
		shopName = mApp.sp.getString("shopName", "");
		telePhone = mApp.sp.getString("telePhone", "");
		shopAddress = mApp.sp.getString("shopAddress", "");
		shopNotice = mApp.sp.getString("shopNotice", "");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_shop, container, false);

		initView(view);
		return view;
	}

	private void initView(View view) {
		initBanner(view);

		tv_shopname = (TextView) view.findViewById(R.id.tv_shopname);
		tv_pay_mode = (TextView) view.findViewById(R.id.tv_pay_mode);
		tv_phone = (TextView) view.findViewById(R.id.tv_phone_shop);
		tv_address = (TextView) view.findViewById(R.id.tv_address_shop);
		tv_notice = (TextView) view.findViewById(R.id.tv_notice_shop);

		r_pay_mode = (RelativeLayout) view.findViewById(R.id.r_pay_mode);
		r_phone = (RelativeLayout) view.findViewById(R.id.r_phone);
		r_adds = (RelativeLayout) view.findViewById(R.id.r_adds);
		r_notes = (RelativeLayout) view.findViewById(R.id.r_notes);

		linear_updatepwd = (LinearLayout) view
				.findViewById(R.id.linear_updatepwd);

		tv_shopname.setOnClickListener(this);
		r_pay_mode.setOnClickListener(this);
		r_phone.setOnClickListener(this);
		r_adds.setOnClickListener(this);
		r_notes.setOnClickListener(this);
		tv_notice.setOnClickListener(this);
		linear_updatepwd.setOnClickListener(this);

		// Must run after the lookups above, since it writes into those TextViews.
		setTxtContent();

	}
	//设置各栏目的显示内容
	private void setTxtContent() {
		// An empty stored value leaves whatever text the layout declares.
		if (!"".equals(paymentWay)) {
			tv_pay_mode.setText(paymentWay);
		}
		if (!"".equals(shopName)) {
			tv_shopname.setText(shopName);
		}
		if (!"".equals(telePhone)) {
			tv_phone.setText(telePhone);
		}
		if (!"".equals(shopAddress)) {
			tv_address.setText(shopAddress);
		}
		if (!"".equals(shopNotice)) {
			tv_notice.setText(shopNotice);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshBanner();
	}

	// 刷新bannder
	private void refreshBanner() {
		// These are compared with the values read in onAttach, which are only assigned there, so
		// an edit saved by another screen shows up when this fragment starts again. Example:
		// onAttach saw 'a|b' and preferences now hold 'a|b|c', so three pages and three dots are
		// built, with the first dot red.
		String picPaths = mApp.sp.getString("picPath", "");
		String lastShopName = mApp.sp.getString("shopName", "");
		// An empty stored list is skipped, so the banner keeps its current pages.
		if (!picPath.equals(picPaths) && !"".equals(picPaths)) {
			initBannerData(picPaths.split("\\|"));
			initBannerLine(picPaths.split("\\|").length);
			advAdapter.notifyDataSetChanged();
		}
		if (!lastShopName.equals(shopName) && !"".equals(lastShopName)) {
			tv_shopname.setText(lastShopName);
		}
	}

	/**
	 * 初始化Banner
	 */
	private void initBanner(View view) {
		advPager = (ViewPager) view.findViewById(R.id.vp_banner);
		group = (ViewGroup) view.findViewById(R.id.viewGroup);

		// An empty picPath splits into one empty string, so the banner still gets one page with an
		// empty URL and one dot.
		initBannerData(picPath.split("\\|"));
		int size = picPath.split("\\|").length;
		initBannerLine(size);

		advAdapter = new AdvAdapter(advPics);
		advPager.setAdapter(advAdapter);
		group.setOnClickListener(this);
		advPager.setOnClickListener(this);
		advPager.setOnPageChangeListener(new GuidePageChangeListener());
		// Returning false lets the ViewPager still handle the swipe; this listener only pauses or
		// resumes the slide thread.
		advPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					isContinue = false;
					break;
				case MotionEvent.ACTION_UP:
					isContinue = true;
					break;
				default:
					isContinue = true;
					break;
				}
				return false;
			}
		});
		// Each pass posts the current index first and then lets whatOption advance it and sleep,
		// so the first page shown is 0. The loop ends once onDestroyView interrupts the thread.
		slideThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					if (isContinue) {
						viewHandler.sendEmptyMessage(what.get());
						whatOption();
					}
				}
			}

		});
		slideThread.start();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// initBanner starts a new thread with every new view, so each one has to be stopped here.
		slideThread.interrupt();
	}

	/**
	 * 初始化Bannder 底部 小点
	 */
	private void initBannerLine(int size) {
		// 有多少个图片就创建长度为多少的ImageView的数组
		imageViews = new ImageView[size];
		// Old dots are removed first, so a rebuild does not append a second row.
		group.removeAllViews();
		for (int i = 0; i < size; i++) {
			imageView = new ImageView(getActivity());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(10, 0, 0, 0);
			imageView.setLayoutParams(layoutParams);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageViews[i] = imageView;
			// Page 0 starts highlighted, matching the pager's first page.
			if (i == 0) {
				imageViews[i].setBackgroundResource(R.drawable.dot_red);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.dot_dark);
			}
			group.addView(imageViews[i]);
		}
	}

	/**
	 * 初始化Banner 图片
	 */
	private void initBannerData(String[] picPath) {
		// advPics is the list given to AdvAdapter in initBanner. It is cleared and refilled here
		// rather than replaced, and each caller then calls notifyDataSetChanged.
		advPics.clear();
		for (int i = 0; i < picPath.length; i++) {
			ImageView img = new ImageView(getActivity());
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String urlStr = picPath[i];
			// Loads the image into the view with the application's shared display options.
			imgLoader.displayImage(urlStr, img, mApp.options);
			advPics.add(img);
		}
	}

	// Bound to the thread that builds the fragment, so the slide thread's messages move the pager
	// on that thread; msg.what carries the page index.
	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			advPager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};

	// Advances the index and wraps it at the dot count, then waits 1500 ms. With 3 images the
	// order is 0, 1, 2, then 3 - 3 = 0. A swipe that set the index meanwhile is kept.
	private void whatOption() {
		int next = what.incrementAndGet();
		if (next > ((imageViews.length - 1))) {
			what.compareAndSet(next, next - imageViews.length);
		}

		// sleep clears the interrupt flag when it throws, so the catch sets it again; that lets
		// the slide loop's condition see it.
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			// the view is gone: the slide loop ends
			Thread.currentThread().interrupt();
		}
	}

	private final class GuidePageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Storing the selected page makes automatic sliding continue from wherever the user
			// swiped to.
			what.getAndSet(position);
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[position]
						.setBackgroundResource(R.drawable.dot_red);
				if (position != i) {
					imageViews[i].setBackgroundResource(R.drawable.dot_dark);
				}
			}
		}

	}

	// 设置点击时监听事件
	@Override
	public void onClick(View v) {
		// Name, notes and password screens are started plainly. Pay mode, phone, address and
		// notice are started for a result with their CodeTools request codes.
		switch (v.getId()) {
		case R.id.tv_shopname:
			Intent intentName = new Intent(getActivity(),
					ShopNameActivity.class);
			startActivity(intentName);
			break;
		case R.id.r_pay_mode:
			Intent intentPay = new Intent(getActivity(),
					PayModeActivity.class);
			startActivityForResult(intentPay, CodeTools.SHOP_PAY_MODE);

			break;
		case R.id.r_phone:
			Intent intentPhone = new Intent(getActivity(),
					ShopPhoneActivity.class);
			startActivityForResult(intentPhone, CodeTools.SHOP_PHONE);
			break;
		case R.id.r_adds:
			Intent intentAdr = new Intent(getActivity(),
					ShopAddressActivity.class);
			startActivityForResult(intentAdr, CodeTools.SHOP_ADR);
			break;
		case R.id.r_notes:
			Intent intentMarks = new Intent(getActivity(),
					OrdersNotesActivity.class);
			startActivity(intentMarks);
			break;
		case R.id.linear_updatepwd:
			Intent itUpdatepwd = new Intent(getActivity(),
					UpdatePasswordActivity.class);
			startActivity(itUpdatepwd);
			break;
		case R.id.tv_notice_shop:
			Intent intentNotice = new Intent(getActivity(),
					ShopNoticeActivity.class);
			startActivityForResult(intentNotice, CodeTools.SHOP_NOTICE);
			break;
		}
		// Runs after every click, including ids the switch does not list.
		getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && !"".equals(data)) {
			// The row to update is chosen by resultCode, and each case reads its own extra name.
			switch (resultCode) {
			case CodeTools.SHOP_PAY_MODE:
				String payMode = data.getStringExtra("payMode");
				tv_pay_mode.setText(payMode);
				break;
			case CodeTools.SHOP_PHONE:
				String shopPhone = data.getStringExtra("shopPhone");
				tv_phone.setText(shopPhone);
				break;
			case CodeTools.SHOP_ADR:
				String shopAdr = data.getStringExtra("shopAdr");
				tv_address.setText(shopAdr);
				break;
			case CodeTools.SHOP_NOTICE:
				String shopNotice = data.getStringExtra("shopNotice");
				tv_notice.setText(shopNotice);
				break;
			default:
				break;
			}
		}

	}

	// 图片地址变化时刷新Banner的handler
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Acts only when what is 0 and obj holds the Integer 0. Any other obj type fails the
			// cast, and a null obj fails on unboxing. It rebuilds pages and dots when the stored
			// list differs from the one read in onAttach.
			switch (msg.what) {
			case 0:
				switch ((Integer) msg.obj) {
				case 0:
					String picPaths = mApp.sp.getString("picPath", "");
					if (!picPath.equals(picPaths)) {
						initBannerData(picPaths.split("\\|"));
						initBannerLine(picPaths.split("\\|").length);
						advAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}

	};


}
