/*
 * Checks that the goods adapter clears a reused row's price: a row built for a priced goods is
 * handed back as convertView for an unpriced one, and its price text must not carry over.
 */
package com.mm.supplier.goods;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.framework.adapter.GoodsAdapter;
import com.mm.supplier.R;
import com.mm.supplier.dto.GoodsDto;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The goods list's rows as the list reuses them while scrolling. */
@RunWith(RobolectricTestRunner.class)
public class GoodsRowsTest {

	@Test
	public void reusedRowShowsNoPriceOfTheGoodsBefore() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		GoodsDto priced = new GoodsDto(), unpriced = new GoodsDto();
		priced.setGoodsPrice("12.5");
		unpriced.setGoodsPrice("");
		GoodsAdapter adapter = new GoodsAdapter(act, Arrays.asList(priced, unpriced));
		ListView lv = new ListView(act);
		// With no convertView the adapter builds a new row, and the price "12.5" shows with two
		// decimals as "￥12.50".
		View row = adapter.getView(0, null, lv);
		assertEquals("￥12.50", ((TextView) row.findViewById(R.id.tv_goodsPrice)).getText().toString());
		// The adapter must hand back the same view it was given, so the next check reads the
		// reused row.
		assertEquals(row, adapter.getView(1, row, lv));
		assertEquals("", ((TextView) row.findViewById(R.id.tv_goodsPrice)).getText().toString());
	}
}
