package com.mm.supplier.shop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.app.MeiMeiApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Small steps the shop, notes and customer tests share. */
final class ShopUi {
	private ShopUi() {
	}

	static String sp(String key) {
		return MeiMeiApplication.getInstance().sp.getString(key, "");
	}

	static void putSp(String key, String value) {
		MeiMeiApplication.getInstance().editor.putString(key, value).commit();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void untilFinishing(final Activity a) throws Exception {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Waits until the list shows n rows (header and footer not counted). */
	static void untilRows(final ListView lv, final int n) throws Exception {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null && rows(lv) == n;
			}
		});
	}

	static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The bound view of data row i (list position i + 1, after the header). */
	static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	/** Drags the list down from its top and lets go, as a user asks for a refresh. */
	static void pullDown(ListView lv) {
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 30; y <= 1500; y += 300)
			lv.onTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 10, y, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 1500, 0));
		// the screens reload a second after the pull
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	/** A plain host screen showing fragment f. */
	static ActivityController<FragmentActivity> host(Fragment f) {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		c.get().getSupportFragmentManager().executePendingTransactions();
		return c;
	}

	static String repeat(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(s);
		return b.toString();
	}
}
