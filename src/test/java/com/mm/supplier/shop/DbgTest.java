package com.mm.supplier.shop;

import static com.mm.supplier.shop.ShopUi.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.R;
import com.mm.supplier.ui.OrdersNotesActivity;
import com.mm.supplier.ui.ShopNameActivity;
import com.mm.supplier.view.RefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbgTest {
	@Test
	public void dbg() throws Exception {
		AppTestSupport.login(AppTestSupport.PHONE);
		OrdersNotesActivity a = Robolectric.buildActivity(OrdersNotesActivity.class).setup().get();
		RefreshListView lv = (RefreshListView) a.findViewById(R.id.lv_notes);
		untilRows(lv, 10);
		System.out.println("DBG h=" + lv.getHeight() + " w=" + lv.getWidth() + " first=" + lv.getFirstVisiblePosition() + " children=" + lv.getChildCount());
		EditText et = (EditText) a.findViewById(R.id.et_search_notes);
		System.out.println("DBG focus req=" + et.requestFocus() + " cur=" + a.getCurrentFocus() + " isFocusable=" + et.isFocusable() + " shown=" + et.isShown()+ " w="+et.getWidth());
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("DBG focus2 req=" + et.requestFocus() + " cur=" + a.getCurrentFocus() + " hasFocus=" + et.hasFocus() + " winfocus=" + a.hasWindowFocus());
		lv.onLoad();
		untilRows(lv, 11);
		android.widget.TextView tip = (android.widget.TextView) lv.findViewById(R.id.tv_head_tip);
		long t = android.os.SystemClock.uptimeMillis();
		lv.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		System.out.println("DBG tip0 " + tip.getText());
		lv.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 10, 1500, 0));
		System.out.println("DBG tip1 " + tip.getText() + " y=" + android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 10, 1500, 0).getY());
		for (String f : new String[] {"refreshState","isRecored","startY","mHeadViewHeight","firstItemIndex"}) { java.lang.reflect.Field fl = RefreshListView.class.getDeclaredField(f); fl.setAccessible(true); System.out.println("DBG " + f + "=" + fl.get(lv)); }
		lv.onTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 10, 1500, 0));
		System.out.println("DBG tip2 " + tip.getText());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
		System.out.println("DBG rows after pull " + rows(lv));
		AppTestSupport.login(AppTestSupport.PHONE_CALL);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShopNameActivity s = Robolectric.buildActivity(ShopNameActivity.class).setup().get();
		GridView gv = (GridView) s.findViewById(R.id.gv_shop_pic);
		gv.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn02).performClick();
		Intent camera = shadowOf(s).getNextStartedActivity();
		System.out.println("DBG cam " + camera + " extras=" + camera.getExtras() + " out=" + camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}
}
