package com.mm.supplier.goods;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.net.HttpMeiMeiClient;

import java.net.URLEncoder;
import java.util.List;

/** Goods the tests set up on the stub back end through the app's own client. */
final class GoodsData {
	private GoodsData() {
	}

	/** Registers and logs in a new supplier: no shop information, no goods. */
	static void freshSupplier() throws Exception {
		String phone = AppTestSupport.freshPhone();
		AppTestSupport.register(phone, AppTestSupport.PASSWORD);
		AppTestSupport.login(phone);
	}

	/** Adds a goods for the logged-in supplier and returns it as the server lists it. */
	static GoodsDto add(String name, String store) throws Exception {
		return add(name, store, null, null);
	}

	static GoodsDto add(String name, String store, String classify, String brand) throws Exception {
		GoodsDto dto = new GoodsDto();
		dto.setGoodsNo("T" + System.nanoTime());
		dto.setGoodsName(name);
		dto.setGoodsPrice("9.5");
		dto.setGoodsStore(store);
		dto.setStandard("1个");
		dto.setClassifyId(classify);
		dto.setBrandId(brand);
		if (HttpMeiMeiClient.getInstance().saveGoods(dto) != 0)
			throw new AssertionError("addGoods " + name);
		return find(name, 0);
	}

	/** The supplier's goods of that exact name in the given state (0 on sale, 1 recycle bin), or null. */
	static GoodsDto find(String name, int goodsState) throws Exception {
		List<GoodsDto> l = HttpMeiMeiClient.getInstance().getGoodsList(null, null, URLEncoder.encode(name), 1, 0, 1,
				goodsState);
		for (GoodsDto g : l)
			if (g.getGoodsName().equals(name))
				return g;
		return null;
	}
}
