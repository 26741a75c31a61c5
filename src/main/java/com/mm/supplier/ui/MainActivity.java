/*
 * Hosts the four main pages in a ViewPager with a radio-button tab bar and keeps the two in step:
 * a tab click moves the pager, and a page change checks the matching tab. Page indexes map as 0
 * customer, 1 orders, 2 goods and 3 shop. Showing the orders page calls a statically registered
 * refresh listener.
 */
package com.mm.supplier.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import com.mm.framework.adapter.MyVieaPagerAdapter;
import com.mm.supplier.R;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.listener.RefreshMessageListener;
import com.mm.supplier.utils.UiTools;
import com.mm.supplier.utils.UpdateManager;

public class MainActivity extends FragmentActivity implements View.OnClickListener,ViewPager.OnPageChangeListener{
	private ViewPager vp;
	private RadioButton rbtn_orders;
	private RadioButton rbtn_goods;
	private RadioButton rbtn_shop;
	private RadioButton rbtn_customer;
	/**
	 * Starts at 1, so the pager opens on the orders page.
	 */
	private int currIndex = 1;
	private long exitTime = 0;
	/**
	 * Static, so one listener is shared by every instance and has to be registered through the
	 * setter before the orders tab or page is reached.
	 */
	private static RefreshMessageListener refreshMessageListener;
	
	public static void setRefreshMessageListener(
			RefreshMessageListener refreshMessageListener) {
		MainActivity.refreshMessageListener = refreshMessageListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		MeiMeiApplication.getInstance().addActivity(this);
		init();
		// Offers an update only if LoginActivity's background version fetch already stored a value
		// before this screen was created.
		if(MeiMeiApplication.newVersion != null){
			UpdateManager updateManager = new UpdateManager(this, MeiMeiApplication.newVersion);
			updateManager.checkUpdateInfo(1);
		}
	}


	private void init() {
		vp = (ViewPager) findViewById(R.id.viewpager);
		rbtn_orders = (RadioButton) findViewById(R.id.rbtn_orders_tab);
		rbtn_goods = (RadioButton) findViewById(R.id.rbtn_goods_tab);
		rbtn_shop = (RadioButton) findViewById(R.id.rbtn_shop_tab);
		rbtn_customer = (RadioButton) findViewById(R.id.rbtn_customer_tab);
		
		vp.setAdapter(new MyVieaPagerAdapter(getSupportFragmentManager()));
		
		vp.setCurrentItem(currIndex);
		
		vp.setOnPageChangeListener(this);
		rbtn_orders.setOnClickListener(this);
		rbtn_goods.setOnClickListener(this);
		rbtn_shop.setOnClickListener(this);
		rbtn_customer.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rbtn_orders_tab:
			vp.setCurrentItem(1);
			// Refreshes directly so a click while already on page 1 still refreshes, since no
			// page-selected callback fires then.
			refreshMessageListener.refreshMessage();
			break;
		case R.id.rbtn_goods_tab:
			vp.setCurrentItem(2);
			break;
		case R.id.rbtn_shop_tab:
			vp.setCurrentItem(3);
			break;
		case R.id.rbtn_customer_tab:
			vp.setCurrentItem(0);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab bar in step with swipes by checking the radio button for the new page.
		switch (position) {
		case 0:
			rbtn_customer.setChecked(true);
			break;
		case 1:
			rbtn_orders.setChecked(true);
			refreshMessageListener.refreshMessage();
			break;
		case 2:
			rbtn_goods.setChecked(true);
			break;
		case 3:
			rbtn_shop.setChecked(true);
			break;
		default:
			break;
		}
		currIndex = position;
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		boolean flag = false;
		// Back first pops fragment back-stack entries. With none left, it asks for a second press
		// within 2000 ms to exit, and the event is always consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			FragmentManager fm = getSupportFragmentManager();
			int count = fm.getBackStackEntryCount();
			if(count > 0){
				fm.popBackStack();
			}else{
				// exitTime starts at 0, so the first press always shows the toast and records the
				// time. A press 1500 ms later finishes and exits the app, while one 2500 ms later
				// shows the toast again.
				if(System.currentTimeMillis() - exitTime > 2000){
					UiTools.showToastInfo(getApplicationContext(), "再按一次退出程序");
					exitTime = System.currentTimeMillis();
				}else{
					finish();
					MeiMeiApplication.getInstance().exit();
				}
			}
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	
}
