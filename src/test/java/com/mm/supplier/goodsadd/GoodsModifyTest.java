/*
 * Drives the goods edit screen to check how it keeps brand and classify entries in two private
 * SharedPreferences files, each as one string of comma-terminated entries. The test seeds the
 * brand store, submits through tv_submit and reads both stored strings after each click. Each step
 * depends on what the earlier submits saved, so the steps must run in this order. pick opens a
 * drop-down dialog from an arrow view, compares its list with the expected entries and taps one. A
 * second activity then checks the autocomplete adapter it builds from the stored brand string.
 */
package com.mm.supplier.goodsadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.mm.supplier.R;
import com.mm.supplier.ui.GoodsModifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The brand and classify history that the goods edit screen keeps and offers. */
@RunWith(RobolectricTestRunner.class)
public class GoodsModifyTest {

	@Test
	public void historyKeepsWholeEntriesOnceAndOffersThem() {
		GoodsModifyActivity act = Robolectric.buildActivity(GoodsModifyActivity.class).setup().get();
		SharedPreferences brand = act.getSharedPreferences("brand", Context.MODE_PRIVATE);
		SharedPreferences kinds = act.getSharedPreferences("kinds", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the seeded "Nike," is already in the store when the
		// submit below extends it.
		brand.edit().putString("brand", "Nike,").commit();
		AutoCompleteTextView et_brand = (AutoCompleteTextView) act.findViewById(R.id.et_brand);
		AutoCompleteTextView et_kinds = (AutoCompleteTextView) act.findViewById(R.id.et_goods_kinds);

		// "ke" only ends the saved "Nike": it is a new entry
		et_brand.setText("ke");
		et_kinds.setText("洗护");
		act.findViewById(R.id.tv_submit).performClick();
		// The new brand is appended after the seeded one with its own trailing comma, so "Nike,"
		// plus "ke" gives "Nike,ke,"; a substring match against "Nike" would have refused it.
		assertEquals("Nike,ke,", brand.getString("brand", ""));
		assertEquals("洗护,", kinds.getString("kinds", ""));
		assertNotEquals("已存在,请勿重复添加", ShadowToast.getTextOfLatestToast());

		// a whole saved entry is refused
		et_brand.setText("Nike");
		// Only the brand is a duplicate here, yet "护" is still stored: it is part of the saved
		// "洗护" but not a whole entry, so the two fields are checked separately.
		et_kinds.setText("护");
		act.findViewById(R.id.tv_submit).performClick();
		assertEquals("已存在,请勿重复添加", ShadowToast.getTextOfLatestToast());
		assertEquals("Nike,ke,", brand.getString("brand", ""));
		assertEquals("洗护,护,", kinds.getString("kinds", ""));

		// the drop-downs list what was saved, and a tap fills the field
		pick(act, R.id.iv_brand_down, 1, "Nike", "ke");
		assertEquals("ke", et_brand.getText().toString());
		pick(act, R.id.iv_kinds_down, 0, "洗护", "护");
		assertEquals("洗护", et_kinds.getText().toString());

		// Idling the main looper lets posted work on the new instance finish before its brand
		// adapter is read.
		GoodsModifyActivity again = Robolectric.buildActivity(GoodsModifyActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AutoCompleteTextView offered = (AutoCompleteTextView) again.findViewById(R.id.et_brand);
		// Two items for "Nike,ke,": the trailing comma adds no empty entry.
		assertEquals(2, offered.getAdapter().getCount());
		assertEquals("ke", offered.getAdapter().getItem(1));
	}

	/** Opens a drop-down, checks that it lists the entries and taps the one at position. */
	private static void pick(GoodsModifyActivity act, int arrow, int position, String... entries) {
		act.findViewById(arrow).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.lv_dialog);
		assertEquals(entries.length, lv.getAdapter().getCount());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], lv.getAdapter().getItem(i));
		}
		// performItemClick with a null view still reaches the list's item-click listener, which
		// fills the field and dismisses the dialog, as the next assertion checks.
		lv.performItemClick(null, position, position);
		assertFalse(d.isShowing());
	}
}
