package com.mm.supplier.goods;

import com.mm.supplier.AppTestSupport;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.net.HttpMeiMeiClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** Goods the tests set up on the stub back end through the app's own client. */
final class GoodsData {
	private GoodsData() {
	}

	/** Registers and logs in a new supplier: no shop information, no goods. */
	static void freshSupplier() throws Exception {
		String phone = "139" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
		String sid = "goods" + System.nanoTime();
		post(sid, "getPicCode.do");
		String pic = AppTestSupport.lastLogged("PIC code for session " + sid + ": ");
		post(sid, "getPhoneCode.do?phoneNo=" + phone + "&picCode=" + pic);
		String sms = AppTestSupport.lastLogged("SMS code for " + phone + ": ");
		String reply = post(sid, "register.do?phoneNo=" + phone + "&userPwd=" + AppTestSupport.PASSWORD
				+ "&picCode=" + pic + "&phoneCode=" + sms);
		if (!reply.contains("\"msgCode\":0"))
			throw new AssertionError("register " + phone + ": " + reply);
		AppTestSupport.login(phone);
	}

	private static String post(String sid, String call) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + MeiMeiApplication.serverIpPort
				+ "/meimei_provider/" + call).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Cookie", "JSESSIONID=" + sid);
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		in.close();
		return out.toString("ISO-8859-1");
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
