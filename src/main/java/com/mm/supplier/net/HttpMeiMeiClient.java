/*
 * Sends each supplier operation to the remote server as an HTTP POST that carries all of its
 * parameters in the query string, then turns the JSON reply into a status code, a DTO or a list.
 * getInstance sets up the shared HttpClient and rebuilds the base URL from
 * MeiMeiApplication.serverIpPort, so callers must get the instance through it before making any
 * request. Almost every request goes through getJsonObjectByUrl and then reads msgCode, and only
 * the value 0 takes the success branch. On success, login copies the account fields into the
 * application's SharedPreferences, and later calls read proUserId or phoneNo back from there.
 */
package com.mm.supplier.net;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mm.supplier.app.MeiMeiApplication;
import com.mm.supplier.dto.AppVersionDto;
import com.mm.supplier.dto.GoodsBrandDto;
import com.mm.supplier.dto.GoodsClassifyDto;
import com.mm.supplier.dto.GoodsDto;
import com.mm.supplier.entity.Customer;
import com.mm.supplier.entity.Goods;
import com.mm.supplier.entity.Orders;
import com.mm.supplier.utils.FileUtils;
import com.mm.supplier.utils.UploadFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class HttpMeiMeiClient {
	/**
	 * Single shared instance, created lazily by getInstance. The constructor is private, so
	 * getInstance is the only way to obtain it.
	 */
	private static HttpMeiMeiClient instance;
	private static String targerServerUrl;
	/**
	 * HttpClient obtained once from HttpClientManager and shared by all requests. It stays null
	 * until the first getInstance call, so no request method works before that call.
	 */
	private static HttpClient client;
	/**
	 * Captured once, when the instance is constructed. login writes the returned account fields
	 * through this object's editor.
	 */
	private MeiMeiApplication app=MeiMeiApplication.getInstance();
	private String TAG="HttpMeiMeiClient";

	private HttpMeiMeiClient() {
	}

	public static HttpMeiMeiClient getInstance() {
		if (client == null) {
			client = HttpClientManager.getHttpClient();
		}
		if (instance == null) {
			instance = new HttpMeiMeiClient();
		}

		StringBuffer sb = new StringBuffer();
		sb.append("http://");
		sb.append(MeiMeiApplication.serverIpPort);
		sb.append("/meimei_provider");
		targerServerUrl = sb.toString();
		return instance;
	}

	/**
	 * Posts a request with no body to url and parses the whole response body as one JSON object.
	 * Any exception from sending, reading or parsing is caught and printed, and the method then
	 * returns null instead of passing the error on.
	 */
	private JSONObject getJsonObjectByUrl(String url) throws Exception {
		JSONObject jsonObj = null;
		HttpEntity entity = null;
		String resultStr = null;
		try {
			HttpPost request = new HttpPost(url);
			HttpResponse response = client.execute(request);
			entity = response.getEntity();
			resultStr = EntityUtils.toString(entity);
			jsonObj = JSONObject.parseObject(resultStr);
		} catch (Exception e) {
			jsonObj = null;
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * Sends the same kind of request as getJsonObjectByUrl but returns the raw entity and lets
	 * exceptions propagate. Whoever receives the entity must read and close its content.
	 */
	private HttpEntity getHttpEntityByUrl(String url) throws Exception {

		HttpPost request = new HttpPost(url);
		HttpResponse response;
		HttpEntity entity;
		response = client.execute(request);
		entity = response.getEntity();

		return entity;
	}

	/**
	 * Returns -10 when no JSON came back and the server's msgCode otherwise. The push registration
	 * id stored under "regId" is sent with the request, and an empty string is sent if none is
	 * stored.
	 */
	public int login(String phoneNo, String userPwd) throws Exception {
		String registrationId=MeiMeiApplication.getInstance().sp.getString("regId", "");
		String url = targerServerUrl + "/login.do?phoneNo=" + phoneNo
				+ "&userPwd=" + userPwd+"&registrationId="+registrationId;
		JSONObject json = getJsonObjectByUrl(url);
		int code;
		if (json == null) {
			code = -10;
		} else {
			code = json.getInteger("msgCode");
			if (code == 0) {
				JSONObject jsonObj = json.getJSONObject("dto");
				SharedPreferences.Editor editor = app.editor;
				editor.putString("phoneNo", jsonObj.getString("phoneNo"));
				editor.putString("picPath", jsonObj.getString("picPath"));
				editor.putString("smallPicPath",
						jsonObj.getString("smallPicPath"));
				editor.putString("proUserId", jsonObj.getString("proUserId"));
				editor.putString("shopAddress",
						jsonObj.getString("shopAddress"));
				editor.putString("shopName", jsonObj.getString("shopName"));
				editor.putString("shopNotice", jsonObj.getString("shopNotice"));
				editor.putString("telePhone", jsonObj.getString("telePhone"));
				editor.putString("userPwd", jsonObj.getString("userPwd"));
				editor.putString("usedPwd", jsonObj.getString("usedPwd"));
				editor.putString("paymentWay", jsonObj.getString("paymentWay"));
				editor.putString("userType", jsonObj.getString("userType"));
				// The commit must come before the read below, because sp only returns the new
				// picPath once the edit has been committed.
				editor.commit();
				// picPath may hold several paths joined by '|', and only the first one is written
				// to storage. For example, "a.jpg|b.jpg" splits into ["a.jpg", "b.jpg"] and only
				// "a.jpg" is passed on. An empty picPath splits into [""], so nothing is written.
				String[] strArray = MeiMeiApplication.getInstance().sp
						.getString("picPath", "").split("\\|");
				if (strArray[0] != null && !"".equals(strArray[0])) {
					FileUtils.writeBitmaptoSd(strArray[0]);
				}
			}
		}
		return code;
	}

	/**
	 * Fetches the picture verification code and decodes the response body directly as an image.
	 * BitmapFactory returns null if the body is not a decodable image, and the stream is closed
	 * after decoding.
	 */
	public Bitmap getPicCode() throws ClientProtocolException, IOException {
		String url = targerServerUrl + "/getPicCode.do?";
		HttpPost request = new HttpPost(url);
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		InputStream is = null;
		is = entity.getContent();
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		is.close();
		return bitmap;
	}

	/**
	 * Passes phoneNo along with the picture code that the user read from the getPicCode image, and
	 * returns msgCode unchanged.
	 */
	public int getPhoneCode(String phoneNo, String picCode) throws Exception {
		String url = targerServerUrl + "/getPhoneCode.do?phoneNo=" + phoneNo
				+ "&picCode=" + picCode;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Sends the new password together with both the picture code and the phone code in one
	 * request, and returns the server's msgCode.
	 */
	public int resetPwd(String phoneNo, String userPwd, String picCode,
			String phoneCode) throws Exception {
		String url = targerServerUrl + "/resetPwd.do?phoneNo=" + phoneNo
				+ "&userPwd=" + userPwd + "&picCode=" + picCode + "&phoneCode="
				+ phoneCode;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Sends the old password as usedPwd and the new one as userPwd, plus the picture code.
	 */
	public int updatePwd(String phoneNo, String usedPwd, String userPwd,
			String picCode) throws Exception {
		String url = targerServerUrl + "/updatePwd.do?phoneNo=" + phoneNo
				+ "&usedPwd=" + usedPwd + "&userPwd=" + userPwd + "&picCode="
				+ picCode;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * The setters from here to updatePaymentWay all call /updateUser.do and differ only in the
	 * single field they send alongside phoneNo.
	 */
	public int updateShopName(String phoneNo, String shopName) throws Exception {
		String url = targerServerUrl + "/updateUser.do?phoneNo=" + phoneNo
				+ "&shopName=" + shopName;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Among these setters, only this one URL-encodes its value, using the platform default charset
	 * through the one-argument URLEncoder.encode.
	 */
	public int updateTelePhone(String phoneNo, String telePhone)
			throws Exception {
		String url = targerServerUrl + "/updateUser.do?phoneNo=" + phoneNo
				+ "&telePhone=" + URLEncoder.encode(telePhone);
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	public int updateShopAddress(String phoneNo, String shopAddress)
			throws Exception {
		String url = targerServerUrl + "/updateUser.do?phoneNo=" + phoneNo
				+ "&shopAddress=" + shopAddress;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	public int updateShopNotice(String phoneNo, String shopNotice)
			throws Exception {
		String url = targerServerUrl + "/updateUser.do?phoneNo=" + phoneNo
				+ "&shopNotice=" + shopNotice;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Sends both picture paths in one update and logs the full request URL before sending it.
	 */
	public int updateShopPic(String phoneNo, String picPath, String smallPicPath)
			throws Exception {
		String url = targerServerUrl + "/updateUser.do?phoneNo=" + phoneNo
				+ "&picPath=" + picPath + "&smallPicPath=" + smallPicPath;
		Log.e("url", url);
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Sends the payment method as given, without encoding it.
	 */
	public int updatePaymentWay(String phoneNo, String paymentWay)
			throws Exception {
		String url = targerServerUrl + "/updateUser.do?phoneNo=" + phoneNo
				+ "&paymentWay=" + paymentWay;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Returns the parsed "list" when msgCode is 0 and null otherwise. Callers must therefore read
	 * null as a rejected query, not as an empty page.
	 */
	public List<Orders> getOrdersAll(String proUserId, String condition,
			String ordersState, int pageNo, String describe) throws Exception {
		String url = targerServerUrl + "/getOrdersAll.do?proUserId="
				+ proUserId + "&condition=" + condition + "&ordersState="
				+ ordersState + "&pageNo=" + pageNo + "&describe=" + describe;
		JSONObject json = getJsonObjectByUrl(url);
		if (json.getInteger("msgCode") == 0) {
			String str = json.getString("list");
			List<Orders> list = JSONObject.parseArray(str, Orders.class);
			return list;
		} else {
			return null;
		}
	}

	/**
	 * Reads "list" before checking the code, but only parses it into Goods objects when msgCode is
	 * 0. Any other code returns null.
	 */
	public List<Goods> getOrdersDetail(String ordersId) throws Exception {
		String url = targerServerUrl + "/getOrdersDetail.do?ordersId="
				+ ordersId;
		JSONObject json = getJsonObjectByUrl(url);
		int code = json.getInteger("msgCode");
		String str = json.getString("list");
		if (code == 0) {
			List<Goods> list = JSONObject.parseArray(str, Goods.class);
			return list;
		} else {
			return null;
		}
	}

	/**
	 * Deletes a single order by its id and returns msgCode.
	 */
	public int delProOrders(String ordersId) throws Exception {
		String url = targerServerUrl + "/delProOrders.do?ordersId=" + ordersId;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Deletes all of the logged-in supplier's orders in state 2. proUserId comes from preferences,
	 * so it is an empty string if login never succeeded.
	 */
	public int delProOrdersAll() throws Exception {
		String proUserId = MeiMeiApplication.getInstance().sp.getString(
				"proUserId", "");
		String ordersState = String.valueOf(2);
		String url = targerServerUrl + "/delProOrdersAll.do?proUserId="
				+ proUserId + "&ordersState=" + ordersState;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Sets the describe text on one order and sends it without encoding.
	 */
	public int updateOrdersDescribe(String ordersId, String describe)
			throws Exception {
		String url = targerServerUrl + "/updateOrders.do?ordersId=" + ordersId
				+ "&describe=" + describe;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Clears the describe text on every order belonging to proUserId. clearOrdersDescribe below
	 * does the same for a single order.
	 */
	public int clearAllOrdersDescribe(String proUserId) throws Exception {
		String url = targerServerUrl + "/clearAllOrdersDescribe.do?proUserId="
				+ proUserId;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	public int clearOrdersDescribe(String ordersId) throws Exception {
		String url = targerServerUrl + "/clearOrdersDescribe.do?ordersId="
				+ ordersId;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Sends the new state as a string and returns msgCode without checking it.
	 */
	public int updateOrdersState(String ordersId, String ordersState)
			throws Exception {
		String url = targerServerUrl + "/updateOrdersState.do?ordersId="
				+ ordersId + "&ordersState=" + ordersState;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Updates the price of one goods line inside one order, identified by both ordersId and
	 * goodsId.
	 */
	public int updateVipPrice(String ordersId, String goodsId, String vipPrice)
			throws Exception {
		String url = targerServerUrl + "/updateVipPrice.do?ordersId="
				+ ordersId + "&goodsId=" + goodsId + "&vipPrice=" + vipPrice;
		JSONObject json = getJsonObjectByUrl(url);
		int msgcode = json.getInteger("msgCode");
		return msgcode;
	}

	/**
	 * Uploads the bitmap through UploadFile.postBitmap under a file name made from the current
	 * millisecond time plus ".jpg", with fileType sent as a form field. On msgCode 0, the returned
	 * picPath and newPicPath are written into the caller's map, which acts as an output parameter.
	 * Any other code leaves the map untouched. The reply is an org.json object, not a fastjson
	 * one.
	 */
	public int uploadFile(Map<String, String> map, Bitmap bitmap,
			String fileType) throws Exception {
		String url = targerServerUrl + "/uploadShopPic.do";
		Map<String, Bitmap> mapMap = new HashMap<String, Bitmap>();
		mapMap.put(System.currentTimeMillis() + ".jpg", bitmap);
		Map<String, String> fileTypes = new HashMap<String, String>();
		fileTypes.put("fileType", fileType);
		org.json.JSONObject json = UploadFile.postBitmap(url, fileTypes, mapMap);
		int msgcode = json.getInt("msgCode");
		if (msgcode == 0) {
			String picPath = json.getString("picPath");
			String newPicPath = json.getString("newPicPath");
			map.put("picPath", picPath);
			map.put("newPicPath", newPicPath);
		}
		return msgcode;
	}

	/**
	 * 获取美美资源
	 */
	public List<Customer> getMeimeiResource(String condition, int pageNo)
			throws Exception {
		// pageNo selects the page of results that match condition. The result is null unless
		// msgCode is 0.
		String url = targerServerUrl + "/getMeimeiResource.do?condition="
				+ condition + "&pageNo=" + pageNo;
		JSONObject json = getJsonObjectByUrl(url);
		int code = json.getInteger("msgCode");
		List<Customer> dianList = null;
		if (code == 0) {
			String strDian = json.getString("list");
			dianList = JSONArray.parseArray(strDian, Customer.class);
		}
		return dianList;
	}

	/**
	 * 获取商品信息
	 */
	public List<GoodsDto> getGoodsList(String classifyId, String brandId,
			String condition, int sortType, int lifting, int pageNo,
			int goodsState) throws Exception {
		// The supplier comes from the stored proUserId. classifyId and brandId are optional
		// filters, appended URL-encoded only when they are non-empty, while condition is sent as
		// given.
		String proUserId = MeiMeiApplication.getInstance().sp.getString(
				"proUserId", "");
		String url = targerServerUrl + "/getGoodsAll.do?proUserId=" + proUserId
				+ "&condition=" + condition + "&sortType=" + sortType
				+ "&lifting=" + lifting + "&pageNo=" + pageNo + "&goodsState="
				+ goodsState;
		if (classifyId != null && !"".equals(classifyId)) {
			url = url + "&classifyId=" + URLEncoder.encode(classifyId);
		}
		if (brandId != null && !"".equals(brandId)) {
			url = url + "&brandId=" + URLEncoder.encode(brandId);
		}
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "getGoodsList json = " + json.toString());
		int code = json.getInteger("msgCode");
		List<GoodsDto> goodsList = null;
		if (code == 0) {
			String str = json.getString("list");
			goodsList = JSONArray.parseArray(str, GoodsDto.class);
		}
		return goodsList;

	}

	/**
	 * 获取商品详情
	 */
	public GoodsDto getGoodsDetail(String goodsId) throws Exception {
		// Parses the single "dto" object instead of a list, and returns null when msgCode is not
		// 0.
		String url = targerServerUrl + "/getGoodsDetail.do?goodsId=" + goodsId;
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "getGoodsDetail json = " + json.toString());
		int code = json.getInteger("msgCode");
		GoodsDto goodsDto = null;
		if (code == 0) {
			String str = json.getString("dto");
			goodsDto = JSONObject.parseObject(str, GoodsDto.class);
		}
		return goodsDto;
	}

	/**
	 * 获取商品分类的列表
	 */
	public List<GoodsClassifyDto> getGoodsClassifyAll() throws Exception {
		// Lists the classifications for the stored proUserId, or returns null when msgCode is not
		// 0.
		String proUserId = MeiMeiApplication.getInstance().sp.getString(
				"proUserId", "");
		String url = targerServerUrl + "/getClassifyAll.do?proUserId="
				+ proUserId;
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "getClassifyAll json = " + json.toString());
		int code = json.getInteger("msgCode");
		List<GoodsClassifyDto> classifyList = null;
		if (code == 0) {
			String str = json.getString("list");
			classifyList = JSONArray.parseArray(str, GoodsClassifyDto.class);
		}
		return classifyList;
	}

	/**
	 * 获取品牌的列表
	 */
	public List<GoodsBrandDto> getGoodsBrandAll() throws Exception {
		// Works the same way as getGoodsClassifyAll but reads brands from /getBrandAll.do.
		String proUserId = MeiMeiApplication.getInstance().sp.getString(
				"proUserId", "");
		String url = targerServerUrl + "/getBrandAll.do?proUserId=" + proUserId;
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "getBrandAll json = " + json.toString());
		int code = json.getInteger("msgCode");
		List<GoodsBrandDto> brandList = null;
		if (code == 0) {
			String str = json.getString("list");
			brandList = JSONArray.parseArray(str, GoodsBrandDto.class);
		}
		return brandList;
	}

	/**
	 * 获取商品分类和品牌列表
	 */
	public int getGoodsClasBrandList(List<GoodsClassifyDto> classifyList,
			List<GoodsBrandDto> brandList) throws Exception {
		// Fills the two lists the caller supplies from one request and returns msgCode. On a
		// non-zero code, both lists are left as they were.
		String proUserId = MeiMeiApplication.getInstance().sp.getString(
				"proUserId", "");
		String url = targerServerUrl + "/getGoodsClasBrandList.do?proUserId="
				+ proUserId;
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "getBrandAll json = " + json.toString());
		int code = json.getInteger("msgCode");
		if (code == 0) {
			String str = json.getString("classifyList");
			List<GoodsClassifyDto> goodsClasList = JSONArray.parseArray(str,
					GoodsClassifyDto.class);
			String strb = json.getString("brandList");
			List<GoodsBrandDto> GoodsBrandList = JSONArray.parseArray(strb,
					GoodsBrandDto.class);
			// Both lists are cleared only after both arrays have parsed, so a parse exception
			// leaves the caller's previous contents intact.
			classifyList.clear();
			brandList.clear();
			classifyList.addAll(goodsClasList);
			brandList.addAll(GoodsBrandList);
		}

		return code;
	}

	/**
	 * 判断用户信息是否完善
	 */
	public boolean userInfoIsOver() throws Exception {
		// Returns false both when the server reports the profile as incomplete and when msgCode is
		// non-zero, so callers cannot tell those two cases apart.
		String phoneNo = MeiMeiApplication.getInstance().sp.getString(
				"phoneNo", "");
		String url = targerServerUrl + "/userInfoIsOver.do?phoneNo=" + phoneNo;
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "userInfoIsOver json = " + json.toString());
		int code = json.getInteger("msgCode");
		boolean bool = false;
		if (code == 0) {
			bool = json.getBoolean("bool");
		}
		return bool;
	}

	/**
	 * 判断商品识别码是否已经存在
	 */
	public int isExistsGoodsNo(String goodsId, String goodsNo) throws Exception {
		// goodsNo is always URL-encoded, and goodsId is appended only when it is non-empty. The
		// raw msgCode is returned, so its meaning for an existing or free code is decided by the
		// server.
		String proUserId = MeiMeiApplication.getInstance().sp.getString(
				"proUserId", "");
		String url = targerServerUrl + "/isExistsGoodsNo.do?proUserId="
				+ proUserId + "&goodsNo=" + URLEncoder.encode(goodsNo);
		if (goodsId != null && !"".equals(goodsId)) {
			url = url + "&goodsId=" + goodsId;
		}
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "isExistsGoodsNo json = " + json.toString());
		int code = json.getInteger("msgCode");
		return code;
	}

	/**
	 * 添加商品信息
	 */
	public int saveGoods(GoodsDto dto) throws Exception {
		// Sets proUserId on the caller's dto, which changes that object. The whole dto is then
		// serialized to JSON and sent URL-encoded as the single jsonObject query parameter.
		String proUserId = MeiMeiApplication.getInstance().sp.getString(
				"proUserId", "");
		dto.setProUserId(proUserId);
		String jsonObject = JSONObject.toJSONString(dto).toString();
		jsonObject = URLEncoder.encode(jsonObject);
		String url = targerServerUrl + "/addGoods.do?jsonObject=" + jsonObject;
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "saveGoods json = " + json.toString());
		int code = json.getInteger("msgCode");
		return code;
	}

	/**
	 * 回收商品
	 */
	public int recycleGoods(String goodsId) throws Exception {
		// Sends only the goods id and returns msgCode.
		String url = targerServerUrl + "/recycleGoods.do?goodsId=" + goodsId;
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "recycleGoods json = " + json.toString());
		int code = json.getInteger("msgCode");
		return code;
	}

	/**
	 * 恢复商品
	 */
	public int restoreGoods(String goodsId, int goodsState) throws Exception {
		// goodsState tells the server which state the restored goods should return to.
		String url = targerServerUrl + "/restoreGoods.do?goodsId=" + goodsId
				+ "&goodsState=" + goodsState;
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "recycleGoods json = " + json.toString());
		int code = json.getInteger("msgCode");
		return code;
	}

	/**
	 * 恢复所有商品
	 */
	public int restoreAllGoods(int goodsState) throws Exception {
		// Restores every recycled goods item of the stored proUserId into goodsState in one
		// request.
		String proUserId = MeiMeiApplication.getInstance().sp.getString(
				"proUserId", "");
		String url = targerServerUrl + "/restoreAllGoods.do?proUserId="
				+ proUserId + "&goodsState=" + goodsState;
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "recycleGoods json = " + json.toString());
		int code = json.getInteger("msgCode");
		return code;
	}

	/**
	 * 更新商品库存
	 */
	public int updateGoodsStore(String goodsId, String goodsStore)
			throws Exception {
		// Sends the new stock value as a string without encoding it, and returns msgCode.
		String url = targerServerUrl + "/updateGoods.do?goodsId=" + goodsId
				+ "&goodsStore=" + goodsStore;
		JSONObject json = getJsonObjectByUrl(url);
		Log.d(TAG, "recycleGoods json = " + json.toString());
		int code = json.getInteger("msgCode");
		return code;
	}

	/**
	 * 获取最新的APP版本
	 */
	public AppVersionDto getNewestAppVersion() throws Exception {
		// The app type and system values are fixed in the URL. When msgCode is not 0, the method
		// returns the version already held in MeiMeiApplication.appVersion instead of data from
		// the server.
		String url = targerServerUrl + "/getNewestAppVersion.do?appType=4&system=1";
		JSONObject json = getJsonObjectByUrl(url);
		int code = json.getInteger("msgCode");
		AppVersionDto appVersion = null;
		if (code == 0) {
			String str = json.getString("dto");
			appVersion = JSONObject.parseObject(str, AppVersionDto.class);
		} else {
			appVersion = MeiMeiApplication.appVersion;
		}
		return appVersion;
	}

	/**
	 * 注册用户
	 */
	public int register(String phoneNo, String userPwd, String picCode,
			String phoneCode) throws Exception {
		// Sends the password with both the picture code and the phone code, the same parameters as
		// resetPwd, and returns msgCode unchanged.
		String url = targerServerUrl + "/register.do?" + "phoneNo=" + phoneNo
				+ "&userPwd=" + userPwd + "&picCode=" + picCode + "&phoneCode="
				+ phoneCode;
		JSONObject json = getJsonObjectByUrl(url);
		int msgCode = json.getInteger("msgCode");
		return msgCode;
	}
}
